/*
 * Parses a policy string into a Groovy Script with a fresh shell on each call; the script is
 * returned without being run, and a syntax error propagates from GroovyShell.parse without being
 * wrapped.
 */
package com.ibm.watson.pml.policy.groovy;

import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.policy.AbstractPolicyParser;
import com.ibm.watson.pml.policy.IPolicyParser;

import groovy.lang.GroovyShell;
import groovy.lang.Script;

class GroovyPolicyParser extends AbstractPolicyParser implements IPolicyParser
{

	
	public GroovyPolicyParser() 
	{
	}

	/* 
	 * Parses the policy into a Groovy script.
	 * (non-Javadoc)
	 * @see com.ibm.watson.pml.policy.IPolicyParser#parse(java.lang.String)
	 */
	@Override
	public Object parse(String policyString) throws PMLException
	{
		GroovyShell shell = new GroovyShell();
		Script s = shell.parse(policyString);
		return s;
	}
	
}
