/*
 * Turns CIM-SPL policy text into an Imperius internal policy object. The static block registers
 * the Java actuator and data collector with the Imperius factories when the class is initialized,
 * before any parser is built, and the constructor fetches the Imperius parser from its getInstance
 * method.
 */
package com.ibm.watson.pml.policy.spl;

import org.apache.imperius.javaspl.JavaActuatorImpl;
import org.apache.imperius.javaspl.JavaDataCollectorImpl;
import org.apache.imperius.spl.datastore.impl.PolicyParser;
import org.apache.imperius.spl.datastore.impl.PolicyParserImpl;
import org.apache.imperius.spl.parser.exceptions.SPLException;
import org.apache.imperius.spl.parser.util.ActuatorFactory;
import org.apache.imperius.spl.parser.util.DataCollectorFactory;

public class SPLJavaParser
{

	static
	{
		ActuatorFactory.registerActuator(new JavaActuatorImpl());
		DataCollectorFactory.registerDataCollector(new JavaDataCollectorImpl());
	}
	protected PolicyParser imperiusParser = null;

	public SPLJavaParser()
	{
		imperiusParser = PolicyParserImpl.getInstance();
	}
	public org.apache.imperius.spl.parser.statements.impl.SPLPolicy parse(String policy) throws SPLException
	{		
		return imperiusParser.createInternalPolicyObject("dummy",policy);
	}
}
