package com.ibm.watson.dsm.platform.topology;

import com.ibm.watson.dsm.platform.IApplicationDescriptor;

import java.util.Collection;

/**
 * Enables application-level topology structure that is superimposed over the
 * more physical location-based neighbors network of a IPhysicalTopology.
 * 
 * See notes in IApplicationDescriptor about namespaces. For example, ...
 * 
 * <pre>
 * Suppose a namespace called "hardware". Within that, there are notional distinctions such
 * as:Chips, Boards, Packages, Factories, Technologies.These are "relationships"
 * which (which are optional can be attached as a topological aspect of a namespace.
 * 
 * =&gt; getApplicationPeers( appDescA, Chip, topo ) => [ stepping1, stepping2 ]
 * =&gt; etc...
 * </pre>
 * 
 *  
 */
public interface IApplicationTopology 
{
	/**
	 * Return a list of the peers associated with this appDesc that that satisfy
	 * the indicated TopologyRelationship
	 */
	public Collection<IApplicationDescriptor> getApplicationPeers(IApplicationDescriptor appDesc, TopologyRelationship relationship, IPhysicalTopology physicalTopology);
	
	/**
	 * Return all relationships between source to destination.
	 * @param source
	 * @param destination
	 */
	public Collection<TopologyRelationship> getRelationships(IApplicationDescriptor source, IApplicationDescriptor destination, IPhysicalTopology physicalTopology);
}
