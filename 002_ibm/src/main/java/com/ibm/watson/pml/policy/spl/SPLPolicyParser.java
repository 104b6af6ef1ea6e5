/*
 * Adapts SPLJavaParser to the IPolicyParser interface: each instance holds its own SPLJavaParser,
 * and parse returns the Imperius policy object, turning any SPLException into a PMLException that
 * keeps the parser's message and the original cause.
 */
package com.ibm.watson.pml.policy.spl;

import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.policy.AbstractPolicyParser;
import com.ibm.watson.pml.policy.IPolicyParser;

import org.apache.imperius.spl.parser.exceptions.SPLException;

class SPLPolicyParser extends AbstractPolicyParser implements IPolicyParser
{

	SPLJavaParser parser;
	
	public SPLPolicyParser() 
	{
		parser = new SPLJavaParser();
	}

	/* 
	 * (non-Javadoc)
	 * @see com.ibm.watson.pml.policy.IPolicyParser#parse(java.lang.String)
	 */
	@Override
	public Object parse(String policyString) throws PMLException
	{
		try
		{
			return parser.parse(policyString);
		} 
		catch (SPLException e)
		{
			throw new PMLException("Parser errors encountered\n" + e.getLocalizedMessage(),e);
		}
	}
	
}
