package com.ibm.watson.pml.pdp;

/**
 * Describes the context for a series of evaluations in the PDP.
 * <p>
 * A context is obtained for a PEP registration and can be used for several
 * evaluations before it is released.
 * 
 * @see PolicyDecisionPoint#getEvaluationContext(IPEPRegistration)
 * @see PolicyDecisionPoint#releaseEvaluationContext(IEvaluationContext)
 */
public interface IEvaluationContext {
    
    /**
     * Returns the PEP registration this context was obtained for.
     */
    public IPEPRegistration getPEPRegistration();
    

    
}
