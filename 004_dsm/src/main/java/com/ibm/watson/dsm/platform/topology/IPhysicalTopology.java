package com.ibm.watson.dsm.platform.topology;

import com.ibm.watson.dsm.platform.IApplicationDescriptor;

import java.util.Set;

/**
 * API for accessing information about how platform components
 * and clients are laid out across the actual, physical runtime
 * environment, such as with a cluster of machines, or a set of 
 * NUMA partitions in a giant machine or virtualized cluster.
 * This helps map how the application-levels (where the consumer
 * is thinking) correspond to the physical-level (where the
 * consumer or platform can republish info downwards).
 * 
 *  
 */
public interface IPhysicalTopology extends IDistributedApplicationRegistry
{
	/**
	 * Return the set of learned neighbor applications reachable from the indicated
	 * app.
	 * @throws IllegalArgumentException if the app name is unregistered
	 */
	public Set<IApplicationDescriptor> getNeighborPeers(IApplicationDescriptor appDesc);
	
	/**
	 * Return the set of learned applications reachable from the indicated app,
	 * not counting itself. Theoretically, this is the same data for the neighbor
	 * query, but this is implemented so as to recognize that they need not be
	 * physically implemented in the same way.
	 * @throws IllegalArgumentException if the app name is unregistered
	 */
	public Set<IApplicationDescriptor> getReachablePeers(IApplicationDescriptor appDesc);
	
	/**
	 * Return the set of learned applications reachable from the indicated app,
	 * limited by the given number of hops.
	 * 
	 * @param appDesc
	 * @param maxHops
	 */
	public Set<IApplicationDescriptor> getReachablePeers(IApplicationDescriptor appDesc, int maxHops);

	/**
	 * Use basic policy to decide which app to choose to route
	 * the message along to on the way to its destination.
	 * 
	 * @param source
	 * @param destination
	 * @return null if no route could be found
	 * @throws IllegalArgumentException if the app name is unregistered
	 */
	public IApplicationDescriptor getNextHop(IApplicationDescriptor source, IApplicationDescriptor destination);
}
