package com.ibm.watson.dsm.engine.app;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.engine.parser.sql.DSMSQLDefinition;
import com.ibm.watson.dsm.engine.parser.sql.DSMSQLParser;
import com.ibm.watson.dsm.platform.ApplicationDescriptor;
import com.ibm.watson.dsm.platform.messaging.memory.MemoryMessageReceiver;
import com.ibm.watson.dsm.platform.topology.application.UnstructuredTopology;
import com.ibm.watson.dsm.platform.tuples.ITuple;
import com.ibm.watson.dsm.platform.tuples.ITupleSet;
import com.ibm.watson.dsm.platform.tuples.ITupleStorage;
import com.ibm.watson.dsm.platform.tuples.Tuple;

import java.io.IOException;
import java.io.StringReader;

import junit.framework.Assert;

import org.junit.Test;

/**
 * Unit tests for the engine driven by SQL-DSM rules.
 */
public class SQLEngineTest extends AbstractSharingEngineTest {

	/**
	 * Every engine built here has the application "engine-junit-test" and instance "engine", so
	 * none can tell the others apart.
	 */
	protected class TestSQLRuleEngine extends DSMEngine implements ITestRuleEngine {

		public TestSQLRuleEngine(DSMSQLDefinition dsm) throws DSMException, IOException {
			super(new ApplicationDescriptor("engine-junit-test","engine"),new UnstructuredTopology(), new MemoryMessageReceiver(), dsm);
		}
		
		public void setMonitoringInterval(int msec) {
			// The topology monitor belongs to the platform brought up by start(), so an earlier
			// call throws a RuntimeException.
			if (!isStarted()) {
				throw new RuntimeException("Must start platform before changing monitoring interval.");
			}
			sharedTuplePlatform.getTopologyMonitor().setMonitoringInterval(msec);
		}

		/**
		 * Makes the inherited storage accessor public, as ITestRuleEngine requires.
		 */
		public ITupleStorage getTupleStorage() { return super.getTupleStorage(); }
	}
	
	private ITestRuleEngine getEngineSQL(String rules) throws DSMException {
        DSMSQLParser parser = new DSMSQLParser();
        StringReader sr = new StringReader(rules);
        DSMSQLDefinition dsm = parser.parse(sr);
        // Only the engine constructor's IOException is wrapped; parse failures propagate as they
        // are.
        try {
			return new TestSQLRuleEngine(dsm);
		} catch (IOException e) {
			throw new DSMException("IO error",e);
		}
	}

	/**
	 * After starting the engine, use the engine's instance ID as data into a TRANSPORT tuple
	 * and submit that tuple for processing. Should work with the engine starting up.
	 * 
	 * All other instance IDs for TRANSPORT should be blocked.
	 * 
	 * @throws DSMException
	 */
	@Test
	public void testSQLTransportTargeting() throws DSMException  {
		String rules =
				"TRANSPORT\n" +
				"input1: CREATE TABLE input1 (c1 varchar(128), c2 varchar(128));\n" +
				"CLAUSE\n" +
				"input1: SELECT * FROM input1;\n";
		
		ITestRuleEngine engine = getEngineSQL(rules);

		// Read before start; the ID goes into the first column of the TRANSPORT tuple.
		String instanceID = engine.getApplicationDescriptor().getInstanceID();
		
		engine.start();

		// Only a tuple whose first column is this engine's own instance ID may be inserted into a
		// TRANSPORT table.
		ITuple t1 = new Tuple(instanceID,"value2");
		ITuple t2 = new Tuple("bad instance","value3");
	
		engine.addTuples("input1",t1); // Should be good (#1)
		
		try {
			engine.addTuples("input1",t2);
			Assert.fail("Should not be allowed to non-engine Transport tuples");
		} catch (DSMException e) {
			// All good
		}
		
		engine.stop();
	}

	/**
	 * For all the modifiers that have implicit start/end statements, an engine
	 * can only allow insertion of INPUT or TRANSPORT tuples, all others need to
	 * be rejected.
	 * Set up a mixed set of all types (persistent, input, transient, transport),
	 * rule set is just a pass through, that test is provided for a base.
	 * Post tuples with proper type for target tables and verify that they are 
	 * accepted. Then post tuples that aren't INPUT or TRANSPORT and assure that
	 * they are rejected.
	 * @throws DSMException
	 */
	@Test
	public void testSQLAllowOnlyExtensionalAndTransportInput() throws DSMException {
		String rules =
				"PERSISTENT\n" +
				"output1: CREATE TABLE output1 (c1 varchar(128), c2 varchar(128));\n" +
				"input1: CREATE TABLE input1 (c1 varchar(128), c2 varchar(128));\n" +
				"INPUT\n" +
				"input2: CREATE TABLE input2 (c1 varchar(128), c2 varchar(128));\n" +
				"TRANSIENT\n" +
				"input3: CREATE TABLE input3 (c1 varchar(128), c2 varchar(128));\n" +
				"TRANSPORT\n" +
				"input4: CREATE TABLE input4 (c1 varchar(128), c2 varchar(128));\n" +
				"CLAUSE\n" +
				"output1: SELECT * FROM input1;\n"; // Modifiers we DON'T care about anyway

		
		ITestRuleEngine engine = getEngineSQL(rules);
		
		String instanceID = engine.getApplicationDescriptor().getInstanceID();
		
		engine.start();

		ITuple t1 = new Tuple(instanceID,"value2");
	
		// INPUT and TRANSPORT tables accept direct insertion.
		engine.addTuples("input2",t1); // Should be good (#1)
		
		engine.addTuples("input4",t1); // Should also be good (#2)
		
		try {
			// PERSISTENT must be rejected even though input1 is only read by a clause.
			engine.addTuples("input1",t1);
			Assert.fail("Should not be allowed to insert Persistent tuples");
		} catch (DSMException e) {
			// All good
		}
				
		try {
			engine.addTuples("input3",t1);
			Assert.fail("Should not be allowed to insert Transient tuples");
		} catch (DSMException e) {
			// All good
		}
				

		engine.stop();
	}

	@Test
	public void testSQLPersistentAdd() throws DSMException, IOException {
		String rules =
				"PERSISTENT\n" +
				"output1: CREATE TABLE output1 (c1 varchar(128), c2 varchar(128));\n" +
				"TRANSIENT\n" +
				"temporary1: CREATE TABLE temporary1 (c1 varchar(128), c2 varchar(128));\n" +
				"INPUT\n" +
				"input1: CREATE TABLE input1 (c1 varchar(128), c2 varchar(128));\n" +
				"CLAUSE\n" +
				"temporary1: SELECT * FROM input1;\n" +
				"output1[END]: SELECT * FROM temporary1;\n";
		
		ITestRuleEngine engine = getEngineSQL(rules);
		
		engine.start();

		ITuple t1 = new Tuple("value1","value2");
		ITuple t2 = new Tuple("value3","value4");
	
		engine.addTuples("input1",t1,t2);
		
		ITupleStorage storage = engine.getTupleStorage();
		
		ITupleSet resultTuples = storage.queryAll(engine.getApplicationDescriptor(),"output1");
				
		engine.stop();
		
		Assert.assertTrue(resultTuples!=null);

		Assert.assertTrue(resultTuples.size()==2);
		
		ITuple t3 = resultTuples.get(0);
	
		// The order of the result set is not assumed, so either input tuple is accepted first.
		Assert.assertTrue(t3.equals(t1) || t3.equals(t2));
	}

	@Test
	public void testSQLTransientAdd() throws DSMException, IOException {
		String rules =
				"PERSISTENT\n" +
				"output1: CREATE TABLE output1 (c1 varchar(128), c2 varchar(128));\n" +
				"INPUT\n" +
				"input1: CREATE TABLE input1 (c1 varchar(128), c2 varchar(128));\n" +
				"TRANSIENT\n" +
				"temporary1: CREATE TABLE temporary1 (c1 varchar(128), c2 varchar(128));\n" +
				"CLAUSE\n" +
				"temporary1: SELECT * FROM input1;\n" +
				"output1: SELECT * FROM temporary1;\n";
		
		ITestRuleEngine engine = getEngineSQL(rules);
		
		engine.start();

		ITuple t1 = new Tuple("value1","value2");
		ITuple t2 = new Tuple("value3","value4");
	
		engine.addTuples("input1",t1,t2);
		
		ITupleStorage storage = engine.getTupleStorage(); 
		ITupleSet resultTuples = storage.queryAll(engine.getApplicationDescriptor(),"output1");
		
		Assert.assertTrue(resultTuples!=null);
		
		Assert.assertTrue(resultTuples.size()==2);
		
		ITuple t3 = resultTuples.get(0);
		
		Assert.assertTrue(t3.equals(t1) || t3.equals(t2));
		
		engine.stop();
	}

	@Test
	public void testSQLTransportAdd() throws DSMException, IOException {
		
		String rules =
				"TRANSPORT\n" +
				"out1: CREATE TABLE out1 (c1 varchar(128), c2 varchar(128));\n" + 	// Clause output only for testing
				"PERSISTENT\n" + 							// Need an internal table for exercising transport transmission
				"internal: CREATE TABLE internal (c1 varchar(128), c2 varchar(128));\n" +
				"INPUT\n" + 								// Just need an in table for verifying uniqueness of out data
				"input1: CREATE TABLE input1 (c1 varchar(128), c2 varchar(128));\n" + 
				"CLAUSE\n" + 
				"internal: SELECT * FROM input1;\n" + 		// Push inputs into internal (INPUT starting point)
				"out1: SELECT * FROM internal;\n";     		// CLAUSE to get out to TRANSPORT table
				
		ITestRuleEngine engine = getEngineSQL(rules);
		
		// Verifier gets data passed to transport side
		// NOTE: We have to stay within the DSM subset supported by the engine due to table restrictions (only in or transport).
		String verifierInstance = "verifier";
		// Same application name and rules text but instance "verifier", so the verifier joins as a
		// peer.
		ITransportTupleVerifier verifier = getTupleVerifier("engine-junit-test", verifierInstance, engine, rules);
	
		engine.start();
		// Starting the verifier clears its recorded deltas, so this has to come before any input
		// is added.
		verifier.start();
		
		sleep(1000);
		
		// The first column names "verifier" as the target instance for these tuples.
		ITuple t1 = new Tuple(verifierInstance,"value2");
		ITuple t2 = new Tuple(verifierInstance,"value4");
	
		engine.addTuples("input1",t1,t2); // DSM engine push to platform, first delta comes out at this point
		
		ITupleStorage storage = engine.getTupleStorage(); 
		
		// No clause rule condition met (would need a verifier running the same rule set).
		// So should be no transports going out from the test engine
		ITupleSet resultTuples = storage.queryAll(engine.getApplicationDescriptor(),"out1");
		Assert.assertTrue(resultTuples.size()==0);
		
		// So all the data we expect should be buffered on the output side of the engine
		resultTuples = storage.queryAll(engine.getApplicationDescriptor(),"internal");
		Assert.assertTrue(resultTuples.size()==2);
		
		sleep(1000);
		
		// Should be single addition of two in output tuple table of the internal
		Assert.assertTrue(verifier.getTuplesAdded().size()==1);
		Assert.assertTrue(verifier.getTuplesDeleted().size()==0); // No deletions expected
		
		resultTuples = verifier.getTuplesAdded().get(0);
		Assert.assertTrue(resultTuples!=null);
		Assert.assertTrue(resultTuples.size()==2);
		
		// Verify first tuple was from original set
		ITuple t3 = resultTuples.get(0);
		Assert.assertTrue(t3.equals(t1) || t3.equals(t2));
		
		verifier.stop();
		engine.stop();
	}
	
	/**
	 * Verify basic end actions work. The two input tuples
	 * should end up in the output.
	 */
	@Test
	public void testSQLPersistentAddWithEndModifier() throws DSMException, IOException {
		String rules =
				"PERSISTENT\n" +
				"output1: CREATE TABLE output1 (c1 varchar(128), c2 varchar(128));\n" +
				"INPUT\n" +
				"input1: CREATE TABLE input1 (c1 varchar(128), c2 varchar(128));\n" +
				"CLAUSE\n" +
				"output1[DELETE]: SELECT * FROM output1;\n" +
				"output1[END]: SELECT * FROM input1;\n";
		
		ITestRuleEngine engine = getEngineSQL(rules);
		
		engine.start();

		ITuple t1 = new Tuple("value1","value2");
		// t2's first column equals t1's second, but the two tuples are still distinct.
		ITuple t2 = new Tuple("value2","value4");
	
		engine.addTuples("input1",t1,t2);
		
		ITupleStorage storage = engine.getTupleStorage(); 
		
		ITupleSet resultTuples = storage.queryAll(engine.getApplicationDescriptor(),"output1");
		
		engine.stop();
		
		Assert.assertTrue(resultTuples!=null);

		Assert.assertTrue(resultTuples.size()==2);
		
		ITuple t3 = resultTuples.get(0);
	
		Assert.assertTrue(t2.equals(t3) || t1.equals(t3));
	}

	@Test
	public void testSQLBlock() throws DSMException, IOException {
		String rules =
				"PERSISTENT\n" +
				"output1: CREATE TABLE output1 (c1 varchar(128), c2 varchar(128));\n" +
				"TRANSIENT\n" +
				"temporary1: CREATE TABLE temporary1 (c1 varchar(128), c2 varchar(128));\n" +
				"INPUT\n" +
				"input1: CREATE TABLE input1 (c1 varchar(128), c2 varchar(128));\n" +
				"CLAUSE\n" +
				"BLOCK\n" +
				"temporary1: SELECT * FROM input1;\n" +
				"BLOCK\n" +
				"output1[END]: SELECT * FROM temporary1;\n";
		
		ITestRuleEngine engine = getEngineSQL(rules);
		
		engine.start();

		ITuple t1 = new Tuple("value1","value2");
		ITuple t2 = new Tuple("value3","value4");
	
		engine.addTuples("input1",t1,t2);
		
		ITupleStorage storage = engine.getTupleStorage(); 
		
		ITupleSet resultTuples = storage.queryAll(engine.getApplicationDescriptor(),"output1");
		
		engine.stop();
		
		Assert.assertTrue(resultTuples!=null);
		
		Assert.assertTrue(resultTuples.size()==2);
		
		ITuple t3 = resultTuples.get(0);
		
		Assert.assertTrue(t3.equals(t1) || t3.equals(t2));
		
		// Restarts the stopped engine; it must accept input again, though output1 is not checked
		// afterwards.
		engine.start();
		
		// Make sure can add from same engine (engine)
		engine.addTuples("input1",t1,t2);
		
		engine.stop();
	}
	
	@Override
	protected ITransportTupleVerifier getTupleVerifier(String appNameSpace, String instanceID, ITestRuleEngine engine,
			String ruleStr) throws DSMException, IOException {
	        DSMSQLParser parser = new DSMSQLParser();
	        // The verifier parses its own copy of the same rules text rather than sharing the
	        // engine's definition.
	        DSMSQLDefinition verifiersDef = parser.parse(new StringReader(ruleStr));
		return new DSMTupleVerifier(new ApplicationDescriptor(appNameSpace, instanceID), verifiersDef);
	}

}
