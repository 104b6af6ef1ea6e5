/*
 * Supplies a lenient combiner, so the simulated PEP registers as an authorizing PEP.
 */
package com.ibm.watson.pml.simulator;

import com.ibm.watson.pml.pdp.LenientCombiner;

public class DefaultAllower extends AbstractERCProvider implements IERCProvider  {
    public DefaultAllower()
        {
        super(new LenientCombiner(true));
        }
}
