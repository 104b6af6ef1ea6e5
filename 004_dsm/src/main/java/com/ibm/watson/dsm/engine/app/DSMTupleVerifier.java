package com.ibm.watson.dsm.engine.app;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.engine.parser.dsm.DSMDefinition;
import com.ibm.watson.dsm.engine.parser.sql.DSMSQLDefinition;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.messaging.memory.MemoryMessageReceiver;
import com.ibm.watson.dsm.platform.topology.application.UnstructuredTopology;
import com.ibm.watson.dsm.platform.tuples.ITupleSet;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Verifies the tuples that get sent to all peers.
 * 
 */
class DSMTupleVerifier extends DSMEngine implements AbstractSharingEngineTest.ITransportTupleVerifier {

	/**
	 * 
	 * @param appDesc
	 *            Application this listener belongs to.
	 * @param __def
	 *            DSM definition specifying the tuple filter for this verifier
	 */
	public DSMTupleVerifier(IApplicationDescriptor appDesc, DSMDefinition __def) throws DSMException {
		// Instantiate tuple receiver for this guy...
		super(appDesc, null, new UnstructuredTopology(), null, new MemoryMessageReceiver(), __def);
	}
	
	/**
	 * 
	 * @param appDesc
	 *            Application this listener belongs to.
	 * @param __def
	 *            SQL-DSM definition specifying the tuple filter for this verifier
	 */
	public DSMTupleVerifier(IApplicationDescriptor appDesc, DSMSQLDefinition __def) throws DSMException {
		// Instantiate tuple receiver for this guy...
		super(appDesc, null, new UnstructuredTopology(), null, new MemoryMessageReceiver(), __def);
	}
	
	/**
	 * Only non-empty delta sets are kept, one list entry per set received.
	 */
	protected List<ITupleSet> tuplesAdded = new ArrayList<ITupleSet>(); // Monitors what tuples have been added
	protected List<ITupleSet> tuplesDeleted = new ArrayList<ITupleSet>(); // Monitors what tuples have been deleted

	public List<ITupleSet> getTuplesAdded() { return tuplesAdded;}
	public List<ITupleSet> getTuplesDeleted() {return tuplesDeleted;}
	
	public void start() throws DSMException {
		// Cleared on every start so a run counts only its own deltas.
		tuplesAdded.clear();
		tuplesDeleted.clear();
		
		super.start();
	}
	
	public void stop() throws DSMException {
		super.stop();
	}
	
	/**
	 * Receives the added and deleted delta's tuples, records the non-empty sets
	 * and then passes them on to the engine.
	 */
	@Override
	public void updateTuples(ITupleSet[] add, ITupleSet[] delete) throws DSMException {
		// A null array is treated as no deltas; empty sets are skipped, so a test can expect an
		// exact count of non-empty additions.
		for (int i=0; add!=null && i<add.length; i++) {
			if (add[i].size()>0) {
				tuplesAdded.add(add[i]);
			}
		}
		
		for (int i=0; delete!=null && i<delete.length; i++) {
			if (delete[i].size()>0) {
				tuplesDeleted.add(delete[i]);
			}
		}
		
		// Deltas are recorded before the engine processes them, so they stay recorded even if
		// super.updateTuples throws.
		super.updateTuples(add, delete);
	}

	@Override
	public boolean waitUntilReady(ITestRuleEngine peerEngine) {
		try {
			// Fixed 3 s wait whatever peerEngine is; always reports ready, and an interruption is
			// only printed.
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			// If this bombs, keep going. What can you do?
			e.printStackTrace();
		}
		return true;
	}

	
}
