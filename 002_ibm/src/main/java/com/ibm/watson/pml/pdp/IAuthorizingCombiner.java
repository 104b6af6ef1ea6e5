package com.ibm.watson.pml.pdp;

import com.ibm.watson.pml.policy.types.IAuthorizer;

/**
 * Combines the results of evaluations and acts as an {@link IAuthorizer}.
 * <p>
 * An implementation provides both the {@link IEvaluationResultsCombiner} methods used
 * by the PDP to obtain a final evaluation result and the {@link IAuthorizer} methods
 * through which evaluated policies allow or disallow.
 * 
 * @see PolicyDecisionPoint
 */
public interface IAuthorizingCombiner extends IAuthorizer, IEvaluationResultsCombiner {
    
}
