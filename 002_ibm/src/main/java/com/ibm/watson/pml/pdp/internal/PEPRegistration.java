/*
 * Binds a PEP descriptor and its repository entry ID to the policy evaluator that created the
 * registration, plus an optional results combiner. Every evaluate call is forwarded to that
 * evaluator. The overloads without a context pass the registration itself, while those with a
 * context pass the context obtained from beginEvaluations, which endEvaluations hands back for
 * release. When the object is finalized it deregisters itself from the evaluator.
 */
package com.ibm.watson.pml.pdp.internal;

import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.pdp.IEvaluationContext;
import com.ibm.watson.pml.pdp.IEvaluationResultsCombiner;
import com.ibm.watson.pml.pdp.IPEPRegistration;
import com.ibm.watson.pml.pdp.IPolicyEvaluator;
import com.ibm.watson.pml.pdp.PolicyEvaluationException;
import com.ibm.watson.pml.pep.IPEPDescriptor;
import com.ibm.watson.pml.repository.IRepositoryEntryID;

import java.util.List;
import java.util.Map;

public class PEPRegistration implements IPEPRegistration
{
    private IRepositoryEntryID              id;
    private IPolicyEvaluator                policyEvaluator;
    private IEvaluationResultsCombiner      combiner;
    private IPEPDescriptor                  pepDescriptor;

    public PEPRegistration(IPEPDescriptor desc, 
                           IRepositoryEntryID regID,
                           IPolicyEvaluator policyEvaluator) {
        // No combiner: getRegisteredCombiner returns null for registrations made this way.
        this(desc, regID, policyEvaluator, null);
    }
    
    public PEPRegistration(IPEPDescriptor desc, 
                           IRepositoryEntryID regID,
                           IPolicyEvaluator policyEvaluator,
                           IEvaluationResultsCombiner combiner) {
        this.pepDescriptor = desc;
        this.id = regID;
        this.policyEvaluator = policyEvaluator;
        this.combiner = combiner;
    }
    
    @Override
    protected void finalize() throws Throwable {
        try {
            policyEvaluator.deregister(this);
        } catch (Throwable e) {
        	// deregistration failures are ignored
        }
        finally {
            super.finalize();
        }
    }
    
    @Override
    public boolean evaluate(Map instances) throws PolicyEvaluationException {
        return policyEvaluator.evaluate(this, instances);
    }
    
	@Override
	public IEvaluationResultsCombiner getRegisteredCombiner() {
		return combiner;
	}

	@Override
	public IPEPDescriptor getRegisteredDescriptor() {
		return pepDescriptor;
	}

	@Override
	public IRepositoryEntryID getRegisteredDescriptorID() {
		return id;
	}

	@Override
	public IEvaluationContext beginEvaluations() throws PMLException {
		return policyEvaluator.getEvaluationContext(this);
	}

	@Override
	public void endEvaluations( IEvaluationContext context) throws PMLException {
		policyEvaluator.releaseEvaluationContext(context);
	}

	@Override
	public boolean evaluate(IEvaluationContext context, Map instances)
			throws PolicyEvaluationException {
		// Passes the context rather than this registration to the evaluator.
		return policyEvaluator.evaluate(context, instances);
	}

	@Override
	public boolean evaluate( List instances) throws PolicyEvaluationException {
		return policyEvaluator.evaluate(this, instances);
	}

	@Override
	public boolean evaluate(IEvaluationContext context, List instances)
			throws PolicyEvaluationException {
		return policyEvaluator.evaluate(context, instances);
	}
}
