package com.ibm.watson.dsm.platform.topology.physical.bcast;

import com.ibm.watson.dsm.DSMProperties;
import com.ibm.watson.dsm.platform.topology.IPhysicalTopologyMonitor;
import com.ibm.watson.dsm.platform.topology.TopologyLogger;
import com.ibm.watson.dsm.platform.topology.physical.internal.AbstractRouteTableDriver;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.SocketAddress;

/**
 * 
 * This class has not been well tested.
 *
 */
public class BcastTopologyMonitor extends AbstractRouteTableDriver implements IPhysicalTopologyMonitor {
	/**
	 * The interval which the Broadcast topology monitor goes out and checks heart beats from peers.
	 */
	public static final int
		DEFAULT_BCAST_TOPOLOGY_MONITOR_INTERVAL = 10000;
		
	/**
	 * The port on which the topology monitor listens on.
	 */
	public static final int
		DEFAULT_BCAST_TOPOLOGY_MONITOR_PORT = 21312;
		
	/**
	 * Property names read when the constructor gets a port or interval that is not positive.
	 */
	public static final String
		BCAST_TOPOLOGY_MONITOR_INTERVAL_PROPERTY = "bcast.topology.monitor.interval",
		BCAST_TOPOLOGY_MONITOR_PORT_PROPERTY = "bcast.topology.monitor.port";
		
	/**
	 * Creates a Broadcast topology monitor.  It listens on the broadcast address on specified port
	 * and broadcasts heart beats on the same port.
	 * 
	 * @param neighborsOnly Determines whether this topology monitor limits its peers to neighbors on the
	 *  same subnet.
	 * @param port The port.  If not set (-1), the port number is derived from the property 
	 *  <code>bcast.topology.monitor.port</code> or defaults to 
	 *  <code>DEFAULT_BCAST_TOPOLOGY_MONITOR_PORT</code>.
	 * @param interval The interval at which hearbeats are broadcasted and received.  If not set (-1), this
	 *  value is derived from the property <code>bcast.topology.monitor.interval</code> or
	 *  defaults <code>DEFAULT_BCAST_TOPOLOGY_MONITOR_INTERVAL</code>.
	 */
	public BcastTopologyMonitor( boolean neighborsOnly, int port, int interval ) {
		// A null address selects broadcast. Any value of zero or less falls back to the property,
		// then to the default, so 0 behaves like -1.
		super(neighborsOnly,
			  null,		// BroadCast
			  port>0 ? port : (DSMProperties.instance().getProperty(BCAST_TOPOLOGY_MONITOR_PORT_PROPERTY, DEFAULT_BCAST_TOPOLOGY_MONITOR_PORT)), 
			  interval>0 ? interval : (DSMProperties.instance().getProperty(BCAST_TOPOLOGY_MONITOR_INTERVAL_PROPERTY, DEFAULT_BCAST_TOPOLOGY_MONITOR_INTERVAL)),
			  null);
		TopologyLogger.logger.warning("Beware, this class has not been thoroughly tested.  Sorry.");
	}
	
	/**
	 * Creates a Broadcast topology monitor.  It listens on the broadcast address on specified port
	 * and broadcasts heart beats on the same port at the interval specified by
	 * the property bcast.topology.monitor.interval or default is 
	 * <code>DEFAULT_BCAST_TOPOLOGY_MONITOR_INTERVAL</code>.
	 * 
	 * @param neighborsOnly Determines whether this topology monitor limits its peers to neighbors on the
	 *  same subnet.
	 */
	public BcastTopologyMonitor( boolean neighborsOnly ) {
		this(neighborsOnly, -1, -1);
	}
	
	/**
	 * Creates a Broadcast topology monitor.  It listens on the broadcast address on specified port
	 * and broadcasts heart beats on the same port at the interval specified by
	 * the property bcast.topology.monitor.interval or default is 
	 * <code>DEFAULT_BCAST_TOPOLOGY_MONITOR_INTERVAL</code>.
	 * 
	 * @param neighborsOnly Determines whether this topology monitor limits its peers to neighbors on the
	 *  same subnet.
	 * @param port The broadcast port to be used by this interface.  If not set (-1), this value is derived from 
	 *  from the property <code>bcast.topology.monitor.port</code> or defaults to 
	 *  <code>DEFAULT_BCAST_TOPOLOGY_MONITOR_PORT</code>.
	 */
	public BcastTopologyMonitor( boolean neighborsOnly, int port ) {
		this(neighborsOnly, port, -1);
	}
	
	/**
	 * This method is used to create a DatagramSocket for broadcast messages
	 */
	protected DatagramSocket getReceiverSocket(String receivingAddress, int receivingPort) {
		// Binds to the wildcard address on receivingPort. receivingAddress is not used. Returns
		// null if the bind fails, so callers must check for null.
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket(receivingPort);
		} catch (IOException e) {
			TopologyLogger.logger.severe("Could create broadcast receiver socket");
			e.printStackTrace();
		}
		return socket;
	}
	
	/**
	 * This method is used to create a socket for sending messages
	 */
	protected DatagramSocket getSenderSocket() {
		// A null SocketAddress creates an unbound socket. Returns null on failure.
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket((SocketAddress)null);
		} catch (IOException e) {
			TopologyLogger.logger.severe(new Object[]{"Could not create sender socket",e});
			e.printStackTrace();
			if( socket != null ) {
				socket.close();
			}
			socket = null;
		}
		return socket;
	}
}
