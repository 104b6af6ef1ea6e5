/*
 * Supplies a strict combiner, so the simulated PEP registers as an authorizing PEP.
 */
package com.ibm.watson.pml.simulator;

import com.ibm.watson.pml.pdp.StrictCombiner;

public class DefaultDenier extends AbstractERCProvider implements IERCProvider
{
	public DefaultDenier()
	{
		super( new StrictCombiner(false));
	}
}
