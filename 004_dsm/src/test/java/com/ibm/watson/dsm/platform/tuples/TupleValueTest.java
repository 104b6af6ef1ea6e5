package com.ibm.watson.dsm.platform.tuples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.ibm.watson.dsm.DSMException;

import org.junit.Test;

/**
 * Rules of tuple entries and column descriptors.
 */
public class TupleValueTest {

	@Test(expected = DSMException.class)
	public void testUnsupportedValueRejected() throws DSMException {
		new Tuple("a", new Object());
	}

	@Test
	public void testSetValueParsesByType() throws DSMException {
		TupleEntry e = new TupleEntry(Integer.valueOf(1));
		e.setValue("42");
		assertEquals(Integer.valueOf(42), e.getValue());
		assertEquals(TupleEntryType.Integer, e.getType());
		assertNotEquals(new TupleEntry(Integer.valueOf(1)), new TupleEntry(Long.valueOf(1)));
	}

	@Test
	public void testColumnEquality() {
		ColumnDescriptor c = new ColumnDescriptor("name", TupleEntryType.String, 0);
		// SQL returns names in its own case
		assertEquals(c, new ColumnDescriptor("NAME", TupleEntryType.String, 0));
		assertEquals(c.hashCode(), new ColumnDescriptor("NAME", TupleEntryType.String, 0).hashCode());
		assertNotEquals(c, new ColumnDescriptor("name", TupleEntryType.Character, 0));
		// no dimension recorded (a value read from text) matches a declared char[8]
		assertEquals(c, new ColumnDescriptor("name", TupleEntryType.String, 8));
		assertNotEquals(new ColumnDescriptor("name", TupleEntryType.String, 4),
				new ColumnDescriptor("name", TupleEntryType.String, 8));
	}
}
