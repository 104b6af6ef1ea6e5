/*
 * Serializes AttributeList objects to a UTF-8 XML document and rebuilds single attributes from
 * parsed element attributes. The output has an "arena" root holding one attributelist element per
 * list. Each attribute is written as an empty element with a name, its runtime class name and its
 * parsable value. The string and file overloads delegate to write(OutputStream, ...), which
 * reports stream errors as IllegalStateException. On the reading side, fromXMLElementAttributes
 * loads the named class reflectively and restores the attribute through setName and
 * setFromParsableValue.
 */
package com.ibm.arena.common.attrs;

import com.ibm.arena.common.xml.XMLUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import org.xml.sax.Attributes;

public class AttributeWriter
{

	public static final String ROOT_ELEMENT = "arena";

	private static void write(PrintStream ps, AttributeList alist)
	{
		ps.println("<attributelist>");

		Iterator iter = alist.iterator();
		while (iter.hasNext())
		{
			Attribute a = (Attribute) iter.next();
			StringBuffer bf = new StringBuffer();
			bf.append(toXMLElementString("attribute", a));
			ps.println(bf.toString());
		}

		ps.println("</attributelist>");

	}

	public static void write(OutputStream os, AttributeList... alist)
	{
		PrintStream ps;
		try
		{
			// Every Java platform must support UTF-8, so this catch branch is not reached in
			// practice.
			ps = new PrintStream(os, false, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
		String line = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<arena>\n";
		// println adds a second newline, which leaves a blank line after the arena tag.
		ps.println(line);

		for (int i = 0; i < alist.length; i++)
			write(ps, alist[i]);

		ps.println("</arena>");
		ps.flush();
		// PrintStream swallows IOExceptions, so checkError after flush is the only way to learn
		// that a write failed.
		if (ps.checkError())
			throw new IllegalStateException("could not write attribute lists to the stream");

	}

	public static String write(AttributeList... alist)
	{
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		write(s, alist);

		try
		{
			// Decoding with the same charset the bytes were written in gives back the exact text.
			return s.toString("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public static void write(File f, AttributeList... alist) throws IOException
	{
		// The stream is closed in finally even when writing fails.
		FileOutputStream fos = new FileOutputStream(f);
		try
		{
			AttributeWriter.write(fos, alist);
		}
		catch (IllegalStateException e)
		{
			// a write error is reported as the IOException this method declares
			throw new IOException(e.getMessage(), e);
		}
		finally
		{
			fos.close();
		}
	}

	private static String toXMLElementString(String elementName, Attribute attr)
	{
		// A BooleanAttribute named x gives <attribute name="x"
		// class="com.ibm.arena.common.attrs.BooleanAttribute" value="true" />. With a null
		// elementName only the name, class and value part is produced, with no brackets.
		StringBuffer buf = new StringBuffer(64);
		
		if (elementName != null)
		{
			buf.append("<");
			buf.append(elementName);
		}
		
		// for now we first write the name, then the class
		
		// name
		buf.append(" name=\"");
		buf.append( XMLUtility.encodeForXML(attr.getName()) );
		buf.append("\"");
		
		// class
		buf.append(" class=\"");
		// The class name is written without passing through encodeForXML, unlike the name and
		// value.
		buf.append(attr.getClass().getName());
		buf.append("\"");

		// value
		buf.append(" value=\"");
		buf.append( XMLUtility.encodeForXML(attr.getParsableValue()) );
		buf.append("\"");
		
		if (elementName != null)
			buf.append(" />");
		
		return buf.toString();

	}
	
	static Attribute fromXMLElementAttributes(Attributes attr)
	{
		String name = attr.getValue("name");
		String clazz = attr.getValue("class");
		String value = attr.getValue("value");
		
		// All three XML attributes must be present; if any one is missing the result is null,
		// which the content handler reports.
		if (name != null && clazz != null && value != null)
			return newAttribute(name, clazz, value);
		else
			return null;
		
	}

	private static Attribute newAttribute(String name, String clazz, String value)
	{

		Attribute attribute = null;
		try
		{
			// Class.forName resolves the name with this class's loader.
			Class attrClass = Class.forName(clazz);
			// only instantiate Attribute types named in the input
			if (!Attribute.class.isAssignableFrom(attrClass))
				return null;
			// newInstance needs an accessible no-argument constructor; a class without one ends as
			// null through the catches below.
			attribute = (Attribute) attrClass.newInstance();

		}
		catch (ClassNotFoundException e)
		{
			return null;
		}
		catch (InstantiationException e)
		{
			return null;
		}
		catch (IllegalAccessException e)
		{
			return null;
		}

		attribute.setName(name);
		// The result of the parse is not checked, so an unparsable value still yields an attribute
		// that holds whatever value its no-argument constructor set.
		attribute.setFromParsableValue(value);

		return attribute;

	}

}
