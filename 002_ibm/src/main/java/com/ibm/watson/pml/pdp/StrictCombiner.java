package com.ibm.watson.pml.pdp;

/**
 * Produce a true result iff
 * NO condition evaluates to false AND
 * at least one condition evaluates to true
 */
@Deprecated
public class StrictCombiner 
	extends LogicalConditionCombiner
         implements IEvaluationResultsCombiner
{
	private static final long serialVersionUID = 8681585547597139950L;
	
	/**
	 * The argument order here is the reverse of StrictAuthorizer: the default comes first and the
	 * strict flag second.
	 */
	public StrictCombiner(boolean dfltValue) { super(dfltValue, true); }
}
