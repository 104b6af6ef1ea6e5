package com.ibm.watson.dsm.platform;

import com.ibm.watson.dsm.platform.topology.ITopologyMonitor;

import java.util.Collection;

/**
 * Strategy for picking which peers a query or listener addresses.
 */
public interface IPeerSelector {

	/*
	 * Select a set of peers of the given application
	 * @return A collection of zero or more applications. Note should return none if none can be found.
	 */
	Collection<IApplicationDescriptor> getPeers(IApplicationDescriptor app, ITopologyMonitor topoMonitor);
}
