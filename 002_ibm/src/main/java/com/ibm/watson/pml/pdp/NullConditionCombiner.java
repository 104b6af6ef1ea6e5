package com.ibm.watson.pml.pdp;

/**
 * A combining algorithm used when there is no combining algorithm (as might
 * be specified by a PEP that wishes to deal with the policy evaluation results
 * itself).
 */
class NullConditionCombiner implements IEvaluationResultsCombiner{

    private static final long serialVersionUID = 1667578922738477641L;

    /**
     * Accepts every result and never stops early, so every applicable policy is evaluated and the
     * result is always true.
     */
    public boolean addResult(IEvaluationResult result) {
        return true;
    }

    public void beginPolicyEvaluation() {
    }

    public void endPolicyEvaluation() {
    }

    public boolean doNextPolicy() {
        return true;
    }

    public boolean getFinalResult() throws PolicyEvaluationException {
        return true;
    }
    public boolean getDefaultResult() throws PolicyEvaluationException {
        return true;
    }

}
