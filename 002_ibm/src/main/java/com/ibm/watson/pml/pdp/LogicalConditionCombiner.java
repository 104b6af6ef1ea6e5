package com.ibm.watson.pml.pdp;

/**
 * A general purpose policy combiner that combines condition results
 * with a logical AND (strict) or OR (lenient).
 * <p>
 * @deprecated The methods for evaluating and combining policies have changed and should
 *     not be used.
 * @see IAuthorizingCombiner
 */
@Deprecated
class LogicalConditionCombiner extends AbstractConditionCombiner implements IEvaluationResultsCombiner {

    private static final long serialVersionUID = -9008340131666508772L;

    
    /** The combined condition value so far */
    protected boolean currentConditionValue;
    
    /** If true do deny-overrides, otherwise permit overrides*/
    protected boolean isStrict;
    
    // whether a result has been added since evaluation began
    protected boolean sawResult = false;

    /**
     * Constructor
     * @param dfltValue Default result for this combiner
     */
    public LogicalConditionCombiner(boolean dfltValue, boolean strict) {
        super(dfltValue);
        isStrict = strict;
    }
    



    public boolean addResult(IEvaluationResult er) {
        // Passing isStrict makes not-applicable count as true under AND and as false under OR, so
        // abstentions never decide the outcome.
        boolean cr = er.getConditionResult(isStrict);
        if (isStrict) {
            // computing AND
            currentConditionValue = sawResult ?
                (currentConditionValue && cr) : cr;
        } else {
            // computing OR
            currentConditionValue = sawResult ?
                (currentConditionValue || cr) : cr;
        }
        sawResult = true;
        return currentConditionValue;
    }

    /**
     * Stops early when the outcome can no longer change: AND after a false result, OR after a true
     * one.
     */
    public boolean doNextPolicy() {
        return isStrict ? currentConditionValue : !currentConditionValue;
    }

    public void beginPolicyEvaluation() {
        // currentConditionValue is not reset here; the first addResult overwrites it because
        // sawResult is false.
        sawResult = false;
    }
    
    public void endPolicyEvaluation() {
    }

    public boolean getFinalResult() throws PolicyEvaluationException {
        return currentConditionValue;
    }

}
