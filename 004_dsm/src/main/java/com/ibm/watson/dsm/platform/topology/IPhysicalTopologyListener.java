package com.ibm.watson.dsm.platform.topology;

import com.ibm.watson.dsm.platform.IApplicationDescriptor;

/**
 * API for listening to membership changes as reported by a peer
 * physical topology monitor.
 * 
 *  
 */
public interface IPhysicalTopologyListener 
{
	/**
	 * A peer monitored by the given global physical topology monitor
	 * has changed membership. It may have gone up, come off, or changed
	 * neighbor status.
	 * 
	 * @param appDesc
	 */
	public void membershipChanged(IApplicationDescriptor appDesc, IPhysicalTopology physTopo);
}
