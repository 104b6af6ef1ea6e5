/*
 * Tests that TreeTopology builds a small tree and refuses edges that would give a node a second
 * parent or close a cycle. Each test builds its own fresh tree through getTreeGraph, which fails
 * the test if any setup edge is rejected.
 */
package com.ibm.watson.dsm.platform.topology.application;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.ApplicationDescriptor;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;

import org.junit.Assert;
import org.junit.Test;

public class TreeTopologyTest {
	
	public final static String NameSpace = "TreeTopologyTest";
	
	/**
	 * All descriptors share one namespace and differ only by the number turned into their name.
	 */
	private IApplicationDescriptor newApplicationDescriptor(int i) {
		return new ApplicationDescriptor(NameSpace, String.valueOf(i));
	}
	
	private TreeTopology getTreeGraph(IApplicationDescriptor ad1, IApplicationDescriptor ad2, IApplicationDescriptor ad3, IApplicationDescriptor ad4) {
		TreeTopology appTopo = new TreeTopology();
		try {
			/*
			 *     1
			 *     |
			 *     v
			 *     2
			 *    / \
			 *   v   v
			 *   3   4
			 */
			appTopo.addChildren(ad1,  ad2);  // 1 --> 2
			appTopo.addChildren(ad2,  ad3);  // 2 --> 3
			appTopo.addChildren(ad2, ad4);  // 2 --> 4
		} catch (DSMException e) {
			Assert.fail("Could not create tree");
		}
		return appTopo;
	}

    @Test
    public void testCycleCreation() {
		IApplicationDescriptor ad1 = newApplicationDescriptor(1);
		IApplicationDescriptor ad2 = newApplicationDescriptor(2);
		IApplicationDescriptor ad3 = newApplicationDescriptor(3);
		IApplicationDescriptor ad4 = newApplicationDescriptor(4);
		
		TreeTopology appTopo = getTreeGraph(ad1, ad2, ad3, ad4);

		try {
			// 4→2 is refused by the single-parent check before the cycle check runs: 2's sole
			// parent is 1, not 4.
			appTopo.addChildren(ad4, ad2);
			Assert.fail("Was allowed to create a cycle");
		} catch (DSMException e) {
			// This is expected.
		}
		
		try {
			// 3→4 is refused because 4 already has parent 2.
			appTopo.addChildren(ad3, ad4);
			Assert.fail("Was allowed to create a cycle");
		} catch (DSMException e) {
			// This is expected.
		}

		try {
			// 1→4 would form no loop, but it is still refused by the single-parent check, since
			// 4's parent is 2 and not 1.
			appTopo.addChildren(ad1, ad4);
			Assert.fail("Was allowed to create a cycle");
		} catch (DSMException e) {
			// This is expected.
		}

	}

    @Test
    public void testAddChildren() {
		IApplicationDescriptor ad1 = newApplicationDescriptor(1);
		IApplicationDescriptor ad2 = newApplicationDescriptor(2);
		IApplicationDescriptor ad3 = newApplicationDescriptor(3);
		IApplicationDescriptor ad4 = newApplicationDescriptor(4);
		
		TreeTopology appTopo = getTreeGraph(ad1, ad2, ad3, ad4);

		try {
			// 5 is new to the graph, so both checks are skipped and 2 simply gains a third child.
			appTopo.addChildren(ad2, newApplicationDescriptor(5));
		} catch (DSMException e) {
			Assert.fail("Could not create child node");
		}
	}
}
