// Stand-in for Apache Imperius (org.apache.imperius.spl.core.Actuator): carries out the method calls
// of policy decisions on the instances.
package org.apache.imperius.spl.core;

import java.util.List;

import org.apache.imperius.spl.parser.exceptions.SPLException;

public interface Actuator
{
	/** Calls methodName on instance with the given list of Argument; returns its result. */
	Object invokeMethod(String className, String qualifier, Object instance, String methodName,
			List arguments) throws SPLException;
}
