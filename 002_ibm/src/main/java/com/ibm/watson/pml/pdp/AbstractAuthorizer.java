/*
 * Stores the combiner's default result, which getDefaultResult returns when the PDP has no policy
 * list to evaluate.
 */
package com.ibm.watson.pml.pdp;

public abstract class AbstractAuthorizer implements IAuthorizingCombiner {

    // The default result if no evaluations are done
    protected boolean defaultValue;

    public AbstractAuthorizer(boolean dflt) {
        this.defaultValue = dflt;
    }

    /**
     * No-op here; LogicalAuthorizer overrides this to reset its running value.
     */
    public void beginPolicyEvaluation() {
    }

    public void endPolicyEvaluation() {
    }

    public boolean getDefaultResult() throws PolicyEvaluationException {
        return defaultValue;
    }

}
