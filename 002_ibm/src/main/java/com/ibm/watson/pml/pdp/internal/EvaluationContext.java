/*
 * Pairs a PEP registration with a list of policies so that both can be passed as one object
 * through an evaluation.
 */
package com.ibm.watson.pml.pdp.internal;

import com.ibm.watson.pml.pdp.IEvaluationContext;
import com.ibm.watson.pml.pdp.IEvaluationResultsCombiner;
import com.ibm.watson.pml.pdp.IPEPRegistration;
import com.ibm.watson.pml.policy.IPolicy;

import java.util.List;

public class EvaluationContext implements IEvaluationContext
{
    IPEPRegistration pep;
    List<IPolicy> policies;
    
    public EvaluationContext(IPEPRegistration pep, List<IPolicy> policies) {
        this.pep = pep;
        this.policies = policies;
    }

	@Override
	public IPEPRegistration getPEPRegistration() {
		return pep;
	}

	public List<IPolicy> getPolicies() {
		return policies;
	}

	public IEvaluationResultsCombiner getResultsCombiner() {
		// Not cached: read from the registration on each call, and null for a PEPRegistration
		// built without a combiner.
		return pep.getRegisteredCombiner();
	}
}
