/*
 * Maps application peer queries onto only the direct neighbors that the physical topology reports.
 * Both Neighbor and Reachable resolve to the same neighbor set, so getRelationships gives both
 * tags together or none at all.
 */
package com.ibm.watson.dsm.platform.topology.application;

import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.topology.IApplicationTopology;
import com.ibm.watson.dsm.platform.topology.IPhysicalTopology;
import com.ibm.watson.dsm.platform.topology.TopologyRelationship;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

public class NeighborOnlyTopology implements IApplicationTopology {

	public NeighborOnlyTopology() {
	}
	
	@Override
	public Collection<IApplicationDescriptor> getApplicationPeers(IApplicationDescriptor app, TopologyRelationship topoRelation, IPhysicalTopology physTopo) {
		// A null relation throws NullPointerException at this switch; any other unlisted value
		// yields a new empty list rather than null.
		switch (topoRelation) {
			case Neighbor:
			case Reachable:
				return physTopo.getNeighborPeers(app);
			default:
				return new ArrayList<IApplicationDescriptor>();
		}
	}
	
	@Override
	public Collection<TopologyRelationship> getRelationships(IApplicationDescriptor wrt, IApplicationDescriptor to,
			IPhysicalTopology physTopo) {
		Collection<TopologyRelationship> relationships = new ArrayList<TopologyRelationship>();
		Set<IApplicationDescriptor> peers = physTopo.getNeighborPeers(wrt);
		// Because reachability is narrowed to neighbors here, a neighbor gets Neighbor then
		// Reachable, and a non-neighbor gets an empty collection.
		if (peers.contains(to)) {
			relationships.add(TopologyRelationship.Neighbor);
			relationships.add(TopologyRelationship.Reachable);
		}
		return relationships;
	}
}
