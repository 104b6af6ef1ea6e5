/*
 * Carries the reason a policy evaluation failed, alongside the message and optional cause passed
 * to PMLException.
 */
package com.ibm.watson.pml.pdp;

import com.ibm.watson.pml.PMLException;

/**
 * Thrown when a policy could not be evaluated.
 */
public class PolicyEvaluationException extends PMLException {

    
    private static final long serialVersionUID = -2022874528537694767L;
    
    /**
     * The PDP uses INDETERMINATE when getting or releasing an evaluation context fails, and
     * RUNTIME_ERROR for evaluation and instance-mapping errors.
     */
    public enum Reason {
        RUNTIME_ERROR,
        INDETERMINATE,
        PARSE_ERROR
    }

    protected Reason reason;
    
    public PolicyEvaluationException(String msg, Reason reason) {
        this(msg, reason, null);
    }
    
    public PolicyEvaluationException(String msg, Reason reason, Exception e) {
        super(msg, e);
        this.reason = reason;
    }

    /**
     * Returns the reason the evaluation failed.
     */
    public PolicyEvaluationException.Reason getReason() {
        return reason;
    }
    
}
