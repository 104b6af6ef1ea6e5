package com.ibm.watson.pml.pdp;

/**
 * Describes the result of a policy evaluation.
 * <p>
 * Results are produced by evaluating a policy and are combined into a final
 * decision by {@link IEvaluationResultsCombiner} implementations.
 * 
 * @see IAuthorizingCombiner
 */
public interface IEvaluationResult {
    /**
     * Returns the condition result for this evaluation.
     * 
     * @param naTrue If true, not applicable (abstain) evaluations are converted to
     *      true, otherwise they are converted to false.
     */
    public boolean getConditionResult(boolean naTrue);
    
}
