package com.ibm.arena.common.xml;

/**
 * Helpers for writing XML text.
 */
public class XMLUtility
{

	/**
	 * Replaces the characters that may not appear as such in XML text or attribute values (&amp;,
	 * &lt;, &gt;, double and single quote) by their entity references. Null stays null.
	 */
	public static String encodeForXML(String s)
	{
		if (s == null)
			return null;
		StringBuilder b = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
			case '&': b.append("&amp;"); break;
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '"': b.append("&quot;"); break;
			case '\'': b.append("&apos;"); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}

}
