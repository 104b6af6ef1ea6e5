/*
 * Wraps a JEXL expression string as a bean condition. parseCondition compiles the string with a
 * new JexlEngine and stores the Expression. evaluate runs that Expression against a MapContext
 * built over the supplied data map, and accepts only a Boolean result. Any JexlException from
 * either step is rethrown as a DSMException.
 */
package com.ibm.watson.dsm.platform.beans.jexl;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.beans.AbstractBeanExpressionCondition;
import com.ibm.watson.dsm.platform.beans.IBeanCondition;

import java.util.Map;

import org.apache.commons.jexl2.Expression;
import org.apache.commons.jexl2.JexlContext;
import org.apache.commons.jexl2.JexlEngine;
import org.apache.commons.jexl2.JexlException;
import org.apache.commons.jexl2.MapContext;

public class JEXLBeanCondition extends AbstractBeanExpressionCondition implements IBeanCondition
{
	/**
	 * Compiled form of the condition, set by parseCondition. evaluate refuses to run while it is
	 * still null.
	 */
	private Expression expression;
	
	/**
	 * Construct a condition from the supplied string that can be evaluated
	 * at a later time via  
	 * {@link #isSatisfied(java.util.Collection, java.util.Collection) isSatisfied(...)}
	 * @param condition the JEXL expression to evaluate
	 * @throws DSMException if a fatal error occurs
	 */
	public JEXLBeanCondition(String condition) throws DSMException
	{
		super(condition);
	}

	@Override
	protected void parseCondition(String condition) throws DSMException
	{
		try
		{
			JexlEngine jexlEngine = new JexlEngine();
			expression = jexlEngine.createExpression(condition);
		} catch (JexlException e)
		{
			// Only the JEXL error message is carried into the DSMException; the JexlException
			// itself is not attached as a cause.
			throw new DSMException("Error parsing condition:"+e.getMessage());
		}
	}

	@Override
	protected boolean evaluate(Map<String, Object> dataMap) throws DSMException
	{
		Object result=null;
		if(expression == null)
		{
			throw new RuntimeException("The condition expression is not initialized. You must call "
					+"parseCondition() first");
		}
		try
		{
			// Each key of dataMap becomes a variable name that the expression can refer to.
			JexlContext context = new MapContext(dataMap);
			result = expression.evaluate(context);
		} catch (JexlException e)
		{
			throw new DSMException("Error evaluating data with condition:"+e.getMessage());
		}
		
		// A non-Boolean result is rejected rather than coerced, and so is a null result.
		if (result instanceof Boolean) return (Boolean) result;
		
		throw new DSMException("Evaluation did not return a Boolean");
	}
}
