// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.util.DataCollectorFactory): holds the
// registered data collector.
package org.apache.imperius.spl.parser.util;

import org.apache.imperius.spl.core.DataCollector;

public class DataCollectorFactory
{
	private static DataCollector dataCollector;

	public static synchronized void registerDataCollector(DataCollector d)
	{
		dataCollector = d;
	}

	public static synchronized DataCollector getDataCollector()
	{
		return dataCollector;
	}
}
