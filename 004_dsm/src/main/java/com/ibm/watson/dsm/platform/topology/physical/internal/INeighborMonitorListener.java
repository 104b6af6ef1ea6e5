/*
 * Callback that receives the application descriptors one peer announced in one packet.
 */
package com.ibm.watson.dsm.platform.topology.physical.internal;

import com.ibm.watson.dsm.platform.IApplicationDescriptor;

import java.util.List;

public interface INeighborMonitorListener {
	
	public void neighborFound(List<? extends IApplicationDescriptor> neighbors);

}
