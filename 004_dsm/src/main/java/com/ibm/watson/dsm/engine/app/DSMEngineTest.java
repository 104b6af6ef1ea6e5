/*
 * Supplies DSM-language engines and verifiers to the inherited rule-engine test base, and adds
 * tests for the peers system table, the peer_changes table and action callbacks. Each test builds
 * engines from inline rule text, starts them, feeds tuples with addTuples, then queries their
 * storage or checks static flags before stopping them. Peer tests rely on fixed sleeps so engines
 * can find each other. The static fields below are shared between testActions and the static
 * ruleAction callback that the engine invokes.
 */
package com.ibm.watson.dsm.engine.app;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.engine.IRuleEngine;
import com.ibm.watson.dsm.engine.TupleState;
import com.ibm.watson.dsm.engine.parser.dsm.DSMDefinition;
import com.ibm.watson.dsm.engine.parser.dsm.DSMParser;
import com.ibm.watson.dsm.engine.parser.dsm.internal.StatementAggregator;
import com.ibm.watson.dsm.platform.ApplicationDescriptor;
import com.ibm.watson.dsm.platform.tuples.IReadOnlyTupleStorage;
import com.ibm.watson.dsm.platform.tuples.ITuple;
import com.ibm.watson.dsm.platform.tuples.ITupleEntry;
import com.ibm.watson.dsm.platform.tuples.ITupleSet;
import com.ibm.watson.dsm.platform.tuples.ITupleStorage;
import com.ibm.watson.dsm.platform.tuples.Tuple;

import java.io.IOException;
import java.io.StringReader;

import junit.framework.Assert;

import org.junit.Test;

public class DSMEngineTest extends AbstractRuleEngineTest {

	/**
	 * Passed to every engine this class creates through getRuleEngine.
	 */
	static final boolean USE_INTERNAL_REGISTRY = false;
	
	@Override
	public ITestRuleEngine getRuleEngine(String appName, String instanceID, String rules) throws DSMException, IOException {
		return TestDSMRuleEngine.getRuleEngine(appName, instanceID, rules, USE_INTERNAL_REGISTRY);
	}
	
	protected class TestDSMDefinition extends DSMDefinition {
		protected TestDSMDefinition() {
			super(new StatementAggregator());
		}
	}

	@Override
	protected ITransportTupleVerifier getTupleVerifier(String appNameSpace, String instanceID, ITestRuleEngine engine,
			String rulesFile) throws DSMException {
		// The engine must be a TestDSMRuleEngine, or this cast throws ClassCastException.
		DSMDefinition enginesDef = ((TestDSMRuleEngine)engine).dsm;
		// The verifier's definition is rebuilt by printing the engine's definition as rule text
		// and parsing it again, so it runs the same rules as a separate object; the rulesFile
		// argument is not read.
		String ruleStr = enginesDef.toRuleString();
		DSMDefinition verifiersDef;
		try {
			verifiersDef = DSMParser.parse(new StringReader(ruleStr));
		} catch (IOException e) {
			// An IOException from parsing the printed text is wrapped so callers only see
			// DSMException.
			throw new DSMException("Couldnt get our own DSM definition",e);
		} 
		return new DSMTupleVerifier(new ApplicationDescriptor(appNameSpace, instanceID), verifiersDef);
	}
	
	@Test
	public void testPeerTable() throws DSMException, IOException {
		// Test Description: Two engines winds up pointed at each other, 
		//                   rule with output peers(x,y) must have each peer
		//				     output 3 tuples.
		
		// Set up two engines, let them talk, and have each put an entry into output1
		String dsmRules = 
				"system peers(char[128] nodes, char[128] relationship);" + 
				"input input1(int x, int y);\n" + 
				"persistent output1(char[128] x, char[128] y);\n" + 
				"output1(n,r) += peers(n,r);\n";
		// Both engines share the application name and differ only by instance ID, which is what
		// makes them peers of each other.
		ITestRuleEngine engine1 = getRuleEngine("engine-junit-test", "engine1", dsmRules);
		ITestRuleEngine engine2 = getRuleEngine("engine-junit-test", "engine2", dsmRules);
		engine1.start();
		engine2.start();
		
		try {
			// Gives the two engines time to discover each other before any rule runs.
			Thread.sleep(1000);
		} catch (InterruptedException e1) {
		}
		
		// The rule never reads input1, so these values do not matter; the tuple only gives engine1
		// an input to evaluate.
		ITuple t1 = new Tuple(new Integer(1), new Integer(2));
		engine1.addTuples("input1",t1);
		
		ITupleStorage storage = engine1.getTupleStorage(); 
		// Queried before the engines stop, while the result still reflects the running peer set.
		ITupleSet resultTuples = storage.queryAll(engine1.getApplicationDescriptor(), "output1");
		
		engine1.stop();
		engine2.stop();
		
		Assert.assertTrue(resultTuples!=null);
		
		Assert.assertTrue("Results="+resultTuples, resultTuples.size()==3);
	}

	@Test
	public void testPeerDeltasTable() throws DSMException, IOException {
		// Test Description: One machine set up, peer deltas table will show addition when
		//					second machine comes up, and will show removed when second
		//                  machine goes down.
		
		String dsmRules = 
			"system peer_changes(char[128] node, char[128] status);" + 
			"input clear(char[128] anything);\n" +
			"input dummy(char[128] anything);\n" +
			"persistent output1(char[128] node, char[128] status);\n" + 
		    "output1(n,r) if peer_changes(n,r);\n" +
			"output1(n,r) if prev output1(n,r), not clear(*);";

		ITestRuleEngine engine1 = getRuleEngine("engine-junit-test", "engine1", dsmRules);
		ITestRuleEngine engine2 = getRuleEngine("engine-junit-test", "engine2", dsmRules);
		
		engine1.start();
		// Tracks whether engine1 still needs stopping, so the outer finally does not stop it a
		// second time after the inner block has stopped it.
		boolean engine1Running = true;
		try {
			engine1.setMonitoringInterval(1000);
			
			// Null expected values mean output1 must be empty, since no peer has appeared yet.
			checkExpectedTopology(engine1, "output1", null, null);
			
			ITuple t1 = new Tuple("any thing");
			// Drives an evaluation with no peer around; output1 must still be empty afterwards.
			engine1.addTuples("dummy",t1);
			
			checkExpectedTopology(engine1, "output1", null, null);
			
			engine2.start();
			try {
				engine2.setMonitoringInterval(1000);
				
				try {
					// 1500 ms exceeds the 1000 ms monitoring interval, so at least one monitor
					// cycle sees engine2 come up.
					Thread.sleep(1500);
				} catch (InterruptedException e1) {
				}
				
				checkExpectedTopology(engine1, "output1", "engine2", "added");
				checkExpectedTopology(engine2, "output1", null, null);

				
				engine2.addTuples("dummy",t1);
				
				engine1.stop();
				engine1Running = false;

				try {
					// A longer wait than for the addition, giving engine2 several monitor cycles
					// to notice engine1 has gone.
					Thread.sleep(4000);
				} catch (InterruptedException e1) {
				}
				
				checkExpectedTopology(engine2, "output1", "engine1", "removed");
			} finally {
				engine2.stop();
			}
		} finally {
			if (engine1Running)
				engine1.stop();
		}
	}

	/**
	 * With a non-null column2Value, expects exactly one tuple whose first two columns, as strings,
	 * equal the given values; column1Value must then be non-null too, since equals against null
	 * fails. Otherwise the table must be empty.
	 */
	private void checkExpectedTopology(IRuleEngine engine,
			String tableName, String column1Value, String column2Value) throws DSMException {
		IReadOnlyTupleStorage storage = engine.getReadOnlyTupleStorage(); 
		ITupleSet resultTuples = storage.queryAll(engine.getApplicationDescriptor(), tableName);

		Assert.assertTrue(resultTuples!=null);
		if (tableName!=null && column2Value!=null) {
			Assert.assertTrue(resultTuples.size()==1);
			
			ITuple t = resultTuples.get(0);
			Assert.assertTrue(t.size()>=2);

			ITupleEntry te = t.get(0);
			Assert.assertTrue(te.getValueAsString().equals(column1Value));
			
			te = t.get(1);
			Assert.assertTrue(te.getValueAsString().equals(column2Value));
		} else {
			Assert.assertTrue(resultTuples.size()==0);
		}
	}

	/**
	 * Volatile because the asynchronous action may set it on another thread while the test thread
	 * reads it.
	 */
	static volatile boolean wasRuleActionCalled = false;
	static boolean isAsyncCall = false;
	/**
	 * The userData column value sent by testActions and checked by ruleAction.
	 */
	static final String actionUserData = "something";
	
	// Must be static for action call to work.
	public static void ruleAction(IRuleEngine engine, 
			TupleState be, TupleState en, 
			String userData,
			Integer i,
			Double d,
			Long l,
			Double f)
	{
		// Each argument after the engine and the two TupleStates lines up with an action column,
		// and must match the tuple testActions sends; the float column arrives as a Double, so
		// 3.0f is compared as 3.0.
		Assert.assertTrue(userData!=null);
		Assert.assertTrue(userData.equals(actionUserData));
		Assert.assertTrue(i.intValue()==0);
		Assert.assertTrue(d.doubleValue()==1.0);
		Assert.assertTrue(l.longValue()==2L);
		Assert.assertTrue(f.doubleValue()==3.0);
		
		if (isAsyncCall) {
			try {
				// Delays the asynchronous call by 100 ms so the test can see the flag still false
				// right after addTuples returns.
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		
		wasRuleActionCalled = true;
	}
	
	@Test
	public void testActions() throws DSMException, IOException, InterruptedException {
		// The action columns are a synchronous flag, a method name written as class name plus "."
		// plus method, then the values handed to that method.
		String dsmRules = 
			"input to_call(int synchronous, char[128] method, char[128] s, int i, double d, long l, float f);\n" + 
			"action actions(int synchronous, char[128] method, char[128] userData, int i, double d, long l, float f);\n" + 
			"actions(sync,m,s,i,d,l,f) if to_call(sync,m,s,i,d,l,f);\n";
		ITestRuleEngine engine1 = getRuleEngine("engine-junit-test", "engine1", dsmRules);
		engine1.start();
		try {
			
			wasRuleActionCalled = false;

			// Call method directly to test arg passing
			String method = getClass().getName()+"."+"ruleAction";
			// A synchronous flag of 1 makes the action finish before addTuples returns, which the
			// next assertion checks.
			ITuple t1 = new Tuple(Integer.valueOf(1), method, actionUserData, new Integer(0), new Double(1.0d), new Long(2L), new Float(3.0f));
			engine1.addTuples("to_call",t1);
			
			Assert.assertTrue(wasRuleActionCalled);
			
			ITupleSet actions = engine1.getTuples("actions");
			Assert.assertTrue(actions!=null);
			// Firing the action leaves no rows in the actions table.
			Assert.assertTrue(actions.size()==0); // Better not be anything in actions table
			
			wasRuleActionCalled = false;
			isAsyncCall = true;
			
			// Call method async
			t1 = new Tuple(Integer.valueOf(0), method, actionUserData, new Integer(0), new Double(1.0d), new Long(2L), new Float(3.0f));
			engine1.addTuples("to_call",t1);

			Assert.assertTrue(!wasRuleActionCalled); // Probably shouldn't be done yet
			
			// 150 ms outlasts the 100 ms delay inside ruleAction.
			Thread.sleep(150); // Wait long enough for action to probably be complete
			
			Assert.assertTrue(wasRuleActionCalled);
			
			// Call for non-existant method
			method = "foo.bar.ruleAction";
			
			// Nothing is asserted here; the test only requires that adding a tuple naming a class
			// that cannot be found does not throw.
			t1 = new Tuple(Integer.valueOf(0), method, actionUserData, new Integer(0), new Double(1.0d), new Long(2L), new Float(3.0f));
			engine1.addTuples("to_call",t1);
		} finally {
			engine1.stop();
		}
	}

}
