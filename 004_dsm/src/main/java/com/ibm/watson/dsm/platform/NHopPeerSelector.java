/*
 * Selects peers whose hop distance from the application lies within a range, using the topology
 * monitor's hop-bounded reachability.
 */
package com.ibm.watson.dsm.platform;

import com.ibm.watson.dsm.platform.topology.ITopologyMonitor;

import java.util.Collection;
import java.util.Set;

public class NHopPeerSelector implements IPeerSelector {

	int maxHops;
	/**
	 * -1 means no lower bound; only the two-argument constructor sets it.
	 */
	int minHops=-1;

	public NHopPeerSelector(int maxHops) {
		if (maxHops < 0) {
			throw new IllegalArgumentException("maxHops must be 0 or larger");
		} else
			this.maxHops = maxHops;
	}

	public NHopPeerSelector(int minHops, int maxHops) {
		this(maxHops);

		// The one-argument call has already rejected a negative maxHops, so passing these checks
		// means 0 <= minHops <= maxHops.
		if (minHops > maxHops) {
			throw new IllegalArgumentException(
					"minHops must be less than or equal to maxHops");
		} 
		else if(minHops<0) {
			throw new IllegalArgumentException("minHops must be 0 or larger");
		}

		this.minHops = minHops;
	}

	@Override
	public Collection<IApplicationDescriptor> getPeers(IApplicationDescriptor app, ITopologyMonitor topoMonitor) {
		Set<IApplicationDescriptor> maxPeers = topoMonitor.getReachablePeers(app, maxHops);
		// Peers within minHops-1 hops are subtracted. For minHops 2 and maxHops 4, the result is
		// peers reachable in 4 hops minus those reachable in 1, which leaves distances 2 to 4. A
		// minHops of 0 or -1 skips this step.
		if(minHops > 0) {
			// drop peers closer than minHops
			Set<IApplicationDescriptor> minPeers = topoMonitor.getReachablePeers(app, minHops-1);
			maxPeers.removeAll(minPeers);
		}
		return maxPeers;
	}
}
