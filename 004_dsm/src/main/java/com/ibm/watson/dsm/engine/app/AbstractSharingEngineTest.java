/*
 * Defines a transport tuple verifier that sharing-engine tests run alongside the application under
 * test, plus a base implementation that is itself a DSMEngine. Subclasses create verifiers through
 * getTupleVerifier from a namespace, an instance name, a peer monitor and rule text. The base
 * verifier runs the given rules in an unstructured topology and keeps lists of added and deleted
 * tuple sets. It empties both lists whenever it starts and reports ready at once.
 */
package com.ibm.watson.dsm.engine.app;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.ApplicationDescriptor;
import com.ibm.watson.dsm.platform.topology.application.UnstructuredTopology;
import com.ibm.watson.dsm.platform.tuples.ITupleSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractSharingEngineTest extends AbstractEngineTest {

	public static interface ITransportTupleVerifier {
		public void start()throws DSMException;
		public void stop()throws DSMException;
		/* An application test is concurrent with the tuple verifier,
		 * use waitUntilReady() to block the test application until
		 * the verifier is ready.
		 */
		public boolean waitUntilReady( ITestRuleEngine peerMonitor );

		public List<ITupleSet> getTuplesAdded();
		public List<ITupleSet> getTuplesDeleted();
	}

	protected abstract ITransportTupleVerifier getTupleVerifier(
			String namespace, String instanceName, ITestRuleEngine peerMonitor, String rules )
			throws DSMException, IOException;

	/**
	 *	A tuple verifier is instantiated as part of the test application.
	 */
	protected static class TransportTupleVerifier
	extends DSMEngine implements ITransportTupleVerifier {

		protected List<ITupleSet> tuplesAdded;
		protected List<ITupleSet> tuplesDeleted;

		public TransportTupleVerifier( String namespace,
        		String instanceName, String rules )
        		throws DSMException, IOException {
			super( new ApplicationDescriptor( namespace, instanceName ),
					new UnstructuredTopology(),
					rules );
        	// Both lists are created here, so the getters return an empty list rather than null
        	// even before the first start.
        	this.tuplesAdded = new ArrayList<ITupleSet>();
        	this.tuplesDeleted = new ArrayList<ITupleSet>();
       	}

		@Override
		public List<ITupleSet> getTuplesAdded() {
			return tuplesAdded;
		}

		@Override
		public List<ITupleSet> getTuplesDeleted() {
			return tuplesDeleted;
		}

		@Override
		public void start()throws DSMException {
			// Clearing before super.start means each run's lists hold only what that run records,
			// with nothing left over from an earlier start.
			this.tuplesAdded.clear();
			this.tuplesDeleted.clear();
			super.start();
		}

		@Override
		public boolean waitUntilReady( ITestRuleEngine peerMonitor ) {
			// Reports ready immediately without consulting the peer monitor.
			return true;
		}

	}

}
