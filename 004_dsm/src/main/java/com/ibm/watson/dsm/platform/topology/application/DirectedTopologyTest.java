/*
 * Checks DirectedTopology against small graphs built by the private helpers: a tree, a graph with
 * several cycles, a chain with one two-node cycle, and a graph with a self-loop. The relationship
 * tests read the parent and child maps through getRelationships and getApplicationPeers. The path
 * tests trace the depth-first getPaths search and use verifyPath to compare each returned path in
 * order. An InternalPhysicalTopoMonitor is passed wherever the API asks for a physical topology,
 * but the DirectedTopology methods tested here do not read it, so every result depends only on the
 * added edges.
 */
package com.ibm.watson.dsm.platform.topology.application;

import com.ibm.watson.dsm.platform.ApplicationDescriptor;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.topology.IPhysicalTopology;
import com.ibm.watson.dsm.platform.topology.TopologyRelationship;
import com.ibm.watson.dsm.platform.topology.physical.InternalPhysicalTopoMonitor;

import java.util.Collection;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class DirectedTopologyTest {

	public static final String NameSpace = "DirectedTopologyTest";
	
	/**
	 * Each test builds its descriptors once with this helper and reuses the same objects, so edges
	 * and lookups refer to the same keys.
	 */
	private IApplicationDescriptor newApplicationDescriptor(int i) {
		return new ApplicationDescriptor(NameSpace,String.valueOf(i));
	}

	
	
	/**
	 * Edges 1 to 2, 2 to 3 and 2 to 4: node 2 has parent 1 and children 3 and 4, and nodes 3 and 4
	 * have no outgoing edges.
	 */
	private DirectedTopology getTreeGraph(
			IApplicationDescriptor ad1,
			IApplicationDescriptor ad2,
			IApplicationDescriptor ad3,
			IApplicationDescriptor ad4) {
		DirectedTopology appTopo = new DirectedTopology();
		appTopo.addEdge(ad1, ad2);
		appTopo.addEdge(ad2, ad3);
		appTopo.addEdge(ad2, ad4);
		
		return appTopo;
	}
	
	/**
	 * Adds the back edges 4 to 1 and 3 to 2 and a cross edge 3 to 4 to the tree. As a result, 1, 2
	 * and 4 form a cycle, 2 and 3 point at each other, and node 4's parents become 2 and 3.
	 */
	private DirectedTopology getCyclicGraph(
			IApplicationDescriptor ad1,
			IApplicationDescriptor ad2,
			IApplicationDescriptor ad3,
			IApplicationDescriptor ad4) {
		DirectedTopology appTopo = new DirectedTopology();
		appTopo.addEdge(ad1, ad2);
		appTopo.addEdge(ad2, ad3);
		appTopo.addEdge(ad2, ad4);
		appTopo.addEdge(ad4, ad1);
		appTopo.addEdge(ad3, ad2);
		appTopo.addEdge(ad3, ad4);	
		return appTopo;
	}
	
	/**
	 * A chain 1 to 2 to 3 to 4 with an extra edge 3 to 2, which makes the only cycle run between 2
	 * and 3.
	 */
	private DirectedTopology getSimpleCyclicGraph(
			IApplicationDescriptor ad1,
			IApplicationDescriptor ad2,
			IApplicationDescriptor ad3,
			IApplicationDescriptor ad4) {
		DirectedTopology appTopo = new DirectedTopology();
		appTopo.addEdge(ad1, ad2);
		appTopo.addEdge(ad2, ad3);
		appTopo.addEdge(ad3, ad2);
		appTopo.addEdge(ad3, ad4);
		return appTopo;
	}

	/**
	 * Edges 1 to 1 and 1 to 2: asking for the children of 1 leaves its self-loop in place.
	 */
	@Test
	public void testSelfLoopKeptByPeerQuery(){
		IPhysicalTopology physTopo = new InternalPhysicalTopoMonitor();
		IApplicationDescriptor ad1 = newApplicationDescriptor(1);
		IApplicationDescriptor ad2 = newApplicationDescriptor(2);
		DirectedTopology appTopo = new DirectedTopology();
		// Given two destinations, addEdge records 1 as its own child and parent as well as the
		// parent of 2.
		appTopo.addEdge(ad1, ad1, ad2);

		Collection<IApplicationDescriptor> peers = appTopo.getApplicationPeers(ad1, TopologyRelationship.Child, physTopo);
		// The Child query copies 1's child set {1, 2} and drops 1 from the copy, leaving only 2.
		Assert.assertTrue(peers.size() == 1 && peers.contains(ad2));

		Collection<TopologyRelationship> rel = appTopo.getRelationships(ad1, ad1, physTopo);
		// Only the copy lost 1, so the maps still hold the self-loop, and asking 1 about itself
		// reports both Child and Parent.
		Assert.assertTrue(rel.contains(TopologyRelationship.Child) && rel.contains(TopologyRelationship.Parent));
	}

	@Test
	public void testAcyclicTopoRelationships(){
		IPhysicalTopology physTopo = new InternalPhysicalTopoMonitor();
		
		IApplicationDescriptor ad1 = newApplicationDescriptor(1);
		IApplicationDescriptor ad2 = newApplicationDescriptor(2);
		IApplicationDescriptor ad3 = newApplicationDescriptor(3);
		IApplicationDescriptor ad4 = newApplicationDescriptor(4);
		
		DirectedTopology appTopo = getTreeGraph(ad1, ad2, ad3, ad4);
		
		Assert.assertTrue(appTopo.contains(ad1) && appTopo.contains(ad2) && 
							appTopo.contains(ad3) && appTopo.contains(ad4));
		Assert.assertTrue(appTopo.nodeCount() == 4);
		
		// 1 is in 2's parent set but not in its child set, so the result is Reachable, Parent and
		// Neighbor, with no Child.
		Collection<TopologyRelationship> rel = appTopo.getRelationships(ad1,ad2, physTopo);
		Assert.assertTrue(rel != null);
		Assert.assertTrue(rel.size() == 3);
		Assert.assertTrue(rel.contains(TopologyRelationship.Reachable));
		Assert.assertTrue(rel.contains(TopologyRelationship.Neighbor));
		Assert.assertTrue(rel.contains(TopologyRelationship.Parent));
		
		// Reversed, 2 is in 1's child set, so Child and Neighbor are added; 1 has no parents, so
		// no Parent is added.
		rel = appTopo.getRelationships(ad2, ad1, physTopo);
		Assert.assertTrue(rel != null);
		Assert.assertTrue(rel.size() == 3);
		Assert.assertTrue(rel.contains(TopologyRelationship.Reachable));
		Assert.assertTrue(rel.contains(TopologyRelationship.Neighbor));
		Assert.assertTrue(rel.contains(TopologyRelationship.Child));
		
		// 4's only parent is 2 and it has no children, so only Reachable is added, which
		// getRelationships grants to any two nodes that both appear in the topology.
		rel = appTopo.getRelationships(ad1, ad4, physTopo);
		Assert.assertTrue(rel != null);				// ad1 can always reach ad4
		Assert.assertTrue(rel.size() == 1);
		Assert.assertTrue(rel.contains(TopologyRelationship.Reachable));
		
		Collection<IApplicationDescriptor> peers = appTopo.getApplicationPeers(ad1, 
				TopologyRelationship.Reachable, physTopo);
		Assert.assertTrue(peers != null);
		// Reachable returns every node in the topology except the queried one: four nodes less
		// node 1 gives 3.
		Assert.assertTrue(peers.size() == 3);
		Assert.assertTrue(peers.contains(ad2) && peers.contains(ad3) && peers.contains(ad4));
		
		// 2's children are 3 and 4, read from the sources map under key 2.
		peers = appTopo.getApplicationPeers(ad2, TopologyRelationship.Child, physTopo);
		Assert.assertTrue(peers != null);
		Assert.assertTrue(peers.size() == 2);
		Assert.assertTrue(peers.contains(ad3) && peers.contains(ad4));
		
		// 2's parents come from the destinations map, where addEdge(ad1, ad2) put 1.
		peers = appTopo.getApplicationPeers(ad2, TopologyRelationship.Parent, physTopo);
		Assert.assertTrue(peers != null);
		Assert.assertTrue(peers.size() == 1);
		Assert.assertTrue(peers.contains(ad1));
	}
	
	@Test
	public void testCyclicTopoRelationships(){
		IPhysicalTopology physTopo = new InternalPhysicalTopoMonitor();
		
		IApplicationDescriptor ad1 = newApplicationDescriptor(1);
		IApplicationDescriptor ad2 = newApplicationDescriptor(2);
		IApplicationDescriptor ad3 = newApplicationDescriptor(3);
		IApplicationDescriptor ad4 = newApplicationDescriptor(4);
		
		DirectedTopology appTopo = getCyclicGraph(ad1, ad2, ad3, ad4);
		
		Assert.assertTrue(appTopo.nodeCount() == 4);
		
		// 3 is a child of 2 and, through the edge 3 to 2, also its parent, so both Child and
		// Parent appear.
		Collection<TopologyRelationship> rel = appTopo.getRelationships(ad2, ad3, physTopo);
		Assert.assertTrue(rel != null);
		// Neighbor is added only once even though both branches match, which keeps the size at 4.
		Assert.assertTrue(rel.size() == 4);
		Assert.assertTrue(rel.contains(TopologyRelationship.Reachable));
		Assert.assertTrue(rel.contains(TopologyRelationship.Neighbor));
		Assert.assertTrue(rel.contains(TopologyRelationship.Child));
		Assert.assertTrue(rel.contains(TopologyRelationship.Parent)); // because of cycle
		
		// The back edge 4 to 1 makes 1 a child of 4; 4's parents are 2 and 3, not 1, so there is
		// no Parent.
		rel = appTopo.getRelationships(ad1, ad4, physTopo);
		Assert.assertTrue(rel != null);
		Assert.assertTrue(rel.size() == 3);
		Assert.assertTrue(rel.contains(TopologyRelationship.Reachable));
		Assert.assertTrue(rel.contains(TopologyRelationship.Neighbor));
		Assert.assertTrue(rel.contains(TopologyRelationship.Child));
		
		// 4's parent set holds 2 from the tree edge and 3 from the cross edge.
		Collection<IApplicationDescriptor> peers = appTopo.getApplicationPeers(ad4, 
				TopologyRelationship.Parent, physTopo);
		Assert.assertTrue(peers != null);
		Assert.assertTrue(peers.size() == 2);
		Assert.assertTrue(peers.contains(ad2) && peers.contains(ad3));
	
		
	}
	
	@Test
	public void testAcyclicPaths(){
		
		IApplicationDescriptor ad1 = newApplicationDescriptor(1);
		IApplicationDescriptor ad2 = newApplicationDescriptor(2);
		IApplicationDescriptor ad3 = newApplicationDescriptor(3);
		IApplicationDescriptor ad4 = newApplicationDescriptor(4);
		
		DirectedTopology appTopo = getTreeGraph(ad1, ad2, ad3, ad4);
		
		// Trace: 1's only child is 2, and 2 reaches 4 directly; 2's other child, 3, has no
		// outgoing edges, so [1, 2, 4] is the single path.
		List<List<IApplicationDescriptor>> paths = appTopo.getPaths(ad1, ad4);
		Assert.assertTrue(paths != null);
		Assert.assertTrue(paths.size() == 1);
		List<IApplicationDescriptor> path = paths.get(0);
		Assert.assertTrue(path != null);
		Assert.assertTrue(verifyPath(path, ad1,ad2,ad4));
		
		// 4 has no outgoing edges, so the search ends at once with no paths.
		paths = appTopo.getPaths(ad4, ad1);
		Assert.assertTrue(paths != null);
		Assert.assertTrue(paths.size() == 0);

	}
	
	@Test
	public void testSimpleCyclicPaths(){
		IApplicationDescriptor ad1 = newApplicationDescriptor(1);
		IApplicationDescriptor ad2 = newApplicationDescriptor(2);
		IApplicationDescriptor ad3 = newApplicationDescriptor(3);
		IApplicationDescriptor ad4 = newApplicationDescriptor(4);
		
		DirectedTopology appTopo = getSimpleCyclicGraph(ad1, ad2, ad3, ad4);
		
		// The search visits 1, 2 and 3 and finds the edge 3 to 4. The step back from 3 to 2 is
		// dropped because 2 is still in the visiting list, so only [1, 2, 3, 4] remains.
		List<List<IApplicationDescriptor>> paths = appTopo.getPaths(ad1, ad4);
		Assert.assertTrue(paths != null);
		Assert.assertTrue(paths.size() == 1);
		List<IApplicationDescriptor> path = paths.get(0);
		Assert.assertTrue(verifyPath(path, ad1,ad2,ad3,ad4));

	}
	
	@Test
	public void testCyclicPaths(){
		IApplicationDescriptor ad1 = newApplicationDescriptor(1);
		IApplicationDescriptor ad2 = newApplicationDescriptor(2);
		IApplicationDescriptor ad3 = newApplicationDescriptor(3);
		IApplicationDescriptor ad4 = newApplicationDescriptor(4);
		
		DirectedTopology appTopo = getCyclicGraph(ad1, ad2, ad3, ad4);
		
		// From 2, the direct edge to 4 gives [1, 2, 4] first. Going through 3, the edge 3 to 4
		// gives [1, 2, 3, 4], while the edge from 3 back to 2 is cut as a cycle.
		List<List<IApplicationDescriptor>> paths = appTopo.getPaths(ad1, ad4);
		Assert.assertTrue(paths != null);
		Assert.assertTrue(paths.size() == 2);
		
		List<IApplicationDescriptor> path = paths.get(0);
		
		Assert.assertTrue(verifyPath(path, ad1,ad2,ad4) || verifyPath(path,ad1,ad2,ad3,ad4));
		path = paths.get(1);
		Assert.assertTrue(verifyPath(path, ad1,ad2,ad4) || verifyPath(path,ad1,ad2,ad3,ad4));
		
		// 3 to 2 is a direct path, and 3 to 4 to 1 to 2 follows the back edges; the search skips 2
		// as a next hop from 3 because the direct path already covers it.
		paths = appTopo.getPaths(ad3, ad2);
		Assert.assertTrue(paths != null);
		Assert.assertTrue(paths.size() == 2);
		
		path = paths.get(0);
		Assert.assertTrue(verifyPath(path, ad3,ad2) || verifyPath(path, ad3, ad4, ad1, ad2));
		// The two paths must differ, so a duplicated path would fail here.
		Assert.assertTrue(!path.equals(paths.get(1)));
		
		path = paths.get(1);
		Assert.assertTrue(verifyPath(path, ad3,ad2) || verifyPath(path, ad3, ad4, ad1, ad2));

	}
	
	/**
	 * Returns true only when the path has exactly the given nodes in the given order, compared
	 * with equals.
	 */
	private boolean verifyPath(List<IApplicationDescriptor> path,
			IApplicationDescriptor...apps) {
		if (path.size() != apps.length)
			return false;
		for(int i=0;i<apps.length;i++){
			IApplicationDescriptor pathElement = path.get(i);
			if (!pathElement.equals(apps[i]))
				return false;
		}
		return true;
	}
	
}
