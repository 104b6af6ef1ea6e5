/*
 * Keeps applications in a single-parent tree backed by a DirectedTopology, passing peer and
 * relationship queries straight to that graph and guarding edge insertion. addChildren checks
 * every child before it adds any edge, so a rejected call leaves the graph unchanged.
 */
package com.ibm.watson.dsm.platform.topology.application;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.topology.IApplicationTopology;
import com.ibm.watson.dsm.platform.topology.IPhysicalTopology;
import com.ibm.watson.dsm.platform.topology.TopologyRelationship;

import java.util.Collection;
import java.util.List;

public class TreeTopology implements IApplicationTopology {

	DirectedTopology graph = new DirectedTopology();
		
	public TreeTopology() {
	}
	
	public Collection<IApplicationDescriptor> getApplicationPeers(IApplicationDescriptor app, TopologyRelationship topoRelation, IPhysicalTopology physTopo) {
		return graph.getApplicationPeers(app,  topoRelation,  physTopo);
	}

	public Collection<TopologyRelationship> getRelationships(IApplicationDescriptor wrt, IApplicationDescriptor to,
			IPhysicalTopology physTopo) {
		return graph.getRelationships(wrt, to, physTopo);
	}

	public void addChildren(IApplicationDescriptor parent, IApplicationDescriptor... children) throws DSMException {
		boolean containsParent = graph.contains(parent);
		for (IApplicationDescriptor child : children) {
			// Check that no node has multiple parents
			if (graph.contains(child)) {
				Collection<IApplicationDescriptor> sources = graph.getSources(child);
				// A child already in the graph passes only if it has no source yet or its sole
				// source is this parent; in the test tree 1→2→{3,4}, making 4 a child of 3 fails
				// here because 4's parent is 2.
				if (!sources.isEmpty() && (sources.size() != 1 || !sources.contains(parent)))
					throw new DSMException("Child application " + child + " already has a parent");
				
				// Check for cycles
				if (containsParent) {
					// With both ends present, any path from child back to parent means the new
					// edge would close a loop; a child new to the graph cannot lie on such a path,
					// so the check is skipped for it.
					Collection<List<IApplicationDescriptor>> paths = graph.getPaths(child, parent);
					if (paths.size() != 0)
						throw new DSMException("Addition of child application " + child + " with parent " + parent + " creates a loop.");
				}
			}
		}
		// Edges to all children are added in one call, only after every child has passed.
		graph.addEdge(parent, children);
	}
}
