/*
 * Tests attribute values. A list of mixed attribute kinds is written to XML and must read back
 * equal. Text that fails to parse must leave the old value in place. A version range must survive
 * Java serialization, and equality and subset checks depend on class, name and value together.
 */
package com.ibm.arena.common.attrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import org.junit.Test;

/** Attributes written as XML by AttributeWriter and read back by AttributeReader. */
public class AttributesTest {

	@Test
	public void attributeListsSurviveTheXmlRoundTrip() throws Exception {
		AttributeList list = new AttributeList();
		// Name and value hold XML-special characters and both quote kinds, so the round trip only
		// passes if the writer escapes them and the reader restores them.
		list.add(new StringAttribute("owner <&>", "a \"quoted\" 'value' & <tag>"));
		list.add(new IntAttribute("count", -42));
		list.add(new FloatAttribute("ratio", 0.125));
		list.add(new BooleanAttribute("active", true));
		StringListAttribute names = new StringListAttribute("names");
		// The elements include a comma, a backslash and an empty string, which a separated text
		// form must escape or could drop; the later check compares the list element by element.
		names.getValues().addAll(Arrays.asList("plain", "with, comma", "back\\slash", ""));
		list.add(names);

		// The reader returns an array, and one written list must give exactly one entry.
		AttributeList[] read = AttributeReader.read(AttributeWriter.write(list));

		assertEquals(1, read.length);
		assertEquals(list, read[0]);
		assertEquals(Arrays.asList("plain", "with, comma", "back\\slash", ""),
				((StringListAttribute) read[0].getAttribute("names")).getValues());
		assertEquals(-42, ((IntAttribute) read[0].getAttribute("count")).getValue());
	}

	@Test
	public void textThatDoesNotParseLeavesTheValueUnchanged() {
		IntAttribute i = new IntAttribute("n", 7);
		assertFalse(i.setFromParsableValue("seven"));
		assertFalse(i.setFromParsableValue(null));
		assertEquals(7, i.getValue());
		// Surrounding spaces are accepted: " 8 " is expected to parse as 8.
		assertTrue(i.setFromParsableValue(" 8 "));
		assertEquals(8, i.getValue());

		FloatAttribute f = new FloatAttribute("x", 1.5);
		// A decimal comma is refused, so the value stays 1.5; the delta of 0 demands exact
		// equality.
		assertFalse(f.setFromParsableValue("1,5"));
		assertEquals(1.5, f.getValue(), 0);

		StringListAttribute l = new StringListAttribute("l");
		// An empty string is valid list text and yields no elements, not one empty element.
		assertTrue(l.setFromParsableValue(""));
		assertTrue(l.getValues().isEmpty());
		// The backslash escapes the second comma, so "a, b\,c" gives two items, with the space
		// after the first comma dropped.
		assertTrue(l.setFromParsableValue("a, b\\,c"));
		assertEquals(Arrays.asList("a", "b,c"), l.getValues());
	}

	@Test
	public void versionRangeThatDoesNotParseLeavesTheBoundsUnchanged() {
		VersionRangeAttribute r = new VersionRangeAttribute("v", new VersionString("1.0"), new VersionString("2.0"));
		// The upper bound 2.x is not a version, so the whole text is refused and neither bound
		// changes; an omitted upper bound is accepted and leaves the range open.
		assertFalse(r.setFromParsableValue("(1.5...2.x)"));
		assertEquals("(1.0...2.0)", r.getParsableValue());
		assertTrue(r.setFromParsableValue("(1.5...)"));
		assertEquals("(1.5...)", r.getParsableValue());
	}

	@Test
	public void versionRangeSurvivesSerialization() throws Exception {
		VersionRangeAttribute r = new VersionRangeAttribute("v", new VersionString("1.2"), new VersionString("2.10"));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(r);
		out.close();
		Object back = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(r, back);
		// 2.9 lies inside 1.2 to 2.10 only if version parts compare as numbers (9 < 10); a plain
		// string comparison would put 2.9 after 2.10.
		assertTrue(((VersionRangeAttribute) back).isInRange("2.9"));
	}

	@Test
	public void equalityNeedsSameClassNameAndValue() {
		assertEquals(new StringAttribute("a", "1"), new StringAttribute("a", "1"));
		assertEquals(new StringAttribute("a", "1").hashCode(), new StringAttribute("a", "1").hashCode());
		assertNotEquals(new StringAttribute("a", "1"), new StringAttribute("b", "1"));
		assertNotEquals(new StringAttribute("a", "1"), new StringAttribute("a", "2"));
		assertNotEquals(new StringAttribute("a", "1"), new IntAttribute("a", 1));

		AttributeList have = new AttributeList();
		have.add(new StringAttribute("a", "1"));
		have.add(new IntAttribute("b", 2));
		AttributeList want = new AttributeList();
		want.add(new IntAttribute("b", 2));
		// Every attribute of want must be in have. Adding IntAttribute a=1 breaks this because
		// have's a is a StringAttribute "1", and class counts for equality.
		assertTrue(want.isSubsetOf(have));
		want.add(new IntAttribute("a", 1));
		assertFalse(want.isSubsetOf(have));
	}
}
