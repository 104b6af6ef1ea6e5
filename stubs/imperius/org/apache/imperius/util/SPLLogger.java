// Stand-in for Apache Imperius (org.apache.imperius.util.SPLLogger): the library's logger.
package org.apache.imperius.util;

import java.util.logging.Logger;

public class SPLLogger
{
	private static final SPLLogger instance = new SPLLogger();

	private final Logger logger = Logger.getLogger("org.apache.imperius.spl");

	public static SPLLogger getSPLLogger()
	{
		return instance;
	}

	public Logger getLogger()
	{
		return logger;
	}
}
