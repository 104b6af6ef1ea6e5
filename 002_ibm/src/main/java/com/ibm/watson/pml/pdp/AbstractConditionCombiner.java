package com.ibm.watson.pml.pdp;

/**
 * A general purpose policy combiner.
 * <p>
 * Note that this combiner only considers condition evaluation results.
 * 
 * @deprecated The methods for evaluating and combining policies have changed and should
 *     not be used.
 * @see IAuthorizingCombiner
 */
@Deprecated
abstract class AbstractConditionCombiner implements IEvaluationResultsCombiner {


    //The default result if no evaluations are done
    protected boolean defaultValue;
    
    /**
     * Constructor
     * @param dfltValue Default result for this combiner
     */
    public AbstractConditionCombiner(boolean dfltValue) {
        // Returned by getDefaultResult() when the set of policies to evaluate was empty.
        this.defaultValue = dfltValue;
    }
       


    public boolean getDefaultResult() throws PolicyEvaluationException {
        return defaultValue;
    }

}
