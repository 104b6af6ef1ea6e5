/*
 * Wraps a fixed boolean as an evaluation result that ignores the value passed to
 * getConditionResult.
 */
package com.ibm.watson.pml.pdp;

/**
 * PDP evaluations (pep, policy) and (pep, condition) etc.
 */

public class SimpleEvaluationResult 
         implements IEvaluationResult
{
	protected boolean result;
	public SimpleEvaluationResult(boolean r) { this.result = r; }

	@Override
	public boolean getConditionResult(boolean conditionValue) { return this.result; }

	public String toString()
	{
		// Renders as "SimpleEvaluationResult: true" or "SimpleEvaluationResult: false".
		return getClass().getSimpleName() + ": " + this.result;
	}
}
