/*
 * Answers application peer queries straight from the physical topology, keeping Reachable and
 * Neighbor as separate sets. getRelationships tests the two sets independently, so a peer can come
 * back tagged Reachable, Neighbor, both in that order, or neither.
 */
package com.ibm.watson.dsm.platform.topology.application;

import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.topology.IApplicationTopology;
import com.ibm.watson.dsm.platform.topology.IPhysicalTopology;
import com.ibm.watson.dsm.platform.topology.TopologyRelationship;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

public class UnstructuredTopology implements IApplicationTopology {

	public UnstructuredTopology() {
	}
	
	@Override
	public Collection<IApplicationDescriptor> getApplicationPeers(IApplicationDescriptor app, TopologyRelationship topoRelation, IPhysicalTopology physTopo) {
		// A null relation throws here; other unlisted values give a new empty list.
		switch (topoRelation) {
			case Reachable:
				return physTopo.getReachablePeers(app);
			case Neighbor:
				return physTopo.getNeighborPeers(app);
			default:
				return new ArrayList<IApplicationDescriptor>();
		}
	}
	
	@Override
	public Collection<TopologyRelationship> getRelationships(IApplicationDescriptor wrt, IApplicationDescriptor to,
			IPhysicalTopology physTopo) {
		Collection<TopologyRelationship> relationships = new ArrayList<TopologyRelationship>();
		Set<IApplicationDescriptor> peers = physTopo.getReachablePeers(wrt);
		if (peers.contains(to)) {
			relationships.add(TopologyRelationship.Reachable);
		}
		// The neighbor set is a separate query, so a peer that is a neighbor but not in the
		// reachable set still gets Neighbor.
		peers = physTopo.getNeighborPeers(wrt);
		if (peers.contains(to)) {
			relationships.add(TopologyRelationship.Neighbor);
		}
		return relationships;
	}
}
