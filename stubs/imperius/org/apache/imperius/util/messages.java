// Stand-in for Apache Imperius (org.apache.imperius.util.messages): the logging resource bundle that
// loggers name; it holds no messages of its own, so log text is written as given.
package org.apache.imperius.util;

import java.util.ListResourceBundle;

public class messages extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[0][];
	}
}
