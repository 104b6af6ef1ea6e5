/*
 * Parses attribute documents into AttributeList arrays. Every overload wraps its input in an
 * InputSource and ends in read(InputSource). That method builds a namespace-aware SAX parser,
 * passes its events to an AttributeContentHandler that expects an "arena" root, and returns the
 * lists it collected. Parser and I/O failures propagate as the declared exceptions.
 */
package com.ibm.arena.common.attrs;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AttributeReader
{
	
	public static AttributeList[] read(File f) throws SAXException, IOException, ParserConfigurationException
	{
		// The stream is closed in finally even when parsing throws.
		FileInputStream fis = new FileInputStream(f);
		try
		{
			InputSource is = new InputSource(fis);
			return read(is);
		}
		finally
		{
			fis.close();
		}
	}

	public static AttributeList[] read(InputSource is) throws ParserConfigurationException, SAXException, IOException
	{
		SAXParserFactory f = SAXParserFactory.newInstance();
		f.setNamespaceAware(true);
		// do not resolve external entities or external DTDs
		f.setFeature("http://xml.org/sax/features/external-general-entities", false);
		f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// A parser that does not recognize one of these features makes setFeature throw, so read
		// fails before any parsing.
		f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		SAXParser parser = f.newSAXParser();
		// Matches the root element that AttributeWriter emits.
		final String rootElt = new String("arena");
		AttributeContentHandler h = new AttributeContentHandler(parser,new CharArrayWriter(),rootElt);

		// Parsing is synchronous, so the handler holds every list once parse returns.
		parser.parse(is, h);

		return h.getAttributes();
	}

	public static AttributeList[] read(String xml) throws ParserConfigurationException, SAXException, IOException
	{
		// The characters are passed to the parser as-is, so no byte encoding is involved.
		StringReader sr = new StringReader(xml);
		return read(sr);
	}

	/**
	 * The caller keeps ownership of the stream and must close it.
	 */
	public static AttributeList[] read(InputStream is) throws ParserConfigurationException, SAXException, IOException
	{
		return read(new InputSource(is));
	}

	public static AttributeList[] read(Reader reader) throws ParserConfigurationException, SAXException, IOException
	{
		return read(new InputSource(reader));
	}
	
	
}
