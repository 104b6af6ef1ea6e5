package com.ibm.watson.dsm.platform.topology.application;

import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.topology.IApplicationTopology;
import com.ibm.watson.dsm.platform.topology.IPhysicalTopology;
import com.ibm.watson.dsm.platform.topology.TopologyRelationship;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A general directed application topology. Implements the IApplicationTopology
 * interface.
 *  
 */
public class DirectedTopology implements IApplicationTopology {
	
	/**
	 * sources maps a node to the nodes its edges point to; destinations maps a node to the nodes
	 * pointing at it. addEdge keeps both in step.
	 */
	Map<IApplicationDescriptor,Set<IApplicationDescriptor>> sources 
				= new HashMap<IApplicationDescriptor,Set<IApplicationDescriptor>>();
	Map<IApplicationDescriptor,Set<IApplicationDescriptor>> destinations
	 			= new HashMap<IApplicationDescriptor,Set<IApplicationDescriptor>>();
	
	Collection<IApplicationDescriptor> allNodes = new HashSet<IApplicationDescriptor>();

	/**
	 * Get all cycle-free paths between two nodes
	 * 
	 * @param src
	 * @param dest
	 * @return paths between src and dest
	 */
	public List<List<IApplicationDescriptor>> getPaths(IApplicationDescriptor src,IApplicationDescriptor dest){
		// Unknown endpoints give an empty list rather than null.
		if (!allNodes.contains(src) || !allNodes.contains(dest))
			return new ArrayList<List<IApplicationDescriptor>>();
		
		List<IApplicationDescriptor> visiting = new ArrayList<IApplicationDescriptor>();
		return getPaths(src,dest,visiting);
		
	}
	
	/**
	 * get paths between nodes, knowing what's currently being visited
	 * 
	 * @param src
	 * @param dest
	 * @param visiting - nodes currently being visited in paths
	 * @return multiple path options
	 */
	private List<List<IApplicationDescriptor>>  getPaths(IApplicationDescriptor src,IApplicationDescriptor dest,
			List<IApplicationDescriptor> visiting){
		List<List<IApplicationDescriptor>> paths =
			new ArrayList<List<IApplicationDescriptor>>(); 
		
		// A node already on the current path would form a cycle, and reaching dest by recursion is
		// handled by the caller, so both end this branch with no paths.
		if (visiting.contains(src) || src.equals(dest)){		// this is a cycle
			return paths;
		}
		
		Collection<IApplicationDescriptor> nextHops = sources.get(src);
		if (nextHops == null)
			return paths;
		
		// A direct edge yields the two-node path [src, dest]; longer paths through other
		// neighbours are still gathered below.
		if (nextHops.contains(dest)){ // this is the end
			List<IApplicationDescriptor> p = new ArrayList<IApplicationDescriptor>();
			p.add(src);
			p.add(dest);
			paths.add(p);
		}
		
		// starting at a neighbor of src, get all paths to dest
		visiting.add(src);
		for(IApplicationDescriptor next : nextHops){
			// Skips dest, already added as a direct path, and self-loops, which would only revisit
			// src.
			if (next.equals(dest) || next.equals(src))		// already covered above
				continue;
			Collection<List<IApplicationDescriptor>> subPaths = getPaths(next,dest,visiting);
			// Each sub-path starts at next; prepending src gives the full path, e.g. [2,4] becomes
			// [1,2,4].
			for(List<IApplicationDescriptor> sp: subPaths)
				sp.add(0,src);
			
			paths.addAll(subPaths);
				
		}
		// Removing src after its neighbours are explored lets other branches pass through it
		// again, so every cycle-free path is found, not just one.
		visiting.remove(src);
		return paths;
	}
	
	@Override
	public Collection<IApplicationDescriptor> getApplicationPeers(
			IApplicationDescriptor app, TopologyRelationship topoRelation,
			IPhysicalTopology physTopo) {
		
		// Relationships the graph does not model, such as Controller or LeftNeighbor, fall to
		// default and give an empty list.
		Collection<IApplicationDescriptor> peers = null;
		
		switch (topoRelation){
			case Reachable : 
				peers = new HashSet<IApplicationDescriptor>();
				peers.addAll(allNodes);
				break;
			case Neighbor :
				peers = new HashSet<IApplicationDescriptor>();
				peers.addAll(getSources(app));
				peers.addAll(getDestinations(app));
				break;
			case Parent :
				// This copies the parent set stored in the map, so the peers.remove(app)
				// below leaves a self-loop edge in the topology.
				peers = new HashSet<IApplicationDescriptor>(getSources(app));
				break;
			case Child :
				peers = new HashSet<IApplicationDescriptor>(getDestinations(app));
				break;
			default :
				break;
		}	
		if (peers == null){
			peers = new ArrayList<IApplicationDescriptor>();
		} else { 
			// The application itself is never reported as its own peer, even with a self-loop.
			peers.remove(app);
		}
		return peers;
	}

	/**
	 * 
	 * @param app
	 * @return all children of one application
	 */
	protected Collection<IApplicationDescriptor> getDestinations(IApplicationDescriptor app) {
		Collection<IApplicationDescriptor> children = sources.get(app);
		if (children == null)
			children = new HashSet<IApplicationDescriptor>();
		return children;
	}

	
	/**
	 * 
	 * @param app
	 * @return all parents of one application
	 */
	protected Collection<IApplicationDescriptor> getSources(IApplicationDescriptor app) {
		Collection<IApplicationDescriptor> parents = destinations.get(app);
		if (parents == null)
			parents = new HashSet<IApplicationDescriptor>();
		return parents;
	}
	
	
	/**
	 * Check reachability of all the app descriptors
	 * 
	 * @param physTopo reachability info
	 * @param appDesc
	 * @return true if all are reachable from the first one
	 */
	protected static boolean isReachable(IPhysicalTopology physTopo,IApplicationDescriptor... appDesc){
		// An empty argument list counts as reachable.
		if (appDesc.length == 0)
			return true;
		Set<IApplicationDescriptor> reachables = physTopo.getReachablePeers(appDesc[0]);
		// appDesc[0] is tested too, so the first node must appear in its own reachable set.
		for(IApplicationDescriptor ad:appDesc)
			if (!reachables.contains(ad))
				return false;
		return true;
	}

	
	@Override
	public Collection<TopologyRelationship> getRelationships(
			IApplicationDescriptor wrt, IApplicationDescriptor to,
			IPhysicalTopology physTopo) {
		
		Collection<TopologyRelationship> relationships = new ArrayList<TopologyRelationship>();
		
		// Unknown nodes get an empty list, not even Reachable.
		if (!allNodes.contains(wrt) || !allNodes.contains(to))		// not in topology
			return relationships;
		
		relationships.add(TopologyRelationship.Reachable);
		
		// If wrt is a child of to, then to is wrt's parent; the labels describe to as seen from
		// wrt's side, matching the tests where ad1 to ad2 yields Parent.
		if (getDestinations(to).contains(wrt)){
			relationships.add(TopologyRelationship.Child);
			relationships.add(TopologyRelationship.Neighbor);
		}
		
		if (getSources(to).contains(wrt)){
			relationships.add(TopologyRelationship.Parent);
			// In a two-node cycle wrt is both source and destination of to; Neighbor is added
			// once.
			if (!relationships.contains(TopologyRelationship.Neighbor)) // may already be added by a cycle
				relationships.add(TopologyRelationship.Neighbor);
		}
	
		
		return relationships;
	
	}
	
	/**
	 * Add application edges to this topology.
	 * 
	 * @param src
	 * @param dest
	 */
	public void addEdge(IApplicationDescriptor src,IApplicationDescriptor... dest){
		// Repeated calls merge edges; the sets drop duplicate edges and nodes.
		Collection<IApplicationDescriptor> childApps = new HashSet<IApplicationDescriptor>();
		for(IApplicationDescriptor child :dest){
			childApps.add(child);
			Set<IApplicationDescriptor> prents = destinations.get(child);
			if (prents == null){
				prents = new HashSet<IApplicationDescriptor>();
				destinations.put(child, prents);
			}
			prents.add(src);
		}
		Set<IApplicationDescriptor> kids = sources.get(src);
		if (kids == null){
			kids = new HashSet<IApplicationDescriptor>();
			sources.put(src, kids);
		}
		kids.addAll(childApps);
		allNodes.addAll(childApps);
		allNodes.add(src);	
	}
	
	/**
	 * Check if the app is part of this topology
	 * 
	 * @param app
	 */
	public boolean contains(IApplicationDescriptor app){
		return allNodes.contains(app);
	}
	
	/**
	 * get number of nodes in this topology
	 * 
	 * @return node count
	 */
	public int nodeCount(){
		return allNodes.size();
	}
	

}
