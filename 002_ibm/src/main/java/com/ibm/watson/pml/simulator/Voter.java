/*
 * Supplies a voting combiner, so the PEP registers as authorizing.
 */
package com.ibm.watson.pml.simulator;

import com.ibm.watson.pml.pdp.VotingCombiner;

public class Voter extends AbstractERCProvider implements IERCProvider 
{
	public Voter()
	{
		super(new VotingCombiner(false));
	}
}
