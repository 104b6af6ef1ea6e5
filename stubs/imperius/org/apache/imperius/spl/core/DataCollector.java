// Stand-in for Apache Imperius (org.apache.imperius.spl.core.DataCollector): reads the properties
// (sensors) of the instances a policy is evaluated on.
package org.apache.imperius.spl.core;

import org.apache.imperius.spl.parser.exceptions.SPLException;

public interface DataCollector
{
	/** The value of property propertyName of instance (of class className, alias qualifier). */
	Object getPropertyValue(String className, String qualifier, Object instance, String propertyName)
			throws SPLException;
}
