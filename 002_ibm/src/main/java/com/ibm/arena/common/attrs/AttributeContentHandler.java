/*
 * Turns SAX events from an attribute document into AttributeList objects. An attributelist start
 * tag opens a fresh list, and each attribute element inside it is built by
 * AttributeWriter.fromXMLElementAttributes and appended. The matching end tag moves the list into
 * the result collection, which getAttributes reads once parsing is done. Unknown elements and
 * attributes that cannot be built are reported on standard error, and parsing goes on. Character
 * data is copied into the writer the caller supplies.
 */
package com.ibm.arena.common.attrs;

import java.io.CharArrayWriter;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class AttributeContentHandler extends DefaultHandler
{
	/**
	 * Caller-owned writer that receives all character data, including whitespace between elements.
	 */
	private CharArrayWriter charBuffer;
	/**
	 * The list being filled between an attributelist start tag and its end tag; it is null outside
	 * one.
	 */
	private AttributeList currentAttributeList = null;
	/**
	 * Completed lists, kept in the order their end tags were seen.
	 */
	private ArrayList parsedAttributeLists = new ArrayList();
	private String rootElement = null;

	private static final String ROOT_ELEMENT = "arena";

	AttributeContentHandler(SAXParser prsr, CharArrayWriter buf, String rootElement)
	{
		// A null root name falls back to "arena", the same name AttributeReader passes.
		if (rootElement == null)
			rootElement = ROOT_ELEMENT;

		this.rootElement = rootElement;
		charBuffer = buf;
	}

	public void init(ContentHandler hndlr, String endElt)
	{
	}

	public AttributeList[] getAttributes()
	{
		// With no completed lists the result is an empty array, not null.
		AttributeList[] pal = new AttributeList[parsedAttributeLists.size()];

		return (AttributeList[]) parsedAttributeLists.toArray(pal);

	}

	/**
	 * @see org.xml.sax.ContentHandler#startElement(java.lang.String,
	 *      java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	public void startElement(String namespaceURI, String localName, String qName, Attributes attrs)
		throws SAXException
	{

		// Names are matched on localName, which the namespace-aware parser in AttributeReader
		// fills in. A second attributelist start before the end tag replaces the open list.
		if (localName.equals("attributelist"))
		{
			currentAttributeList = new AttributeList();
		}
		else if (localName.equals("attribute"))
		{
			Attribute a = AttributeWriter.fromXMLElementAttributes(attrs);
			if (a != null)
			{
				// An attribute element outside any attributelist is dropped without a message.
				if (currentAttributeList != null)
					currentAttributeList.add(a);
			}
			else
			{
				String msg = new StringBuilder().append("Could not create Attribute from ").append(attrs.toString())
					.toString();
				System.err.println(msg);
			}

		}
		else if (localName.equals(rootElement))
		{
			// expected root element, nothing to do
		}
		else
		{
			String msg = new StringBuilder().append("Unexpected start-element \"").append(localName).append("\" when parsing Attributes")
				.toString();
			System.err.println(msg);
		}
	}

	/**
	 * @see org.xml.sax.ContentHandler#endElement(java.lang.String,
	 *      java.lang.String, java.lang.String)
	 */
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException
	{

		if (localName.equals("attributelist"))
		{
			// The null check covers an end tag with no matching start tag, so nothing is added for
			// it.
			if (currentAttributeList != null)
			{
				parsedAttributeLists.add(currentAttributeList);
				currentAttributeList = null;
			}
		}
		else if (localName.equals("attribute"))
		{
			// expected element, nothing to do

		}
		else if (localName.equals(rootElement))
		{
			// expected root element, nothing to do
		}
		else
		{
			String msg = new StringBuilder().append("Unexpected end-element \"").append(localName).append("\" when parsing Attributes")
				.toString();
			System.err.println(msg);

		}
	}

	/**
	 * @see org.xml.sax.ContentHandler#characters(char[], int, int)
	 */
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		charBuffer.write(ch, start, length);
	}

}
