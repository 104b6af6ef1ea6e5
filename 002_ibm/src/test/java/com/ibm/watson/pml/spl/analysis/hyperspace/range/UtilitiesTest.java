/*
 * Checks that building a RangeCollection from a RangeSet leaves that set equal to a fresh RangeSet
 * of the same value, and that the collection is not the universal range.
 */
package com.ibm.watson.pml.spl.analysis.hyperspace.range;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class UtilitiesTest
{
	@Test
	public void mergingACollectionLeavesItsMembersAlone()
	{
		RangeSet a = new RangeSet("a");
		RangeCollection both = new RangeCollection(a, new RangeSet("b"));
		assertFalse(new UniversalRange().equals(both));
		assertEquals(new RangeSet("a"), a);
	}
}
