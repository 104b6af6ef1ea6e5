/*
 * Represents a policy in CIM-SPL text evaluated with Apache Imperius. Required instances come from
 * a regex scan of Import Class declarations, and priority from a trailing number at the end of the
 * text, cached after the first read. evaluate compiles through a static cache keyed by policy text
 * and runs the compiled policy against the supplied instance map with the shared data collector
 * and actuator. It then wraps the results in SPLEvaluationResult.
 */
package com.ibm.watson.pml.policy.spl;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.arena.common.cache.SoftHashMap;
import com.ibm.watson.pml.pdp.IEvaluationResult;
import com.ibm.watson.pml.pdp.PolicyEvaluationException;
import com.ibm.watson.pml.policy.AbstractPolicy;
import com.ibm.watson.pml.policy.IInstanceDescriptor;
import com.ibm.watson.pml.policy.IPolicy;
import com.ibm.watson.pml.policy.InstanceDescriptor;
import com.ibm.watson.pml.policy.PolicyTypeEnum;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.imperius.javaspl.JavaActuatorImpl;
import org.apache.imperius.javaspl.JavaDataCollectorImpl;
import org.apache.imperius.spl.core.Actuator;
import org.apache.imperius.spl.core.DataCollector;
import org.apache.imperius.spl.parser.exceptions.SPLException;
import org.apache.imperius.spl.parser.statements.EvaluationResults;

public class SPLPolicy extends AbstractPolicy implements IPolicy
{
	public static final String PolicyFormatName = "CIM-SPL";
	
	private static final long serialVersionUID = 7251310037851343841L;
	
	/**
	 * Shared by all SPLPolicy objects; evaluate locks on it, so evaluations of different policies
	 * run one at a time.
	 */
	private static transient DataCollector dataCollector = new JavaDataCollectorImpl();

	private static transient Actuator actuator = new JavaActuatorImpl();

	/**
	 * Cache from policy text to compiled policy, read and written only while holding splParser's
	 * monitor.
	 */
	private static transient SoftHashMap compiledPolicyCache = new SoftHashMap();

	private static transient SPLJavaParser splParser = new SPLJavaParser();

	/**
	 * -1 marks the priority as not yet computed; getPriority fills it in, and being transient it
	 * is computed again after deserialization.
	 */
	protected transient int priority = -1;
	
	/**
	 * Matches e.g. Import Class java.io.File : f1,f2; where group 1 is the class name and group 2
	 * the comma separated aliases, with no spaces allowed inside the alias list.
	 */
	static final String importRegex = "Import[\\t ]+Class[\\t ]+([a-zA-Z0-9\\._]+)[\\t ]*:[\\t ]*([\\,a-zA-Z0-9_]+);";
	
	
	public SPLPolicy(IPolicy p, String policyString)
	{
		super(p, policyString);
	}
	
	
	/**
	 * Create a SPL policy.
	 * @param policyString The textual policy.
	 */
	public SPLPolicy(String name, PolicyTypeEnum type, String policyString, 
			String description, AttributeList attributes) {
		super(name, type, policyString, description, attributes);
	}
	
	static final Pattern importPattern = Pattern.compile(importRegex);
	
	/**
	 * Matches a positive integer between a colon and a semicolon at the very end of the text,
	 * allowing trailing whitespace; e.g. text ending ": 5;" and a newline yields 5, while 0 or a
	 * leading zero does not match.
	 */
	static final String priorityRegex = ":[\\t ]*([1-9][0-9]*)[\\t ]*;[\\t\\n ]*\\z";
	
	/* (non-Javadoc)
	 * @see com.ibm.watson.pml.policy.AbstractPolicy#computeRequiredInstances()
	 */
	@Override
	protected IInstanceDescriptor[] computeRequiredInstances()
	{
		ArrayList l = new ArrayList(1);

		synchronized (importPattern)
		{
			String s = this.getPolicyString();
			Matcher matcher = importPattern.matcher(s);
			while ( matcher.find() )
			{
				String clazzName = matcher.group(1);
				String aliases = matcher.group(2);
				
				if ( clazzName == null || aliases == null )
				{
					continue;
				}
				
				// one instance descriptor per comma separated alias
				String[] alias = aliases.split(",");
				for ( int i=0; i < alias.length; ++i )
				{
					// Example: aliases "f1,f2" give two descriptors, f1 and f2, both with the same
					// class name.
					l.add(new InstanceDescriptor(alias[i], clazzName));
				}
			}
		}
		
		// No declarations yield null rather than an empty array.
		if ( l.size() == 0 )
			return null;
		
		IInstanceDescriptor[] instances = new IInstanceDescriptor[l.size()];
		l.toArray(instances);
		
		return instances;		
	}

	static final Pattern priorityPattern = Pattern.compile(priorityRegex);
	
	/* (non-Javadoc)
	 * @see com.ibm.watson.pml.policy.IPolicy#getPriority()
	 */
	@Override
	public int getPriority()
	{
		// Computed once per object; text without a trailing priority gets 0, which is cached too.
		if ( this.priority < 0 )
		{
			String policy = this.getPolicyString();
			String p = null;
			
			synchronized(priorityPattern)
			{
				Matcher matcher = priorityPattern.matcher( policy );
				if ( matcher.find() )
					p = matcher.group(1);
			}
			
			if ( p == null )
				this.priority = 0;
			else
			{
				// A digit run beyond int range makes parseInt throw NumberFormatException here.
				this.priority = Integer.parseInt(p);
				if ( this.priority < 0 )
					this.priority = 0;
			}
		}
		return this.priority;
	}
	/* (non-Javadoc)
	 * @see com.ibm.watson.pml.policy.IPolicy#getPolicyStringFormat()
	 */
	@Override
	public String getPolicyStringFormat()
	{
		return PolicyFormatName;
	}
	

	/* 
	 * Data collection is serialized on the shared data collector.
	 *
	 * (non-Javadoc)
	 * @see com.ibm.watson.pml.policy.IPolicy#evaluate(java.util.Map)
	 */	
	@Override
	public IEvaluationResult evaluate(Map instances)
			throws PolicyEvaluationException {

		
		try
		{
			
			
			// A parse failure leaves compile as a PolicyEvaluationException with PARSE_ERROR, so
			// it is not caught by the SPLException handler below.
			org.apache.imperius.spl.parser.statements.impl.SPLPolicy spl = compile();

			EvaluationResults er = null;
			
			synchronized(dataCollector)
			{
				er = spl.evaluateForResults(dataCollector, actuator, instances);			
			}
			
			// A null result or a status code of -1 from Imperius is reported as a runtime error.
			if ( er == null || er.getStatusCode() == -1  )
			{
				throw new PolicyEvaluationException( "Imperius evaluation failed", PolicyEvaluationException.Reason.RUNTIME_ERROR );
			}
			
			return new SPLEvaluationResult(er);
		} catch (SPLException e)
		{
			throw new PolicyEvaluationException("SPL evaluation error: " + e.getLocalizedMessage(),PolicyEvaluationException.Reason.RUNTIME_ERROR, e );
		}

	}

	/* parses the policy, reusing a cached compiled policy when available */
	private org.apache.imperius.spl.parser.statements.impl.SPLPolicy compile() throws PolicyEvaluationException
	{
		String s = this.getPolicyString();
		org.apache.imperius.spl.parser.statements.impl.SPLPolicy spl = null;
		
		// Lookup and insertion happen under one lock, so two threads cannot both parse the same
		// text at the same time.
		synchronized(splParser)
		{
			spl = (org.apache.imperius.spl.parser.statements.impl.SPLPolicy) compiledPolicyCache.get(s);

			if ( spl == null )
			{
				try
				{
					spl = splParser.parse(s);
				} catch (SPLException e)
				{	
					throw new PolicyEvaluationException( "Imperius  could not parse the policy ", PolicyEvaluationException.Reason.PARSE_ERROR, e  );
				}
				
				// Only a non-null parse is stored, so a null result is parsed again on the next
				// call.
				if ( spl != null )
					compiledPolicyCache.put(this.policyString, spl);
			}
		}
		return spl;
	}

	/* 
	 * (non-Javadoc)
	 * @see com.ibm.watson.pml.policy.IPolicy#isDeployable()
	 */
	@Override
	public boolean isDeployable()
	{
		return true;
	}

}
