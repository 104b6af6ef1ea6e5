package com.ibm.watson.pml.pdp;

/**
 * Implements the lenient combining algorithm.
 * 
 * If any of the condition results is true, then true is
 * the result. Not applicable results are converted to false for
 * this algorithm.
 * 
 * @deprecated The methods for evaluating and combining policies have changed and should
 *     not be used.
 * @see IAuthorizingCombiner
 */
@Deprecated
public class LenientCombiner extends LogicalConditionCombiner implements
        IEvaluationResultsCombiner {


    private static final long serialVersionUID = -8657798541248245182L;

    /**
     * Constructor
     * @param dfltValue Default result for this combiner
     */
    public LenientCombiner(boolean dfltValue) {
        // Non-strict (OR): not-applicable results count as false, and evaluation stops at the
        // first true condition.
        super(dfltValue, false);
    }
    


}
