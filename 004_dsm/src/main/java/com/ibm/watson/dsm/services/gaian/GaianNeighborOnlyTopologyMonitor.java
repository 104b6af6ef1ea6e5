/*
 * Wraps the configured physical topology monitor and narrows peer queries to peers whose instance
 * IDs are keys in the INeighborProvider's map. Each peer and registration override first asks the
 * wrapped monitor, then keeps only the matching descriptors or registrations. lookup checks the
 * map before delegating. The neighbor map is fetched again on every call, so changes in the
 * provider's neighbor set take effect on the next query.
 */
package com.ibm.watson.dsm.services.gaian;

import com.ibm.watson.dsm.DSMConfig;
import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.topology.IApplicationRegistration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Limits physical topology monitor only to Gaian database neighbors
 */
public class GaianNeighborOnlyTopologyMonitor extends PhysicalTopologyMonitorProxy {

	private INeighborProvider gdbInfo;
	
	public GaianNeighborOnlyTopologyMonitor(INeighborProvider gdbInfo) throws DSMException {
		super(DSMConfig.newConfiguredPhysicalTopologyMonitor());
		this.gdbInfo = gdbInfo;
	}

	@Override
	public Set<IApplicationDescriptor> getNeighborPeers(IApplicationDescriptor app) {
		Set<IApplicationDescriptor> peers = super.getNeighborPeers(app);
		return getGaianNeighbors(peers);
	}
	
	@Override
	public Set<IApplicationDescriptor> getReachablePeers(IApplicationDescriptor app, int hops) {
		Set<IApplicationDescriptor> peers = super.getReachablePeers(app, hops);
		return getGaianNeighbors(peers);
	}

	@Override
	public Set<IApplicationDescriptor> getReachablePeers(IApplicationDescriptor app) {
		Set<IApplicationDescriptor> peers = super.getReachablePeers(app);
		return getGaianNeighbors(peers);
	}
	
	@Override
	public Collection<IApplicationRegistration> getRegistrations(String appNamespace) {
		Collection<IApplicationRegistration> regs = super.getRegistrations(appNamespace);
		return getGaianNeighbors(regs);
	}
	
	@Override
	public IApplicationRegistration lookup(IApplicationDescriptor app) {
		Map<String,String> map = this.gdbInfo.getNeighborInfo();
		String instanceID = app.getInstanceID();
		// An instance ID absent from the neighbor map gives null without consulting the wrapped
		// monitor. Otherwise the wrapped monitor's own result is returned, which may be null.
		if(!map.containsKey(instanceID)) return null;
		return super.lookup(app);
	}
	
	/**
	 * Copies matches into a new list instead of removing from the input, so the wrapped monitor's
	 * collection is left untouched and input order is kept.
	 */
	private Collection<IApplicationRegistration> getGaianNeighbors(Collection<IApplicationRegistration> apps) {
		Collection<IApplicationRegistration> neighbors = new ArrayList<IApplicationRegistration>();
		Map<String,String> map = this.gdbInfo.getNeighborInfo();
		for(IApplicationRegistration reg: apps) {
			if(map.containsKey(reg.getApplicationDescriptor().getInstanceID())) {
				neighbors.add(reg);
			}
		}
		return neighbors;
	}
	
	/**
	 * Returns a new HashSet, so an empty neighbor map yields an empty set even when the wrapped
	 * monitor found peers.
	 */
	private Set<IApplicationDescriptor> getGaianNeighbors(Set<IApplicationDescriptor> apps) {
		Set<IApplicationDescriptor> neighbors = new HashSet<IApplicationDescriptor>();
		Map<String,String> map = this.gdbInfo.getNeighborInfo();
		for(IApplicationDescriptor app: apps) {
			if(map.containsKey(app.getInstanceID())) {
				neighbors.add(app);
			}
		}
		return neighbors;
	}

}
