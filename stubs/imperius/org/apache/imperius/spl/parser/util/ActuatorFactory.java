// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.util.ActuatorFactory): holds the
// registered actuator.
package org.apache.imperius.spl.parser.util;

import org.apache.imperius.spl.core.Actuator;

public class ActuatorFactory
{
	private static Actuator actuator;

	public static synchronized void registerActuator(Actuator a)
	{
		actuator = a;
	}

	public static synchronized Actuator getActuator()
	{
		return actuator;
	}
}
