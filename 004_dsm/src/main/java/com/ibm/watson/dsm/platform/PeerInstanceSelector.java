/*
 * Restricts peers to a fixed list of application descriptors, keeping only those the topology
 * monitor also reports as reachable.
 */
package com.ibm.watson.dsm.platform;

import com.ibm.watson.dsm.platform.topology.ITopologyMonitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class PeerInstanceSelector implements IPeerSelector {

	/**
	 * Membership uses contains, so with ApplicationDescriptor it matches by namespace and instance
	 * ID and ignores classification.
	 */
	List<IApplicationDescriptor> appDescList = new ArrayList<IApplicationDescriptor>();

	public PeerInstanceSelector(IApplicationDescriptor... appDesc) {
		for (IApplicationDescriptor app : appDesc) {
			appDescList.add(app);
		}
	}
	
	public PeerInstanceSelector(Collection<IApplicationDescriptor> appDesc) {
		appDescList.addAll(appDesc);
	}
	
	@Override
	public Collection<IApplicationDescriptor> getPeers(IApplicationDescriptor app, ITopologyMonitor topoMonitor) {
		final Collection<IApplicationDescriptor> reachables = topoMonitor.getReachablePeers(app);
		
		// remove those not in list of app descriptors
		Iterator<IApplicationDescriptor> iter = reachables.iterator();
		while (iter.hasNext()) {
			IApplicationDescriptor appDesc = iter.next();
			// Removal is through the iterator, editing the monitor's collection in place; a listed
			// descriptor that is not reachable is never returned.
			if (!appDescList.contains(appDesc)) {
				iter.remove();
			}
		}
		return reachables;
	}
}
