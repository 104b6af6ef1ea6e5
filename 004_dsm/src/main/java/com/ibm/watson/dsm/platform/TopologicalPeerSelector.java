/*
 * Selects peers by topological relationship, asking the monitor for the application's peers under
 * each given relationship and joining them.
 */
package com.ibm.watson.dsm.platform;

import com.ibm.watson.dsm.platform.topology.ITopologyMonitor;
import com.ibm.watson.dsm.platform.topology.TopologyRelationship;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TopologicalPeerSelector implements IPeerSelector {

	private TopologyRelationship[] relationships;

	public TopologicalPeerSelector(TopologyRelationship... relationships) {
		this.relationships = relationships;
	}
	
	@Override
	public Collection<IApplicationDescriptor> getPeers(IApplicationDescriptor app, ITopologyMonitor topoMonitor) {
		List<IApplicationDescriptor> apps = new ArrayList<IApplicationDescriptor>();
		// A null or empty relationship list yields an empty list. Peers are appended once per
		// relationship without removing duplicates, so a peer holding two of the relationships
		// appears twice.
		if (relationships != null && relationships.length > 0) {
			for (int i=0; i<relationships.length; i++) {
				Collection<IApplicationDescriptor> peers = topoMonitor.getApplicationPeers(app, relationships[i]);
				apps.addAll(peers);
			}
		}
		return apps;
	}
}
