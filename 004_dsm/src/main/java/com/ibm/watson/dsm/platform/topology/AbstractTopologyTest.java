/*
 * Neighbor test shared by the concrete topology tests. It registers three applications of one
 * namespace on a single topology and checks that each app's neighbor set holds the others but not
 * the app itself. It then deregisters the first app and checks the sets again. Subclasses supply
 * the topology.
 */
package com.ibm.watson.dsm.platform.topology;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.ApplicationDescriptor;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Set;

import junit.framework.Assert;

import org.junit.Test;

public abstract class AbstractTopologyTest 
{
	/**
	 * Namespace shared by the three test applications.
	 */
	private static String AppName = "junit-reg-test";
	
	protected abstract IPhysicalTopology getPhysicalTopology() throws DSMException;
	
	@Test
	public void testNeighbors() throws DSMException, URISyntaxException 
	{
		IPhysicalTopology pt = getPhysicalTopology();
		
		pt.start();
		
		IApplicationDescriptor app1 = new ApplicationDescriptor(AppName, "1");
		IApplicationDescriptor app2 = new ApplicationDescriptor(AppName, "2");
		IApplicationDescriptor app3 = new ApplicationDescriptor(AppName, "3");
		
		// Only the first key is kept, since only app1 is deregistered.
		Object key1 = pt.register(app1, new URI("http://localhost/foo"));
		pt.register(app2, new URI("http://localhost/foo"));
		pt.register(app3, new URI("http://localhost/foo"));
		
		Set<IApplicationDescriptor> neighbors = pt.getNeighborPeers(app1);
		Set<IApplicationDescriptor> reachable = pt.getNeighborPeers(app1);
		Assert.assertTrue(neighbors != null);
		Assert.assertTrue(reachable != null);
		Assert.assertTrue(neighbors.size() == 2);
		Assert.assertTrue(!neighbors.contains(app1));
		Assert.assertTrue(neighbors.contains(app2));
		Assert.assertTrue(neighbors.contains(app3));
		Assert.assertTrue(reachable.equals(neighbors));
		
		pt.deregister(key1);
		
		// Even after its deregistration, app1 is still queried and must report two neighbors.
		neighbors = pt.getNeighborPeers(app1);
		reachable = pt.getNeighborPeers(app1);
		Assert.assertTrue(neighbors != null);
		Assert.assertTrue(reachable != null);
		Assert.assertTrue(neighbors.size() == 2);
		Assert.assertTrue(reachable.size() == 2);
		
		// app2 now sees only app3, so the removed app1 no longer appears in another app's set.
		neighbors = pt.getNeighborPeers(app2);
		reachable = pt.getNeighborPeers(app2);
		Assert.assertTrue(neighbors != null);
		Assert.assertTrue(reachable != null);
		Assert.assertTrue(neighbors.size() == 1);
		Assert.assertTrue(!neighbors.contains(app2));
		Assert.assertTrue(neighbors.contains(app3));
		Assert.assertTrue(reachable.equals(neighbors));
		
		pt.stop();
	}	
}
