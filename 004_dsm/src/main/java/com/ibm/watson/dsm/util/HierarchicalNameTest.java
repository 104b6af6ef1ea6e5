package com.ibm.watson.dsm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Checks that names compare by "/"-separated components, as ClassifiedPeerSelector relies on.
 */
public class HierarchicalNameTest {

	@Test
	public void testEquals() {
		assertEquals(new HierarchicalName("/US/p1"), new HierarchicalName("US/p1/"));
		assertEquals(new HierarchicalName("/US/p1").hashCode(), new HierarchicalName("US/p1/").hashCode());
		assertNotEquals(new HierarchicalName("/US/p1"), new HierarchicalName("/US/p2"));
		assertNotEquals(new HierarchicalName("/US"), new HierarchicalName("/US/p1"));
	}

	@Test
	public void testPrefixMatch() {
		HierarchicalName us1 = new HierarchicalName("/US/p1");
		assertTrue(us1.isPrefixMatch(new HierarchicalName("/US")));
		assertTrue(us1.isPrefixMatch(us1));
		assertTrue(us1.isPrefixMatch(new HierarchicalName("")));
		// whole components only, and a longer name is never a prefix of a shorter one
		assertFalse(new HierarchicalName("/USA/p1").isPrefixMatch(new HierarchicalName("/US")));
		assertFalse(new HierarchicalName("/US").isPrefixMatch(us1));
		assertFalse(us1.isPrefixMatch(new HierarchicalName("/UK")));
	}
}
