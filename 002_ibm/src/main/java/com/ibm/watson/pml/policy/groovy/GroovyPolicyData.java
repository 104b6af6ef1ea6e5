/*
 * Object exposed to Groovy policy scripts as the variable data: it gives typed lookups into the
 * instance map passed to evaluate and holds the outcome the script sets, which GroovyPolicy reads
 * after the run.
 */
package com.ibm.watson.pml.policy.groovy;

import com.ibm.watson.pml.pdp.IEvaluationResult;

import java.util.Map;

public class GroovyPolicyData
{
	protected Map instanceData;
	protected IEvaluationResult result;
	
	public static final String getInstance_METHOD = "getInstance";
	
	public GroovyPolicyData(Map instances)
	{
		this.instanceData = instances;
	}
	
	public Object getInstance(String name, Class c)
	{
		// Returns null both when the name is absent and when the stored object is not an instance
		// of c.
		Object o = instanceData.get(name);
		if(o == null)
			return null;
		
		if(c.isAssignableFrom(o.getClass()))
			return o;
		
		return null;
	}
	
	public void setResult(IEvaluationResult result)
	{
		this.result = result;	
	}

	public void setResult(boolean result)
	{
		this.result = new GroovyEvaluationResult(result);	
	}
	
	public IEvaluationResult getResult()
	{
		return result;
	}
}
