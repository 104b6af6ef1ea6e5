/*
 * Monitor event that reports one application's set of neighbors. The constructor always marks it
 * as a system event by passing true for that flag.
 */
package com.ibm.watson.dsm.platform.monitor.debugger;

import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.monitor.AbstractMonitorEvent;

import java.util.Collection;

public class TopologyEvent extends AbstractMonitorEvent 
{
	private static final long serialVersionUID = 1640613794669932617L;

	protected final Collection<IApplicationDescriptor> neighbors;

	public TopologyEvent(IApplicationDescriptor eventSource, String msg, Collection<IApplicationDescriptor> neighbors) 
	{
		super(eventSource, msg, true);
		// The collection is kept exactly as given, so later changes made by the caller show
		// through getNeighbors.
		this.neighbors = neighbors;
	}

	public Collection<IApplicationDescriptor> getNeighbors() 
	{
		return neighbors;
	}
}
