/*
 * Wraps the boolean outcome of a Groovy policy run as an evaluation result, adding nothing to its
 * superclass.
 */
package com.ibm.watson.pml.policy.groovy;

import com.ibm.watson.pml.pdp.IEvaluationResult;
import com.ibm.watson.pml.pdp.SimpleEvaluationResult;

class GroovyEvaluationResult extends SimpleEvaluationResult implements	IEvaluationResult
{
	
	public GroovyEvaluationResult(boolean result) {
		super(result);
	}


	
}
