/*
 * Stores the combiner that a subclass passes to its constructor and returns it from getCombiner. A
 * null combiner makes the simulator register an obligation PEP.
 */
package com.ibm.watson.pml.simulator;

import com.ibm.watson.pml.pdp.IEvaluationResultsCombiner;

public abstract class AbstractERCProvider implements IERCProvider {

    protected IEvaluationResultsCombiner  combiner = null;

    protected AbstractERCProvider(IEvaluationResultsCombiner c)
        {
        combiner = c;
        }


    public IEvaluationResultsCombiner getCombiner()
        {
        return combiner;
        }
}
