/*
 * Supplies multicast sockets for the route-table driver and fills any unspecified address, port or
 * interval from DSMProperties, then from built-in defaults. Outgoing interfaces come from the
 * interfaces property, which holds either a comma-separated list of names or "all". That value is
 * reduced to the IPv4 addresses of interfaces that are up, or to null to leave the choice to the
 * base class. The receive socket joins the group when the address is multicast, and the send
 * socket is created unbound with the configured TTL. Both sockets request loopback so that packets
 * also reach receivers on the sending host.
 */
package com.ibm.watson.dsm.platform.topology.physical.mcast;

import com.ibm.watson.dsm.DSMProperties;
import com.ibm.watson.dsm.platform.topology.IPhysicalTopologyMonitor;
import com.ibm.watson.dsm.platform.topology.TopologyLogger;
import com.ibm.watson.dsm.platform.topology.physical.internal.AbstractRouteTableDriver;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class McastTopologyMonitor extends AbstractRouteTableDriver implements
		IPhysicalTopologyMonitor {

	public static final String MCAST_TOPOLOGY_MONITOR_ADDRESS_PROPERTY=
			"mcast.topology.monitor.address";
	public static final String MCAST_TOPOLOGY_MONITOR_INTERVAL_PROPERTY=
			"mcast.topology.monitor.interval";
	public static final String MCAST_TOPOLOGY_MONITOR_PORT_PROPERTY=
			"mcast.topology.monitor.port";
	public static final String MCAST_TOPOLOGY_MONITOR_INTERFACES_PROPERTY=
			"mcast.topology.monitor.interfaces";
	
	public static final String DEFAULT_MCAST_TOPOLOGY_MONITOR_ADDRESS="224.0.2.233";
	public static final int DEFAULT_MCAST_TOPOLOGY_MONITOR_INTERVAL=10000;
	public static final int DEFAULT_MCAST_TOPOLOGY_MONITOR_PORT=20312;
	
	/**
	 * Multicast time-to-live for sent packets; constructors without a ttl argument use 1.
	 */
	private int ttl;
	
	public McastTopologyMonitor(boolean neighborsOnly,String mcastAddress, int mcastPort,int ttl, int interval) {
		// A null address, and a port or interval of zero or less, fall back to the property and
		// then the default; e.g. port -1 with no property set gives 20312. The interface list
		// comes from a static method because it is needed inside the super call, before the
		// instance exists.
		super(neighborsOnly,(mcastAddress!=null?mcastAddress:DSMProperties.instance().getProperty(MCAST_TOPOLOGY_MONITOR_ADDRESS_PROPERTY, DEFAULT_MCAST_TOPOLOGY_MONITOR_ADDRESS).trim()),
				mcastPort>0?mcastPort:DSMProperties.instance().getProperty(MCAST_TOPOLOGY_MONITOR_PORT_PROPERTY, DEFAULT_MCAST_TOPOLOGY_MONITOR_PORT),
				interval>0?interval:DSMProperties.instance().getProperty(MCAST_TOPOLOGY_MONITOR_INTERVAL_PROPERTY, DEFAULT_MCAST_TOPOLOGY_MONITOR_INTERVAL),
				getMcastInterfaceAddresses());
		this.ttl=ttl;
	}
	
	/*
	 * Get the addresses of the network interfaces to multicast over, based on 
	 * the value of property mcast.topology.monitor.interfaces.
	 */
	private static List<InetAddress> getMcastInterfaceAddresses() {
		String propValue=DSMProperties.instance().getProperty(MCAST_TOPOLOGY_MONITOR_INTERFACES_PROPERTY);
		
		// Null means use the default.
		if(propValue==null)
			return null;
		
		List<InetAddress> addresses=new ArrayList<>();
		
		propValue=propValue.trim();
		// The value is trimmed and matched case-insensitively, so " All " selects every interface.
		if(!propValue.equalsIgnoreCase("all")) {
			// A comma-separated list of network interface names, e.g. "en0,en1,wlan0".
			String [] addr=propValue.split(",");
			for(String a : addr) {
				a=a.trim();
				
				try {
					// A name with no matching interface is logged and skipped, and the remaining
					// names are still tried.
					NetworkInterface nic=NetworkInterface.getByName(a);
					if(nic!=null) {
						// This check only logs; addNICAddress repeats it and decides whether any
						// addresses are added.
						if(nic.isUp()) {
							TopologyLogger.logger.fine("Multicasting over NIC ",nic);
						}
						addNICAddress(nic,addresses);
					} else {
						TopologyLogger.logger.warning("Could not find network interface with name ",a);
					}
				} catch(SocketException e) {
					TopologyLogger.logger.severe("Could not find network interface with name "+a+" : "+e.getMessage());
				}
			}
		} else {
			 // All NICs.
			try {
				Enumeration<NetworkInterface> nics=NetworkInterface.getNetworkInterfaces();
				while(nics.hasMoreElements()) {
					NetworkInterface nic=nics.nextElement();
					if(nic.isUp()) {
						TopologyLogger.logger.fine("Multicasting over NIC ",nic);
					}
					addNICAddress(nic,addresses);
				}
			} catch(SocketException e) {
				TopologyLogger.logger.severe("Could not find network interfaces: "+e.getMessage());
			}
		}
		
		// An empty result, e.g. when every named interface is down or IPv6-only, becomes null, the
		// same as having no property.
		if(addresses.size()==0) {
			TopologyLogger.logger.warning("No multicast addresses found, despite having found a value for property "+MCAST_TOPOLOGY_MONITOR_INTERFACES_PROPERTY);
			return null;
		}

		TopologyLogger.logger.finer("Multicasting over IP address(es): ",addresses);
		
		return addresses;	
	}
	
	/*
	 * Add the IPv4 addresses of a network interface that is up to 'addresses'.
	 */
	private static void addNICAddress(NetworkInterface nic,List<InetAddress> addresses) {
		try {
			if(nic.isUp()) {
				Enumeration<InetAddress> nicAddr=nic.getInetAddresses();
				while(nicAddr.hasMoreElements()) {
					InetAddress addr=nicAddr.nextElement();
					// Ignore IPv6.
					if(addr instanceof Inet4Address) {
						addresses.add(addr);
					}
				}
			} else {
				TopologyLogger.logger.warning("NIC "+nic.getDisplayName()+" is not up so will not be used for multicast.");
			}
		} catch(SocketException e) {
			TopologyLogger.logger.severe("Could not get determine if NIC "+nic.getDisplayName()+" is up (skipping) :  "+e.getMessage());
		}
	}
	
	public McastTopologyMonitor(boolean neighborsOnly) {
		// Resolves to the four-argument constructor with port and interval -1, so both come from
		// properties, and ttl 1.
		this(neighborsOnly,null,-1,-1);
	}
	
	public McastTopologyMonitor(boolean neighborsOnly,int ttl,int port) {
		// The port is passed before ttl to match the main constructor's parameter order.
		this(neighborsOnly,null,port,ttl,-1);
	}

	public McastTopologyMonitor(boolean neighborsOnly,int ttl,int port,int interval) {
		this(neighborsOnly,null,port,ttl,interval);
	}
	
	// Convenience constructor
	public McastTopologyMonitor(boolean neighborsonly,String mcastAddress,int mcastPort,int interval) {
		this(neighborsonly,mcastAddress,mcastPort,1,interval);
	}
	
	
	@Override
	protected DatagramSocket getReceiverSocket(String receivingAddress, int receivingPort) {
		MulticastSocket socket=null;
		try {
			// Binds the receiving port on the wildcard address; an address that is not multicast
			// is never joined, so the socket then just listens on that port.
			socket=new MulticastSocket(receivingPort);

			InetAddress group=InetAddress.getByName(receivingAddress);
			if(group.isMulticastAddress()) {
				socket.joinGroup(group);
			}
			
			socket.setLoopbackMode(false); // true means disable, false means enable
			// getLoopbackMode returns true when loopback is disabled, so true here means the
			// request was not honored.
			if(socket.getLoopbackMode()) {
				TopologyLogger.logger.warning("Could not set non-loopback mode on multcast receive socket");
			}
		
		} catch (IOException e) {
			TopologyLogger.logger.severe("Could create multicast socket");
			e.printStackTrace();
		}
		// If setup throws, whatever was created so far, possibly null, is returned.
		return socket;
	}

	
	@Override
	protected DatagramSocket getSenderSocket() {
		MulticastSocket socket=null;
		try {
			// A null SocketAddress creates the socket unbound.
			socket=new MulticastSocket(null);
			
			socket.setLoopbackMode(false);
			if(socket.getLoopbackMode()) {
				TopologyLogger.logger.warning("Could not set non-loopback mode on multcast send socket");
			}

			socket.setTimeToLive(ttl);	
		
		} catch (IOException e) {
			TopologyLogger.logger.severe("Could not create sender socket",e);
			e.printStackTrace();
			// On failure the socket is closed if it exists and null is returned instead.
			if(socket!=null) {
				socket.close();
			}
			socket=null;
		}
		return socket;
	}

	public int getTTL() {
		return ttl;
	}

}
