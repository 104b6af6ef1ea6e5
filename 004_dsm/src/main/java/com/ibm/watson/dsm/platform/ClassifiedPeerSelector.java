/*
 * Picks an application's peers by classification. It asks the topology monitor for every reachable
 * peer and drops those whose classification does not fit the configured one. In exact mode the
 * names must be equal; otherwise the candidate must pass isPrefixMatch against the configured
 * name.
 */
package com.ibm.watson.dsm.platform;

import com.ibm.watson.dsm.platform.topology.ITopologyMonitor;
import com.ibm.watson.dsm.util.HierarchicalName;

import java.util.Collection;
import java.util.Iterator;

public class ClassifiedPeerSelector implements IPeerSelector {

	protected boolean exactMatch;
	protected HierarchicalName classification;
	
	public ClassifiedPeerSelector(boolean exactMatch, String classification) {
		this(exactMatch, new HierarchicalName(classification));
	}
	
	public ClassifiedPeerSelector(boolean exactMatch, HierarchicalName classification) {
		this.exactMatch = exactMatch;
		this.classification = classification;
	}

	@Override
	public Collection<IApplicationDescriptor> getPeers(IApplicationDescriptor app, ITopologyMonitor topoMonitor) {
		final Collection<IApplicationDescriptor> reachables = topoMonitor.getReachablePeers(app);
		
		// remove non-matching classes
		
		Iterator<IApplicationDescriptor> iter = reachables.iterator();
		while (iter.hasNext()) {
			IApplicationDescriptor appDesc = iter.next();
			final HierarchicalName candidate = appDesc.getClassification();
			// A peer is kept only when exact mode is on and the names are equal, or exact mode is
			// off and the prefix match holds. Removal goes through the iterator, so the monitor's
			// own collection is edited in place and returned.
			if ( (exactMatch && !candidate.equals(classification)) || (!exactMatch && !candidate.isPrefixMatch(classification)) ) {
				iter.remove();
			}
		}
		
		return reachables;
	}
	
	@Override
	public String toString() {
		return "exact=" + exactMatch + ", class=" + classification;
	}
}
