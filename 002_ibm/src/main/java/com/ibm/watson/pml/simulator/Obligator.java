/*
 * With a null combiner, the simulated PEP registers as an obligation PEP and its result is
 * ignored.
 */
package com.ibm.watson.pml.simulator;

public class Obligator extends AbstractERCProvider implements IERCProvider 
{
	public Obligator()
	{
		super(null);
	}
}
