package com.ibm.watson.dsm.platform.topology;

import com.ibm.watson.dsm.platform.IApplicationDescriptor;

import java.util.Collection;

/**
 * This is the topology querying from the caller's perspective. They don't
 * care where the other parties actually are located. The other parties may
 * come, go, or regroup in different locations, and the caller isn't
 * exposed to the mechanics underneath.
 */
public interface ITopologyLedger 
{
	/**
	 * Return a list of the peers associated with this appDesc that that satisfy
	 * the indicated TopologyRelationship
	 */
	public Collection<IApplicationDescriptor> getApplicationPeers(IApplicationDescriptor appDesc, TopologyRelationship relationship);
}
