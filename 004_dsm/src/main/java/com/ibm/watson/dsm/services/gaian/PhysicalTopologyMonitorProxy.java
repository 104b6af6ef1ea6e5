/*
 * Forwards each IPhysicalTopologyMonitor call unchanged to one wrapped monitor, returning its
 * result and letting its DSMException pass through. A subclass can override only the calls it
 * needs to change and inherit plain forwarding for the rest. The proxy keeps no state besides the
 * wrapped reference, so start and stop, listeners, registrations and the monitoring interval all
 * live in the wrapped monitor.
 */
package com.ibm.watson.dsm.services.gaian;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.topology.IApplicationRegistration;
import com.ibm.watson.dsm.platform.topology.IPhysicalTopologyListener;
import com.ibm.watson.dsm.platform.topology.IPhysicalTopologyMonitor;

import java.net.URI;
import java.util.Collection;
import java.util.Set;

/**
 * Handy helper class to avoid writing lots of cruft.
 */
public class PhysicalTopologyMonitorProxy implements IPhysicalTopologyMonitor {
	
	/**
	 * Package-private and not final, so code in this package can swap the target after
	 * construction; it is never checked for null here, so a null target throws
	 * NullPointerException on the first forwarded call.
	 */
	IPhysicalTopologyMonitor proxiedMonitor;
	
	/**
	 * Keeps the given monitor by reference, so changes made through the proxy and directly on the
	 * wrapped monitor are seen by both.
	 */
	public PhysicalTopologyMonitorProxy(IPhysicalTopologyMonitor proxiedMonitor) {
		this.proxiedMonitor = proxiedMonitor;
	}

	@Override
	public boolean addPeerListener(IApplicationDescriptor app, IPhysicalTopologyListener l) {
		return proxiedMonitor.addPeerListener(app, l);
	}

	@Override
	public int getMonitoringInterval() {
		return proxiedMonitor.getMonitoringInterval();
	}

	@Override
	public boolean removePeerListener(IApplicationDescriptor app, IPhysicalTopologyListener l) {
		return proxiedMonitor.removePeerListener(app, l);
	}

	@Override
	public Set<IApplicationDescriptor> getNeighborPeers(IApplicationDescriptor app) {
		return proxiedMonitor.getNeighborPeers(app);
	}

	@Override
	public IApplicationDescriptor getNextHop(IApplicationDescriptor src, IApplicationDescriptor dest) {
		return proxiedMonitor.getNextHop(src, dest);
	}

	@Override
	public Set<IApplicationDescriptor> getReachablePeers(IApplicationDescriptor app) {
		return proxiedMonitor.getReachablePeers(app);
	}

	@Override
	public Set<IApplicationDescriptor> getReachablePeers(IApplicationDescriptor app, int hops) {
		// The hop count is passed through as given and is not range-checked here.
		return proxiedMonitor.getReachablePeers(app, hops);
	}

	@Override
	public void clear() throws DSMException {
		proxiedMonitor.clear();
	}

	@Override
	public boolean deregister(Object cookie) throws DSMException {
		return proxiedMonitor.deregister(cookie);
	}

	@Override
	public Collection<IApplicationRegistration> getRegistrations(String appNamespace) {
		return proxiedMonitor.getRegistrations(appNamespace);
	}

	@Override
	public boolean isStarted() {
		return proxiedMonitor.isStarted();
	}

	@Override
	public IApplicationRegistration lookup(IApplicationDescriptor app) {
		return proxiedMonitor.lookup(app);
	}

	@Override
	public Object register(IApplicationDescriptor app, URI recvr) throws DSMException {
		// The cookie returned here comes straight from the wrapped monitor, and deregister hands
		// its argument back to that same monitor, so a cookie from either path matches.
		return proxiedMonitor.register(app, recvr);
	}

	@Override
	public void start() throws DSMException {
		proxiedMonitor.start();
	}

	@Override
	public void stop() throws DSMException {
		proxiedMonitor.stop();
	}

	@Override
	public void setMonitoringInterval(int msec) {
		proxiedMonitor.setMonitoringInterval(msec);
	}
}
