/*
 * Exchanges topology snapshots over datagrams at a fixed interval and answers both
 * topology-monitor and application-registry queries from one shared RouterTables instance.
 * Outgoing packets are the table's current SharedTopologyInfo, serialized. Incoming packets are
 * deserialized and merged into the table by processPacketData, and a merge that reports true
 * triggers an early send through sendSoon. register also calls sendSoon, so a new application is
 * announced without waiting for the interval. Listener callbacks reduce each received snapshot to
 * its source applications' descriptors, and start brings up the base sender and receiver before
 * the table while stop undoes them in reverse.
 */
package com.ibm.watson.dsm.platform.topology.physical.internal;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.topology.IApplicationRegistration;
import com.ibm.watson.dsm.platform.topology.IDistributedApplicationRegistry;
import com.ibm.watson.dsm.platform.topology.IPhysicalTopologyListener;
import com.ibm.watson.dsm.platform.topology.IPhysicalTopologyMonitor;
import com.ibm.watson.dsm.platform.topology.TopologyLogger;
import com.ibm.watson.dsm.util.AbstractClientServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class AbstractRouteTableDriver extends AbstractClientServer<INeighborMonitorListener,SharedTopologyInfo,Object> implements IPhysicalTopologyMonitor,IDistributedApplicationRegistry {
	/**
	 * Holds all routes, registrations and listeners; every query, registration and listener method
	 * here delegates to it.
	 */
	RouterTables routerTable;

	/**
	 * Entry expiration is this many sending intervals, e.g. 4 x 10000 ms = 40000 ms.
	 */
	private static final int ROUTER_INTERVAL_MULTIPLIER=4;
	
	protected AbstractRouteTableDriver(boolean neighborsOnly,String mcastAddress, int mcastPort, int interval, List<InetAddress> mcastFromAddresses) {
		super(mcastAddress, mcastPort, mcastAddress, mcastPort, interval,mcastFromAddresses,TopologyLogger.logger);
		// The same address and port serve for both sending and receiving. Expiry is four intervals
		// but never under 1000 ms: an interval of 100 gives 400, which is raised to 1000.
		// getMonitoringInterval is already valid here because super has stored the interval.
		this.routerTable = new RouterTables(neighborsOnly,Math.max(1000L,(long)ROUTER_INTERVAL_MULTIPLIER*getMonitoringInterval()),mcastFromAddresses);
	}
	
	@Override
	protected byte[] getOutboundPacketData() {
		SharedTopologyInfo sri=routerTable.getSharedTopologyInfo();
		
		return sri.toPacketData();
	}

	@Override
	protected SharedTopologyInfo packetDataToObject(byte[] packetData, int length)
			throws IOException {
		SharedTopologyInfo rt=SharedTopologyInfo.fromPacketData(packetData, length);
		
		return rt;
	}
	

	@Override
	public void processPacketData(SharedTopologyInfo dynamicCallbackData) {
		
		// Only a true result from the merge triggers an early send; otherwise nothing goes out
		// until the next regular interval.
		if(routerTable.putSharedTopologyInfo(dynamicCallbackData)) {
			sendSoon();
		}
		
	}

	@Override
	protected void callListener(INeighborMonitorListener l, SharedTopologyInfo sri, Object userData, Object notifyData) {
		// Just provide a list of discovered neighbors.
		List<IApplicationDescriptor> neighbors=new ArrayList<IApplicationDescriptor>();
		// Only the packet's source applications are reported; any routes it carries are not passed
		// to the listener.
		for(Iterator<IApplicationRegistration> iter=sri.getSourceApplicationNodes().iterator();iter.hasNext();) {
			neighbors.add(iter.next().getApplicationDescriptor());
		}
		l.neighborFound(neighbors);

	}

	@Override
	public Set<IApplicationDescriptor> getNeighborPeers(IApplicationDescriptor app) {
		Set<IApplicationDescriptor> neighbors=routerTable.getNeighbors(app);
		return neighbors;
	}

	@Override
	public void clear() throws DSMException {
		this.routerTable.clear();
	}

	@Override
	public boolean deregister(Object cookie) throws DSMException {	
		// The cookie must be the object register returned, since it is cast to
		// IApplicationRegistration; true is returned whatever the table did.
		this.routerTable.deregisterApplication((IApplicationRegistration)cookie);
		return true;
	}

	@Override
	public Collection<IApplicationRegistration> getRegistrations(String appNamespace) {
		return this.routerTable.getRegistrations(appNamespace);
	}

	@Override
	public IApplicationRegistration lookup(IApplicationDescriptor app) {
		return routerTable.getRegistration(app);
	}

	@Override
	public Object register(IApplicationDescriptor app,URI recvr)
			throws DSMException {
		Object reg = this.routerTable.registerApplication(app,recvr);
		// Announced at once, as the central monitor does, not at the next interval.
		sendSoon();
		return reg;
	}

	@Override
	public IApplicationDescriptor getNextHop(IApplicationDescriptor src,
			IApplicationDescriptor dest) {
		return routerTable.getNextHop(src, dest);
	}

	@Override
	public Set<IApplicationDescriptor> getReachablePeers(IApplicationDescriptor app) {
		return routerTable.getReachablePeers(app);
	}
	
	@Override
	public Set<IApplicationDescriptor> getReachablePeers(IApplicationDescriptor app, int hops) {
		return routerTable.getReachablePeers(app,hops);
	}

	
	
	@Override
	public boolean addPeerListener(IApplicationDescriptor app,
			IPhysicalTopologyListener l) {
		return routerTable.addListener(app,l,this);
	}

	@Override
	public boolean removePeerListener(IApplicationDescriptor app,
			IPhysicalTopologyListener l) {
		return routerTable.removeListener(app,l,this);
	}

	@Override
	public void start() throws DSMException {
		try {
			TopologyLogger.logger.fine(getClass().getSimpleName(), " starting");
			// The base sender and receiver start before the route table, and an
			// UnknownHostException from either is rethrown as DSMException.
			super.start();
			this.routerTable.start();
			TopologyLogger.logger.fine(getClass().getSimpleName(), " started");
		} catch (UnknownHostException e) {
			throw new DSMException("Can not start monitor",e);
		}
		
	}

	@Override
	public void stop() {
		TopologyLogger.logger.fine(getClass().getSimpleName(), " stopping");
		this.routerTable.stop();
		super.stop();
		TopologyLogger.logger.fine(getClass().getSimpleName(), " stopped");
	}
	
	@Override
	public int getMonitoringInterval() {
		return super.getSendingInterval();
	}
	
	@Override
	public void setMonitoringInterval(int msec) {
		super.setSendingInterval(msec);
		// Expiry is reset to four times the new interval without the 1000 ms floor the constructor
		// applies, so 200 ms gives 800 ms.
		this.routerTable.setExpirationMsec(ROUTER_INTERVAL_MULTIPLIER*msec);
	}
}
