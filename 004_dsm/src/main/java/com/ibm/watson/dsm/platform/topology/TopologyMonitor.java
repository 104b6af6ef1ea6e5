/*
 * Presents one monitor interface over two collaborators: every call except getApplicationPeers
 * goes straight to the physical topology monitor, which returns its result and throws its
 * exceptions unchanged. getApplicationPeers goes to the application topology instead, handing it
 * the physical monitor as the physical topology it may consult. The class keeps no state of its
 * own, so start, stop, registrations and the monitoring interval all live in the physical monitor,
 * and any call order that monitor needs applies here too.
 */
package com.ibm.watson.dsm.platform.topology;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;

import java.net.URI;
import java.util.Collection;
import java.util.Set;

/**
 * 
 * Facade to underlying physical and application topologies.
 *
 */
public class TopologyMonitor implements ITopologyMonitor {
	
	protected IPhysicalTopologyMonitor physMonitor;
	private IApplicationTopology appTopology;
	
	/**
	 * Stores both references as given, with no null check; a null physical monitor shows up as a
	 * NullPointerException on the first delegated call.
	 */
	public TopologyMonitor(IPhysicalTopologyMonitor physMonitor, IApplicationTopology appTopology) {
		this.physMonitor = physMonitor;
		this.appTopology = appTopology;
	}
	
	@Override
	public boolean addPeerListener(IApplicationDescriptor app,
			IPhysicalTopologyListener l) {
		return physMonitor.addPeerListener(app, l);
	}

	@Override
	public boolean removePeerListener(IApplicationDescriptor app,
			IPhysicalTopologyListener l) {
		return physMonitor.removePeerListener(app, l);
	}

	@Override
	public void start() throws DSMException {
		physMonitor.start();
	}

	@Override
	public void stop() throws DSMException {
		physMonitor.stop();
	}

	@Override
	public Set<IApplicationDescriptor> getNeighborPeers(IApplicationDescriptor app) {
		return physMonitor.getNeighborPeers(app);
	}

	@Override
	public Set<IApplicationDescriptor> getReachablePeers(IApplicationDescriptor app) {
		return physMonitor.getReachablePeers(app);
	}

	@Override
	public Collection<IApplicationDescriptor> getApplicationPeers(
			IApplicationDescriptor app, TopologyRelationship topoRelation) {
		// The physical monitor is passed through as the IPhysicalTopology argument;
		// DirectedTopology, one such application topology, ignores that argument and answers from
		// its own edges.
		return appTopology.getApplicationPeers(app, topoRelation,physMonitor);
	}
	
	@Override
	public IApplicationDescriptor getNextHop(IApplicationDescriptor src,IApplicationDescriptor dest){
		return physMonitor.getNextHop(src, dest);
	}

	@Override
	public int getMonitoringInterval() {
		return physMonitor.getMonitoringInterval();
	}

	@Override
	public void setMonitoringInterval(int msec) {
		// Passed on unchecked, so any range rule for the interval belongs to the physical monitor.
		physMonitor.setMonitoringInterval(msec);
	}

	@Override
	public void clear() throws DSMException {
		physMonitor.clear();
	}

	@Override
	public boolean deregister(Object cookie) throws DSMException {
		return physMonitor.deregister(cookie);
	}

	@Override
	public Collection<IApplicationRegistration> getRegistrations(
			String appNamespace) {
		return physMonitor.getRegistrations(appNamespace);
	}

	@Override
	public boolean isStarted() {
		return physMonitor.isStarted();
	}

	@Override
	public IApplicationRegistration lookup(IApplicationDescriptor app) {
		return physMonitor.lookup(app);
	}

	@Override
	public Object register(IApplicationDescriptor app, URI recvr)
			throws DSMException {
		return physMonitor.register(app, recvr);
	}
	
	@Override
	public Set<IApplicationDescriptor> getReachablePeers(
			IApplicationDescriptor app, int hops) {
		return physMonitor.getReachablePeers(app, hops);
	}

}
