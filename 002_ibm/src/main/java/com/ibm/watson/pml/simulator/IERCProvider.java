package com.ibm.watson.pml.simulator;

import com.ibm.watson.pml.pdp.IEvaluationResultsCombiner;

/**
 * <code>IERCProvider</code> is used by <code>PEPSimulator</code> to determine whether to
 * run as an authorizing PEP or obligation PEP.<p>
 * If the provider returns non-null for <code>getCombiner</code>, the simulated PEP
 * registers itself as an authorizing PEP with that combiner as the <code>IEvaluationResultsCombiner</code>.  Otherwise, 
 * it registers as an obligation PEP.
 */

public interface IERCProvider {
    /**
     * Get the <code>IEvaluationResultsCombiner</code> to use to combine evaluation results.  If this method
     * returns <code>null</code> then the simulated PEP registers itself as an obligation PEP.  Otherwise it
     * registers as an authorizing PEP.
     */

    IEvaluationResultsCombiner getCombiner();

}
