package com.ibm.watson.pml.simulator;

import com.ibm.watson.pml.manager.IPolicyManager;
import com.ibm.watson.pml.manager.PDPPolicyManager;
import com.ibm.watson.pml.pdp.IPolicyDecisionPoint;
import com.ibm.watson.pml.pdp.PolicyDecisionPoint;

import java.io.File;
import java.io.IOException;

/**
 * Experimental to instantiate and exercise a PolicyDecisionPoint.  Primariliy for 
 * testing the run-time integration between the policy engine and its evaluators.
 */

public class SimulatedPolicyManager extends PDPPolicyManager implements IPolicyManager
{
	/**
	 * Simulator that drives PEPs against the same decision point this manager uses.
	 */
	PEPSimulator pepSimulator;

	public SimulatedPolicyManager(IPolicyDecisionPoint pdp, File pepInfo, int evalInterval)
		throws IOException, ClassNotFoundException
	{
		super(pdp);

		// Loads the PEP file and starts evaluating at once, so construction fails on I/O or class
		// errors before start.
		pepSimulator = new PEPSimulator(pdp);
		pepSimulator.loadPEPInfo(pepInfo);
		pepSimulator.start(evalInterval);
	}

	public SimulatedPolicyManager(File pepInfo, int evalInterval)
		throws IOException, ClassNotFoundException
	{
		// Uses a new, empty decision point, so policies must be added through this manager.
		this(new PolicyDecisionPoint(), pepInfo, evalInterval);
	}


	public void stop()
	{
		// Stops only the simulator thread; the decision point is left as it is.
		pepSimulator.stop();
	}
}
