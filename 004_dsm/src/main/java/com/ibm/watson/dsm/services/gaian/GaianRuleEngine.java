package com.ibm.watson.dsm.services.gaian;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.DSMLogger;
import com.ibm.watson.dsm.engine.IRuleEngine;
import com.ibm.watson.dsm.engine.TupleState;
import com.ibm.watson.dsm.engine.app.DSMEngine;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.topology.IApplicationTopology;
import com.ibm.watson.dsm.platform.topology.IPhysicalTopologyMonitor;
import com.ibm.watson.dsm.platform.tuples.ITupleSet;

import java.io.IOException;

/**
 * Rules engine for evaluating tuple rules, with support for resetting its state. 
 */
public class GaianRuleEngine extends DSMEngine implements IRuleEngine {

	private final static String GOM_RESET_USING_RULES_ENV_VAR = "GOM_RESET_USING_RULES";

	public GaianRuleEngine(IApplicationDescriptor appDesc, IApplicationTopology appTopo,
			IPhysicalTopologyMonitor physTopoMonitor, String dsmRulesFile)
					throws IOException, DSMException {
		super(appDesc, appTopo, physTopoMonitor, dsmRulesFile);
	}

	@Override
	protected void evaluateTupleRules(boolean isInsert, ITupleSet... tuples) throws DSMException {
		// The base evaluation runs first, so rules see the reset tuple before any clearing; with
		// the variable set, those rules alone do the reset.
		super.evaluateTupleRules(isInsert, tuples);

		/* Check if any of the tuples were specifically asking to reset the Gaian GOM Engine. */
		boolean hasReset = false;
		// Any one set named "reset" in the batch is enough; an empty batch never resets.
		for (ITupleSet tset : tuples) {
			hasReset = hasReset || tset.getDescriptor().getName().equals("reset");
		}

		/* If so, reset the whole thing: the caches, tables and state. */
		if (hasReset) {
			// Only whether the variable exists matters; any value, even empty, switches to
			// rule-driven reset.
			if (System.getenv(GOM_RESET_USING_RULES_ENV_VAR) == null) {
				DSMLogger.logger.info("Clearing all tables because we saw a tuple set named reset");
				getTupleStorage().clear(getApplicationDescriptor());
			} else {
				DSMLogger.logger.info("Relied on rules to reset state.");
			}
			TupleState ts = this.getTupleState();
			DSMLogger.logger.info("Reset state is now...\n" + ts);
		}
	}
}
