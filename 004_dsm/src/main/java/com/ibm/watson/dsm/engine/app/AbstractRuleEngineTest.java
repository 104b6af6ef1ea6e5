/*
 * Runs DSM rule programs through a rule engine and checks the tuples they produce. Most tests
 * build rule text as a string, get an engine for it from the subclass through getRuleEngine, start
 * it, feed input tuples with addTuples, query the engine's tuple storage for output relations,
 * stop it and assert on counts or values. Many tests come in V1 and V2 pairs: the same scenario is
 * written once with the +=, -= and := operators and once with if, and both feed one private helper
 * that holds the shared steps and assertions. Several helpers start and stop the same engine more
 * than once and keep using one storage object, so they also check what a persistent relation holds
 * after a restart. Timed rules and transport rules rely on sleeps between calls, so those tests
 * need the delays they use.
 */
package com.ibm.watson.dsm.engine.app;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.engine.IEvaluationListener;
import com.ibm.watson.dsm.engine.IRuleEngine;
import com.ibm.watson.dsm.engine.TupleState;
import com.ibm.watson.dsm.platform.tuples.ITuple;
import com.ibm.watson.dsm.platform.tuples.ITupleEntry;
import com.ibm.watson.dsm.platform.tuples.ITupleSet;
import com.ibm.watson.dsm.platform.tuples.ITupleSetDescriptor;
import com.ibm.watson.dsm.platform.tuples.ITupleStorage;
import com.ibm.watson.dsm.platform.tuples.Tuple;
import com.ibm.watson.dsm.platform.tuples.TupleEntryType;
import com.ibm.watson.dsm.platform.tuples.TupleSet;

import java.io.IOException;

import junit.framework.Assert;

import org.junit.Test;

/**
 * Base for engine-specific test classes: a subclass only has to supply getRuleEngine, and every
 * test here runs against whatever engine it returns.
 */
public abstract class AbstractRuleEngineTest extends AbstractSharingEngineTest {
	
	
	/**
	 * Builds a rule that copies input1 into persistent output1 through choose(request) or
	 * choose(request,minimum), adds fromCount tuples and asserts that output1 then holds
	 * expectedCount tuples. For example, fromCount 10, request 5, minimum 1 gives the rule suffix
	 * choose(5), and 5 output tuples are expected. The result set is returned, but the tests here
	 * only use the assertion.
	 */
	private ITupleSet dsmAppendChooser(int fromCount, int request, int minimum, int expectedCount)  throws DSMException, IOException{
		String dsmRules = "input input1(int x, int y);\npersistent output1(int x, int y);\noutput1(x,y) += input1(x,y) : choose(XXXX);\n";
		String chooseArgs = new StringBuilder().append(request).toString();
		// The minimum is written only when it is above 1, so a minimum of 0 or 1 produces the same
		// one-argument choose.
		if (minimum > 1)
			chooseArgs = new StringBuilder(chooseArgs).append(",").append(minimum).toString();
		// Puts the choose arguments in place of the XXXX placeholder in the rule text.
		dsmRules = dsmRules.replace("XXXX", chooseArgs);
		ITestRuleEngine engine = getRuleEngine("engine-junit-test", "engine", dsmRules);
		engine.start();
		ITuple tuples[] = new ITuple[fromCount];
		// Every tuple is (i, i+1), so all fromCount tuples differ and none can merge as
		// duplicates; for fromCount 4 they are (0,1), (1,2), (2,3) and (3,4).
		for (int i = 0; i < fromCount; i++){
			tuples[i] = new Tuple(new Integer(i), new Integer(i+1));
		}
		engine.addTuples("input1", tuples);
		ITupleStorage storage = engine.getTupleStorage();
		// The query runs before stop, so it sees the state left by the evaluation that addTuples
		// triggered.
		ITupleSet resultTuples = storage.queryAll(engine.getApplicationDescriptor(), "output1");
		engine.stop();
		int size = resultTuples.size();
		// The message carries all four inputs, so a failure shows which case of the calling test
		// broke.
		Assert.assertTrue("Failed choosing "+request+" tuples from "+fromCount+" tuples with a min result size of "+minimum+". Expected "+expectedCount+" but got "+size, size == expectedCount);
		return resultTuples; 
	}
	
	@Test
	public void testV1StartStop() throws DSMException, IOException{
		
		// Plain copy rule: each input1 tuple becomes one output1 tuple.
		String dsmRules = "input input1(int x, int y);\npersistent output1(int x, int y);\noutput1(x,y) += input1(x,y);\n";
		ITestRuleEngine engine = getRuleEngine("engine-junit-test", "engine", dsmRules);
		ITupleStorage storage = engine.getTupleStorage();
		
		engine.start();
		ITuple t1 = new Tuple(new Integer(1), new Integer(2));
		ITupleSetDescriptor td1 = storage.getDescriptor(engine.getApplicationDescriptor(), "input1");
		// Wraps the tuple in a TupleSet bound to input1's descriptor from storage, the set-based
		// form of addTuples, not the relation-name form.
		ITupleSet tset1 = new TupleSet(td1, t1);
		engine.addTuples(tset1);
		ITupleSet resultTuples = storage.queryAll(engine.getApplicationDescriptor(), "output1");
		engine.stop();
		Assert.assertTrue(resultTuples.size() == 1);
		
		// Restarts the same engine with no new input and expects output1 to be empty, so a stop
		// and start does not keep the persistent tuple from the first run.
		engine.start();
		resultTuples = storage.queryAll(engine.getApplicationDescriptor(), "output1");
		engine.stop();
		Assert.assertTrue(resultTuples.size() == 0);
		
	}
		

	/**
	 * Fills output1 with fromCount tuples through input1, then sends the same tuples to input2,
	 * whose delete rule is limited by choose(requestedDeletes[,minimumDeletes]). It asserts that
	 * all fromCount tuples arrived first and that expectedRemainingCount are left after the
	 * deletes. As in the append helper, a minimum of 0 or 1 leaves the choose with a single
	 * argument.
	 */
	private ITupleSet dsmV1DeleteChooser(int fromCount, int requestedDeletes, int minimumDeletes, int expectedRemainingCount)  throws DSMException, IOException{
		String dsmRules = "input input1(int x, int y);\ninput input2(int x, int y);\npersistent output1(int x, int y);\noutput1(x,y) += input1(x,y);\noutput1(x,y) -= input2(x,y) : choose(XXXX);\n";
		String chooseArgs = new StringBuilder().append(requestedDeletes).toString();
		if (minimumDeletes > 1)
			chooseArgs = new StringBuilder(chooseArgs).append(",").append(minimumDeletes).toString();
		dsmRules = dsmRules.replace("XXXX", chooseArgs);
		ITestRuleEngine engine = getRuleEngine("engine-junit-test", "engine", dsmRules);
		engine.start();
		ITuple tuples[] = new ITuple[fromCount];
		for (int i = 0; i < fromCount; i++){
			tuples[i] = new Tuple(new Integer(i), new Integer(i+1));
		}
		engine.addTuples("input1", tuples);
		ITupleStorage storage = engine.getTupleStorage();
		ITupleSet resultTuples = storage.queryAll(engine.getApplicationDescriptor(), "output1");
		// The size is taken before the deletes because resultTuples is replaced by the second
		// query.
		int size = resultTuples.size();
		engine.addTuples("input2", tuples);
		resultTuples = storage.queryAll(engine.getApplicationDescriptor(), "output1");
		int remaining = resultTuples.size();
		engine.stop();
		// Both checks run after stop; the first confirms the add step worked, so a wrong remaining
		// count can be blamed on the delete rule.
		Assert.assertTrue(size == fromCount);
		Assert.assertTrue("Failed deleting "+requestedDeletes+" tuples from "+fromCount+" tuples with a min result size of "+minimumDeletes+". Expected "+expectedRemainingCount+" remaining, but got "+remaining, remaining == expectedRemainingCount);
		return resultTuples; 
	}

	
	
	@Test
	public void testV1ABSFunction() throws DSMException, IOException{
		
		// Integer ABS: input -1 and input 1 both give 1.
		String dsmRules = "persistent output1(int c);\ninput input1(int c1);\noutput1(ABS(x)) += input1(x);\n";
		functionTestHelp(dsmRules, "input1", "output1", new Integer(-1), new Integer(1));
		functionTestHelp(dsmRules, "input1", "output1", new Integer(1), new Integer(1));

		dsmRules = "persistent output1(float c);\ninput input1(float c1);\noutput1(ABS(x)) += input1(x);\n";
		// A float input of -2.0 is expected to come back as the Double 2.0, so functionTestHelp
		// also requires the output entry to have the Double type.
		functionTestHelp(dsmRules, "input1", "output1", new Float(-2.0F), new Double(2.0));

		dsmRules = "persistent output1(double c);\ninput input1(double c1);\noutput1(ABS(x)) += input1(x);\n";
		functionTestHelp(dsmRules, "input1", "output1", new Double(-2), new Double(2.0));
	}

	@Test
	public void testV1ABSFunction2() throws DSMException,  IOException{

		String dsmRules = "persistent output1(int c);\ninput input1(int c1);\noutput1(ABS(x)) += input1(x);\n";
		ITestRuleEngine engine = getRuleEngine("engine-junit-test", "engine", dsmRules);
		engine.start();
		int inValue = -1;
		int exptectecValue = 1;
		
		// The int is autoboxed into the one-field tuple.
		ITuple t1 = new Tuple(inValue);
		engine.addTuples("input1", t1);
		ITupleStorage storage = engine.getTupleStorage();
		ITupleSet resultTuples = storage.queryAll(engine.getApplicationDescriptor(), "output1");
		engine.stop();
		Assert.assertTrue(resultTuples.size() == 1);
		ITuple output = resultTuples.get(0);
		Assert.assertTrue(output != null);
		ITupleEntry entry = output.get(0);
		String strVal = entry.getValueAsString();
		Assert.assertTrue(strVal != null);
		int outValue = Integer.parseInt(strVal);
		Assert.assertTrue(outValue == exptectecValue);
	}


	
	@Test
	public void testV1DSMAppendChoose()  throws DSMException, IOException{
		// Worked cases in the order (from, request, minimum, expected): 10,5,1 gives choose(5) and
		// 5 rows, and 10,5,5 gives choose(5,5) and 5 rows. For 10,11,0 the request is more than
		// the 10 inputs, and all 10 are expected.
		dsmAppendChooser(10, 5, 1, 5);
		dsmAppendChooser(10, 5, 5, 5);
		dsmAppendChooser(10, 4, 0, 4);
		dsmAppendChooser(10, 11, 0, 10);
		// With only 4 inputs: choose(5) still yields all 4. choose(5,5) yields 0 because the
		// minimum of 5 cannot be met. choose(5,4) yields 4 because the minimum of 4 is met.
		dsmAppendChooser(4, 5, 1, 4);
		dsmAppendChooser(4, 5, 5, 0);
		dsmAppendChooser(4, 5, 4, 4);	
	}

	@Test
	public void testV1DSMDeleteChoose()  throws DSMException, IOException{
		// Cases in the order (from, requested, minimum, remaining): deleting 5 of 10 leaves 5, and
		// 4 of 4 with minimum 4 leaves 0. For 4,5,4 the minimum is met, so all 4 go and 0 remain.
		// For 4,5,5 the minimum of 5 cannot be met, so nothing is deleted and 4 remain.
		dsmV1DeleteChooser(10, 5, 1, 5);
		dsmV1DeleteChooser(4, 4, 4, 0);
		dsmV1DeleteChooser(4, 5, 4, 0);
		dsmV1DeleteChooser(4, 5, 5, 4);	
	}

	@Test
	public void testV1DSMNot1()  throws DSMException, IOException{
		// V1 form of the negation scenario: transient t1 and t2 are plain copies of input1, and
		// the final rule joins and negates over them instead of over input1 directly.
		String dsmRules = "input input1(int x, int y);\ntransient t1(int x, int y);\ntransient t2(int x, int y);\npersistent output1(int x, int y);\n"+
			"t1(x,y) := input1(x,y);\n"+
			"t2(x,y) := input1(x,y);\n"+
			"output1(y,z) += t1(x,y), t1(*,z), not t2(x,z);\n";
		dsmNot1(dsmRules);
	}
	
	@Test
	public void testV2DSMNot1a()  throws DSMException, IOException{
		// V2 form of the negation scenario, with the join and the negation on input1 directly.
		String dsmRules = "input input1(int x, int y);\npersistent output1(int x, int y);\n"+
			"output1(y,z) if input1(x,y), input1(*,z), not input1(x,z);\n";
		dsmNot1(dsmRules);
	}
	
	@Test
	public void testV2DSMNot1b()  throws DSMException, IOException{
		// Same rule with the negated literal written first; it expects the same two results, so
		// the order of body literals must not change the outcome.
		String dsmRules = "input input1(int x, int y);\npersistent output1(int x, int y);\n"+
			"output1(y,z) if not input1(x,z), input1(x,y), input1(*,z);\n";
		dsmNot1(dsmRules);
	}
	
	/**
	 * Feeds (1,2) and (2,3) and expects 2 outputs. Trace: x=1,y=2 with z=3 passes because
	 * input1(1,3) is absent, giving (2,3). x=2,y=3 with z=2 passes because input1(2,2) is absent,
	 * giving (3,2). The other two combinations fail the negation because input1(1,2) and
	 * input1(2,3) exist.
	 */
	private void dsmNot1(String dsmRules)  throws DSMException, IOException{
				
		ITestRuleEngine engine = getRuleEngine("engine-junit-test", "engine", dsmRules);
		engine.start();
		ITuple t1 = new Tuple( new Integer(1), new Integer(2));
		ITuple t2 = new Tuple( new Integer(2), new Integer(3));
		engine.addTuples("input1", t1, t2);
		ITupleStorage storage = engine.getTupleStorage();
		ITupleSet resultTuples = storage.queryAll(engine.getApplicationDescriptor(), "output1");
		engine.stop();
		Assert.assertTrue(resultTuples.size() == 2);
	}
	/**
	 * output1(0) is derived only while input1 is empty. The first run adds to input1 and expects
	 * no row. The second run adds only to input2, which the rule never names, and expects one row,
	 * so an arrival on any input relation triggers evaluation.
	 */
	public void testDSMNot2()  throws DSMException, IOException{
		String dsmRules = "input input1(int x);\ninput input2(int x);\npersistent output1(int x);\npersistent output2(int x);\n"+
			"output1(0) +=  not input1(*);\n";
		ITestRuleEngine engine = getRuleEngine("engine-junit-test", "engine", dsmRules);
		engine.start();
		ITuple t1 = new Tuple( new Integer(1));
		engine.addTuples("input1", t1);
		ITupleStorage storage = engine.getTupleStorage();
		ITupleSet resultTuples = storage.queryAll(engine.getApplicationDescriptor(), "output1");
		engine.stop();
		Assert.assertTrue(resultTuples.size() == 0);
		
		engine.start();
		engine.addTuples("input2", t1);
		resultTuples = storage.queryAll(engine.getApplicationDescriptor(), "output1");
		engine.stop();
		Assert.assertTrue(resultTuples.size() == 1);
	}

	
	@Test
	public void testV1EmptyJoin1()  throws DSMException, IOException{
		// The input2(*,*) literal binds no variables and only requires input2 to be non-empty, so
		// output1 depends on input2 existing while output2 does not.
		String dsmRules = "input input1(int x, int y);\ninput input2(int x, int y);\npersistent output1(int x, int y);\npersistent output2(int x, int y);\n"+
			"output1(x,y) += input1(x,y), input2(*,*);\n"+
			"output2(x,y) += input1(x,y);\n";
		emptyJoin1(dsmRules);
	}
	
	@Test
	public void testV2EmptyJoin1()  throws DSMException, IOException{
		String dsmRules = "input input1(int x, int y);\ninput input2(int x, int y);\npersistent output1(int x, int y);\npersistent output2(int x, int y);\n"+
			"output1(x,y) if input1(x,y), input2(*,*);\n"+
			"output2(x,y) if input1(x,y);\n";
		emptyJoin1(dsmRules);
	}
	/**
	 * First run: both inputs hold 2 tuples, so output1 and output2 each get 2. Second run: only
	 * input1 is sent. Output1 must be 0 because input2 has nothing, while output2 still gets 2.
	 */
	private void emptyJoin1(String dsmRules)  throws DSMException, IOException{
		ITestRuleEngine engine = getRuleEngine("engine-junit-test", "engine", dsmRules);
		ITupleStorage storage = engine.getTupleStorage();
		engine.start();
		ITuple t1 = new Tuple( new Integer(1), new Integer(2));
		ITuple t2 = new Tuple( new Integer(3), new Integer(4));
		ITupleSetDescriptor td1 = storage.getDescriptor(engine.getApplicationDescriptor(), "input1");
		ITupleSetDescriptor td2 = storage.getDescriptor(engine.getApplicationDescriptor(), "input2");
		ITupleSet input1 = new TupleSet(td1, t1, t2);
		ITupleSet input2 = new TupleSet(td2, t1, t2);
		engine.addTuples(input1, input2);
		ITupleSet output1Tuples = storage.queryAll(engine.getApplicationDescriptor(), "output1");
		ITupleSet output2Tuples = storage.queryAll(engine.getApplicationDescriptor(), "output2");
		engine.stop();
		Assert.assertTrue(output1Tuples.size() == 2);
		Assert.assertTrue(output2Tuples.size() == 2);
		
		engine.start();
		
		// Clears the stored tuples for this application before the second batch, so the second-run
		// counts come only from that batch.
		storage.clear(engine.getApplicationDescriptor());
		engine.addTuples(input1);
		output1Tuples = storage.queryAll(engine.getApplicationDescriptor(), "output1");
		output2Tuples = storage.queryAll(engine.getApplicationDescriptor(), "output2");
		engine.stop();
		Assert.assertTrue(output1Tuples.size() == 0);
		Assert.assertTrue(output2Tuples.size() == 2);
	}
	
	@Test
	public void testV2EmptyJoin2()  throws DSMException, IOException{
		// Each rule emits the constant (0,1) only while its input relation is empty. Input1
		// receives a tuple and input2 none, so 0 and 1 rows are expected.
		String dsmRules = "input input1(int x, int y);\ninput input2(int x, int y);\npersistent output1(int x, int y);\npersistent output2(int x, int y);\n"+
			"output1(0,1) if not input1(*,*);\n"+
			"output2(0,1) if not input2(*,*);\n";
		ITestRuleEngine engine = getRuleEngine("engine-junit-test", "engine", dsmRules);
		ITupleStorage storage = engine.getTupleStorage();
		engine.start();
		ITuple t1 = new Tuple( new Integer(1), new Integer(2));
		ITupleSetDescriptor td1 = storage.getDescriptor(engine.getApplicationDescriptor(), "input1");
		ITupleSet input1 = new TupleSet(td1, t1);
		engine.addTuples(input1);
		ITupleSet output1Tuples = storage.queryAll(engine.getApplicationDescriptor(), "output1");
		ITupleSet output2Tuples = storage.queryAll(engine.getApplicationDescriptor(), "output2");
		engine.stop();
		Assert.assertTrue(output1Tuples.size() == 0);
		Assert.assertTrue(output2Tuples.size() == 1);
	}
	
	@Test
	public void testV1EmptyNotJoin()  throws DSMException, IOException{
		String dsmRules = "input input1(int x, int y);\ninput input2(int x, int y);\npersistent output2(int x, int y);\npersistent output1(int x, int y);\n"+
			"output1(x,y) += input1(x,y), not input2(*,*);\n"+
			"output2(x,y) += input1(x,y);\n";
		emptyNotJoin(dsmRules);
	}
	
	@Test
	public void testV2EmptyNotJoin()  throws DSMException, IOException{
		String dsmRules = "input input1(int x, int y);\ninput input2(int x, int y);\npersistent output2(int x, int y);\npersistent output1(int x, int y);\n"+
			"output1(x,y) if input1(x,y), not input2(*,*);\n"+
			"output2(x,y) if input1(x,y);\n";
		emptyNotJoin(dsmRules);
	}
	/**
	 * Mirror of emptyJoin1 with the negation. When input2 is non-empty, output1 gets nothing. When
	 * the second run sends only input1, output1 gets both tuples. Output2 gets 2 in both runs. No
	 * storage clear is done here, so the second run relies on the restart for an empty input2.
	 */
	private void emptyNotJoin(String dsmRules)  throws DSMException, IOException{
		ITestRuleEngine engine = getRuleEngine("engine-junit-test", "engine", dsmRules);
		ITupleStorage storage = engine.getTupleStorage();
		engine.start();
		ITuple t1 = new Tuple( new Integer(1), new Integer(2));
		ITuple t2 = new Tuple( new Integer(3), new Integer(4));
		ITupleSetDescriptor td1 = storage.getDescriptor(engine.getApplicationDescriptor(), "input1");
		ITupleSetDescriptor td2 = storage.getDescriptor(engine.getApplicationDescriptor(), "input2");
		ITupleSet tset1 = new TupleSet(td1, t1, t2);
		ITupleSet tset2 = new TupleSet(td2, t1, t2);
		engine.addTuples(tset1, tset2);
		ITupleSet output1Tuples = storage.queryAll(engine.getApplicationDescriptor(), "output1");
		ITupleSet output2Tuples = storage.queryAll(engine.getApplicationDescriptor(), "output2");
		engine.stop();
		Assert.assertTrue(output1Tuples.size() == 0);
		Assert.assertTrue(output2Tuples.size() == 2);
		
		engine.start();
		engine.addTuples(tset1);
		output1Tuples = storage.queryAll(engine.getApplicationDescriptor(), "output1");
		output2Tuples = storage.queryAll(engine.getApplicationDescriptor(), "output2");
		engine.stop();
		Assert.assertTrue(output1Tuples.size() == 2);
		Assert.assertTrue(output2Tuples.size() == 2);
	}
	
	@Test
	public void testV1DSMNoDuplicates()  throws DSMException, IOException{
		// Two rules derive the same output1 tuple, once through transient t1 and once from input1,
		// so the same tuple is produced twice in one evaluation.
		String dsmRules = "input input1(int x, int y);\ntransient t1(int x, int y);\npersistent output1(int x, int y);\n"+
			"t1(x,y) := input1(x,y);\n"+
			"output1(y,z) += t1(y,z);\n"+
			"output1(y,z) += input1(y,z);\n";
		dsmNoDuplicates(dsmRules);
	}
	
	@Test
	public void testV2DSMNoDuplicates()  throws DSMException, IOException{
		// Two identical rules, so each input tuple is derived twice.
		String dsmRules = "input input1(int x, int y);\npersistent output1(int x, int y);\n"+
			"output1(y,z) if input1(y,z);\n"+
			"output1(y,z) if input1(y,z);\n";
		dsmNoDuplicates(dsmRules);
	}
	/**
	 * Sends two equal (1,2) tuples and expects one output row. The second run sends (1,2) again
	 * and still expects one, so output1 keeps no duplicate rows.
	 */
	private void dsmNoDuplicates(String dsmRules)  throws DSMException, IOException{
		ITestRuleEngine engine = getRuleEngine("engine-junit-test", "engine", dsmRules);
		engine.start();
		ITuple t1 = new Tuple( new Integer(1), new Integer(2));
		ITuple t2 = new Tuple( new Integer(1), new Integer(2));
		engine.addTuples("input1", t1, t2);
		ITupleStorage storage = engine.getTupleStorage();
		ITupleSet resultTuples = storage.queryAll(engine.getApplicationDescriptor(), "output1");
		engine.stop();
		Assert.assertTrue(resultTuples.size() == 1);
		
		engine.start();
		t1 = new Tuple( new Integer(1), new Integer(2));
		engine.addTuples("input1", t1);
		storage = engine.getTupleStorage();
		resultTuples = storage.queryAll(engine.getApplicationDescriptor(), "output1");
		engine.stop();
		Assert.assertTrue(resultTuples.size() == 1);
	}
	
	@Test
	public void testV1DSMPersistentAddAndDelete() throws DSMException, IOException{
		// Adds to output1 from input1 and deletes from it through input2. Both use the same
		// tuples, so each phase checks how additions and deletions of equal tuples interact.
		// temporary1 is declared but not used by any rule.
		String dsmRules = "persistent output1(char[128] c1, char[128] c2);\ntransient temporary1(char[128] c1, char[128] c2);\ninput input1(char[128] c1, char[128] c2);\ninput input2(char[128] c1, char[128] c2);\n" +
				"output1(x,y) += input1(x,y);\noutput1(x,y) -= input2(x,y);\n";
		ITestRuleEngine engine = getRuleEngine("engine-junit-test", "engine", dsmRules);
		
		ITuple t1 = new Tuple("value1", "value2");
		ITuple t2 = new Tuple("value2", "value4");
		engine.start();
		engine.addTuples("input1", t1, t2);
		ITupleStorage storage = engine.getTupleStorage();
		ITupleSet resultTuples = storage.queryAll(engine.getApplicationDescriptor(), "output1");
		engine.stop();
		Assert.assertTrue(resultTuples != null);
		Assert.assertTrue(resultTuples.size() == 2);
		
		engine.start();
		// The add and the delete go in two separate calls, so the delete evaluates after the add
		// and empties output1.
		engine.addTuples("input1", t1, t2);
		engine.addTuples("input2", t1, t2);
		resultTuples = storage.queryAll(engine.getApplicationDescriptor(), "output1");
		engine.stop();
		Assert.assertTrue(resultTuples != null);
		Assert.assertTrue(resultTuples.size() == 0);
		
		engine.start();
		ITupleSetDescriptor td1 = storage.getDescriptor(engine.getApplicationDescriptor(), "input1");
		ITupleSetDescriptor td2 = storage.getDescriptor(engine.getApplicationDescriptor(), "input2");
		ITupleSet tset1 = new TupleSet(td1, t1, t2);
		ITupleSet tset2 = new TupleSet(td2, t1, t2);
		// Both sets go in one call; the test expects 2 rows afterwards, not 0, so the outcome
		// depends on whether the add and the delete arrive in the same call.
		engine.addTuples(tset1, tset2);
		resultTuples = storage.queryAll(engine.getApplicationDescriptor(), "output1");
		engine.stop();
		Assert.assertTrue(resultTuples != null);
		Assert.assertTrue(resultTuples.size() == 2);
		
		engine.start();
		// After one add call, a combined add-and-delete call is still expected to leave the 2
		// tuples in place.
		engine.addTuples(tset1);
		engine.addTuples(tset1, tset2);
		resultTuples = storage.queryAll(engine.getApplicationDescriptor(), "output1");
		engine.stop();
		Assert.assertTrue(resultTuples != null);
		Assert.assertTrue(resultTuples.size() == 2);
	}
	
	@Test
	public void testV1DSMPersistentAddWithMsecModifiedDelete() throws DSMException, IOException{
		// The delete rule removes output1 tuples through the MSEC=500 modifier. The engine is not
		// stopped between the three adds, so the rule's timing carries across the addTuples calls
		// of one run.
		String dsmRules = "persistent output1(char[128] c1, char[128] c2);\ninput input1(char[128] c1, char[128] c2);\ninput input2(char[128] c1, char[128] c2);\n" +
				"output1(x,y) += input1(x,y);\noutput1(x,y) -= output1(x,y) : [MSEC=500] ;\n";
		ITestRuleEngine engine = getRuleEngine("engine-junit-test", "engine", dsmRules);
		
		engine.start();
		ITuple t1 = new Tuple("value1", "value2");
		engine.addTuples("input1", t1);

		ITupleStorage storage = engine.getTupleStorage();
		ITupleSet resultTuples = storage.queryAll(engine.getApplicationDescriptor(), "output1");
		Assert.assertTrue(resultTuples != null);
		Assert.assertTrue(resultTuples.size() == 1);
		
		t1 = new Tuple("value3", "value4");
		engine.addTuples("input1", t1);

		storage = engine.getTupleStorage();
		resultTuples = storage.queryAll(engine.getApplicationDescriptor(), "output1");
		Assert.assertTrue(resultTuples != null);
		// Both tuples added within 500 ms are still present.
		Assert.assertTrue(resultTuples.size() == 2);
		
		// Waits beyond the 500 ms period, so the next evaluation is expected to apply the timed
		// delete.
		sleep(600);
		
		t1 = new Tuple("value5", "value6");
		engine.addTuples("input1", t1);
		storage = engine.getTupleStorage();
		resultTuples = storage.queryAll(engine.getApplicationDescriptor(), "output1");
		Assert.assertTrue(resultTuples != null);
		// Only one tuple is left after the timed evaluation.
		Assert.assertTrue(resultTuples.size() == 1);
		engine.stop();
	}
	
	@Test
	public void testV1DSMPersistentAddWithMsecModifier() throws DSMException, IOException{
		
		String dsmRules = "persistent output1(char[128] c1, char[128] c2);\ninput input1(char[128] c1, char[128] c2);\n" +
				"output1(x,y) += input1(x,y) : [MSEC=500] ;\n";
		dsmPersistentAddWithMsecModifier(dsmRules);
	}
	
	@Test
	public void testV2DSMPersistentAddWithMsecModifier() throws DSMException, IOException{
		
		String dsmRules = "persistent output1(char[128] c1, char[128] c2);\ninput input1(char[128] c1, char[128] c2);\n" +
				"output1(x,y) if input1(x,y) : [MSEC=500] ;\n";
		dsmPersistentAddWithMsecModifier(dsmRules);
	}
	
	/**
	 * The copy rule carries MSEC=500. The two adds made right after start are both expected to
	 * leave output1 empty. After an 800 ms wait, a third add is expected to leave exactly one row.
	 */
	private void dsmPersistentAddWithMsecModifier(String dsmRules) throws DSMException, IOException{
		
		ITestRuleEngine engine = getRuleEngine("engine-junit-test", "engine", dsmRules);
		
		engine.start();
		ITuple t1 = new Tuple("value1", "value2");
		engine.addTuples("input1", t1);

		ITupleStorage storage = engine.getTupleStorage();
		ITupleSet resultTuples = storage.queryAll(engine.getApplicationDescriptor(), "output1");
		Assert.assertTrue(resultTuples != null);
		Assert.assertTrue(resultTuples.size() == 0);
		
		t1 = new Tuple("value3", "value4");
		engine.addTuples("input1", t1);

		storage = engine.getTupleStorage();
		resultTuples = storage.queryAll(engine.getApplicationDescriptor(), "output1");
		Assert.assertTrue(resultTuples != null);
		Assert.assertTrue(resultTuples.size() == 0);
		
		sleep(800);
		
		t1 = new Tuple("value5", "value6");
	    // Prints a marker line to standard output just before the add that follows the delay, so
	    // that evaluation's log output can be found.
	    System.out.println("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
		engine.addTuples("input1", t1);
		storage = engine.getTupleStorage();
		resultTuples = storage.queryAll(engine.getApplicationDescriptor(), "output1");
		engine.stop();
		Assert.assertTrue(resultTuples != null);
		Assert.assertTrue(resultTuples.size() == 1);
	}
	
	@Test
	public void testV1DSMSelf() throws DSMException, IOException{
		String dsmRules = "persistent output1(char[128] c1, char[128] c2);\ninput input1(char[128] c1, char[128] c2);\n" +
		"output1(x,y+self) += input1(x,y);\n";
		dsmSelf(dsmRules);
	}
	
	@Test
	public void testV2DSMSelf() throws DSMException, IOException{
		String dsmRules = "persistent output1(char[128] c1, char[128] c2);\ninput input1(char[128] c1, char[128] c2);\n" +
		"output1(x,y+self) if input1(x,y);\n";
		dsmSelf(dsmRules);
	}
	
	/**
	 * Expects the first column unchanged and the second column equal to the input y followed by
	 * the engine's instance ID from its application descriptor. For example, with instance ID
	 * engine the second column would read value2engine.
	 */
	private void  dsmSelf(String dsmRules) throws DSMException, IOException{
		
		ITestRuleEngine engine = getRuleEngine("engine-junit-test", "engine", dsmRules);
		
		engine.start();
		String xValue = "value1";
		String yValue = "value2";
		ITuple t1 = new Tuple(xValue, yValue);
		engine.addTuples("input1", t1);

		ITupleStorage storage = engine.getTupleStorage();
		ITupleSet resultTuples = storage.queryAll(engine.getApplicationDescriptor(), "output1");
		engine.stop();
		Assert.assertTrue(resultTuples != null);
		Assert.assertTrue(resultTuples.size() == 1);
		ITuple t = resultTuples.get(0);
		Assert.assertTrue(t != null);
		String engineID = engine.getApplicationDescriptor().getInstanceID();
		String x = (String)t.get(0).getValueAsString();
		String y = (String)t.get(1).getValueAsString();
		Assert.assertTrue(x.equals(xValue));
		Assert.assertTrue(y.equals(yValue+engineID));
	}
	
	/**
	 * temporary1 is filled with := and feeds output1. After the evaluation output1 holds the row
	 * and temporary1 is queried as empty, so transient tuples are not kept once the step ends.
	 */
	public void testV1DSMTransientCleared() throws DSMException, IOException{
		String dsmRules = "input input1(char[128] c1, char[128] c2);\npersistent output1(char[128] c1, char[128] c2);\ntransient temporary1(char[128] c1, char[128] c2);\n" +
				"temporary1(x,y) := input1(x,y);\n"+
				"output1(x,y) += temporary1(x,y);\n";
		ITestRuleEngine engine = getRuleEngine("engine-junit-test", "engine", dsmRules);
		engine.start();
		ITuple t1 = new Tuple("value1", "value2");
		engine.addTuples("input1", t1);
		ITupleStorage storage = engine.getTupleStorage();
		ITupleSet resultTuples = storage.queryAll(engine.getApplicationDescriptor(), "output1");
		Assert.assertTrue(resultTuples != null);
		Assert.assertTrue(resultTuples.size() == 1);
		resultTuples = storage.queryAll(engine.getApplicationDescriptor(), "temporary1");
		Assert.assertTrue(resultTuples != null);
		Assert.assertTrue(resultTuples.size() == 0);
		engine.stop();
	}
	
	@Test
	public void testV1DSMTransportAdd() throws DSMException, IOException{
		// output1 is a transport relation and @x sends each derived tuple to the instance named in
		// its first column.
		String dsmRules = "transport output1(char[128] c1, char[128] c2);\npersistent internal(char[128] c1, char[128] c2);\ninput input1(char[128] c1, char[128] c2);\n" +
				"internal(x,y) += input1(x,y);\noutput1(x,y)@x += internal(x,y) ;\n"	;

		dsmTransportAdd(dsmRules);
	}
	
	@Test
	public void testV2DSMTransportAdd() throws DSMException, IOException{
		String dsmRules = "transport output1(char[128] c1, char[128] c2);\npersistent internal(char[128] c1, char[128] c2);\ninput input1(char[128] c1, char[128] c2);\n" +
				"internal(x,y) if input1(x,y);\noutput1(x,y)@x if internal(x,y) ;\n"	;
		dsmTransportAdd(dsmRules);
	}
	
	/**
	 * The input's first column is the verifier's instance name, so the derived output1 tuple is
	 * addressed to the verifier. Locally, output1 stays empty and only internal holds the row.
	 * After a 500 ms wait, the verifier is expected to have recorded exactly one add and no
	 * deletes.
	 */
	private void dsmTransportAdd(String dsmRules) throws DSMException, IOException{
		
		ITestRuleEngine engine = getRuleEngine("engine-junit-test", "engine", dsmRules);
		
		String verifierInstance = "verifier";
		ITransportTupleVerifier verifier = getTupleVerifier("engine-junit-test", verifierInstance, engine, dsmRules);
		engine.start();
		verifier.start();
		// The verifier must be ready before any input is sent, or a transported tuple could arrive
		// before it can record it.
		if (!verifier.waitUntilReady(engine)){
			Assert.fail("verifier did not become ready");
		}
		Assert.assertTrue(verifier.getTuplesAdded().size() == 0);
		Assert.assertTrue(verifier.getTuplesDeleted().size() == 0);
		ITuple t1 = new Tuple(verifierInstance, "value2");
		engine.addTuples("input1", t1);

		ITupleStorage storage = engine.getTupleStorage();
		ITupleSet resultTuples = storage.queryAll(engine.getApplicationDescriptor(), "output1");
		Assert.assertTrue(resultTuples.size() == 0);
		resultTuples = storage.queryAll(engine.getApplicationDescriptor(), "internal");
		Assert.assertTrue(resultTuples.size() == 1);
		sleep(500);
		Assert.assertTrue(verifier.getTuplesAdded().size() == 1);
		Assert.assertTrue(verifier.getTuplesDeleted().size() == 0);
		verifier.stop();
		engine.stop();
	}

	@Test
	public void testV1DSMTransportAddWithMsecModifier() throws DSMException, IOException{
		// Like the plain transport test, but sending is limited by MSEC=500.
		String dsmRules = "transport output1(char[128] c1, char[128] c2);\npersistent internal(char[128] c1, char[128] c2);\ninput input1(char[128] c1, char[128] c2);\n" +
				"internal(x,y) += input1(x,y);\noutput1(x,y)@x += internal(x,y) : [MSEC=500] ;\n"	;
		dsmTransportAddWithMsecModifier(dsmRules);
	}
	
	@Test
	public void testV2DSMTransportAddWithMsecModifier() throws DSMException, IOException{
		String dsmRules = "transport output1(char[128] c1, char[128] c2);\npersistent internal(char[128] c1, char[128] c2);\ninput input1(char[128] c1, char[128] c2);\n" +
				"internal(x,y) if input1(x,y);\ninternal(x,y) if prev internal(x,y);\noutput1(x,y)@x if internal(x,y) : [MSEC=500] ;\noutput1(x,y)@x if prev internal(x,y) : [MSEC=500] ;\n"	;
		dsmTransportAddWithMsecModifier(dsmRules);
	}
	
	/**
	 * The first tuple is not sent within 100 ms. After a further 600 ms a second tuple is added,
	 * and the verifier is expected to have received exactly one batch holding both tuples, the
	 * earlier one together with the new one.
	 */
	private void dsmTransportAddWithMsecModifier(String dsmRules) throws DSMException, IOException{
		
		ITestRuleEngine engine = getRuleEngine("engine-junit-test", "engine", dsmRules);
		
		String verifierInstance = "verifier";
		ITransportTupleVerifier verifier = getTupleVerifier("engine-junit-test", verifierInstance, engine, dsmRules);
		engine.start();
		verifier.start();
		if (!verifier.waitUntilReady(engine)){
			Assert.fail("verifier did not become ready");
		}
		
		ITuple t1 = new Tuple(verifierInstance, "value2");
		engine.addTuples("input1", t1);

		ITupleStorage storage = engine.getTupleStorage();
		ITupleSet resultTuples = storage.queryAll(engine.getApplicationDescriptor(), "output1");
		Assert.assertTrue(resultTuples.size() == 0);
		sleep(100);
		// Checked 100 ms after the add, still inside the 500 ms window, so nothing may have been
		// sent yet.
		Assert.assertTrue(verifier.getTuplesAdded().size() == 0);
		Assert.assertTrue(verifier.getTuplesDeleted().size() == 0);

		sleep(600);
		ITuple t2 = new Tuple(verifierInstance, "value3");
		engine.addTuples("input1", t2);

		sleep(100);
		Assert.assertTrue(verifier.getTuplesAdded().size() == 1);
		ITupleSet set = (ITupleSet)verifier.getTuplesAdded().get(0);
		// The single recorded batch is a set of 2 tuples, value2 and value3 for the verifier.
		Assert.assertTrue(set.size() == 2);
		resultTuples = (ITupleSet)verifier.getTuplesAdded().get(0);
		verifier.stop();
		engine.stop();
	}

	
	@Test
	public void testV1FunctionLocations() throws DSMException, IOException{
		// LENGTH in a condition after the colon: "1234" has length 4, which fails > 5, so a null
		// expected value means no row. "123456" passes and is copied through.
		String dsmRules = "persistent output1(char[65] c1);\ninput input1(char[65] c1);\noutput1(x) += input1(x) : LENGTH(x) > 5 ;\n";
		functionTestHelp(dsmRules, "input1", "output1", "1234", null);
		functionTestHelp(dsmRules, "input1", "output1", "123456", "123456");
		// The function is on the right of the comparison, so the test checks that a call works on
		// either side of the operator.
		dsmRules = "persistent output1(char[65] c1);\ninput  input1(char[65] c1);\noutput1(x) += input1(x) : 6 == LENGTH(x) ;\n";
		functionTestHelp(dsmRules, "input1", "output1", "123456", "123456");
		dsmRules = "persistent output1(char[65] c1);\ninput  input1(char[65] c1);\noutput1(x) += input1(x) : 0 == LENGTH(x) ;\n";
		functionTestHelp(dsmRules, "input1", "output1", "123456", null);
		// SUBSTR in the head: SUBSTR("123456",1,1) is expected to be "1", so positions start at 1.
		dsmRules = "persistent output1(char[65] c1);\ninput  input1(char[65] c1);\noutput1(SUBSTR(x,1,1)) += input1(x) ;\n";
		functionTestHelp(dsmRules, "input1", "output1", "123456", "1");
	}
	

	@Test
	public void testV1LENGTHFunction() throws DSMException, IOException{
		// LENGTH("123456") is 6 as an Integer. In a double column, LENGTH(x)+1 is expected as the
		// Double 7.
		String dsmRules = "persistent output1(int c);\ninput input1(char[65] c1);\noutput1(LENGTH(x)) += input1(x);\n";
		functionTestHelp(dsmRules, "input1", "output1", "123456", new Integer(6));
		dsmRules = "persistent output1(double c);\ninput input1(char[65] c1);\noutput1(LENGTH(x)+1) += input1(x);\n";
		functionTestHelp(dsmRules, "input1", "output1", "123456", new Double(7));
	}
	
	@Test
	public void testV2LENGTHFunction() throws DSMException, IOException{
		String dsmRules = "persistent output1(int c);\ninput input1(char[65] c1);\noutput1(LENGTH(x)) if input1(x);\n";
		functionTestHelp(dsmRules, "input1", "output1", "123456", new Integer(6));
		dsmRules = "persistent output1(double c);\ninput input1(char[65] c1);\noutput1(LENGTH(x)+1) if input1(x);\n";
		functionTestHelp(dsmRules, "input1", "output1", "123456", new Double(7));
	}
	
	@Test
	public void testV1LOCATEFunction() throws DSMException, IOException{
		// LOCATE("23","123456") is expected to be 2, and LOCATE("23","23456") to be 1, so the
		// position returned starts at 1.
		String dsmRules = "persistent output1(int c);\ninput input1(char[65] c1);\noutput1(LOCATE(\"23\",x)) += input1(x);\n";
		functionTestHelp(dsmRules, "input1", "output1", "123456", new Integer(2));
		dsmRules = "persistent output1(double c);\ninput input1(char[65] c1);\noutput1(LOCATE(\"23\",x)) += input1(x);\n";
		functionTestHelp(dsmRules, "input1", "output1", "23456", new Double(1));
	}

	@Test
	public void testV1MODFunction() throws DSMException, IOException{
		// MOD(7,3)=1 and MOD(6,3)=0. MOD(-7,3) is expected to be -1, so the result takes the sign
		// of the dividend, as Java's % does.
		String dsmRules = "persistent output1(int c);\ninput input1(int c1);\noutput1(MOD(x,3)) += input1(x);\n";
		functionTestHelp(dsmRules, "input1", "output1", new Integer(7), new Integer(1));
		functionTestHelp(dsmRules, "input1", "output1", new Integer(-7), new Integer(-1));
		functionTestHelp(dsmRules, "input1", "output1", new Integer(6), new Integer(0));
	}
	
	@Test
	public void testV1COUNTFunction() throws DSMException, IOException{
		// COUNT over a single input tuple gives 1.
		String dsmRules = "persistent output1(int c);\ninput input1(int c1);\noutput1(COUNT(x)) if input1(x);\n";
		functionTestHelp(dsmRules, "input1", "output1", new Integer(7), new Integer(1));
		// When the condition x==0 rejects the only input, 7, the test still expects exactly one
		// row, holding 0.
		dsmRules = "persistent output1(int c);\ninput input1(int c1);\noutput1(COUNT(x)) if input1(x) : x==0;\n";
		functionTestHelp(dsmRules, "input1", "output1", new Integer(7), new Integer(0));
	}
	
	@Test
	public void testV1SUBSTRFunction() throws DSMException, IOException{
		// SUBSTR(x,3,2) takes 2 characters from position 3: "123456" gives "34". With length
		// LENGTH(x)-3 = 3 it gives "345".
		String dsmRules = "persistent output1(char[65] c);\ninput input1(char[65] c1);\noutput1(SUBSTR(x,3,2)) += input1(x);\n";
		functionTestHelp(dsmRules, "input1", "output1", "123456", "34");
		dsmRules = "persistent output1(char[65] c);\ninput input1(char[65] c1);\noutput1(SUBSTR(x,3,LENGTH(x)-3)) += input1(x);\n";
		functionTestHelp(dsmRules, "input1", "output1", "123456", "345");
	}

	@Test
	public void testV2MINMAXFunction() throws DSMException, IOException{
		// interm holds the input value plus "a" and "b", which come from rules over the system
		// relation peers with a Self row. The MIN and MAX rules come after block. MIN of {c, a, b}
		// is expected to be "a" and MAX to be "c", so these results depend on the peers rules
		// having fired before the aggregates are taken.
		String dsmRules = "system peers(char[128] nodes, char[128] relationship);\npersistent output1(char[65] c);\npersistent output2(char[65] c);\npersistent interm(char[65] c);\ninput input1(char[65] c1);\n" +
				"interm(x) if input1(x);\n" +
				"interm(\"a\") if peers(*,\"Self\");\n" +
				"interm(\"b\") if peers(*,\"Self\");\n" +
				"block;\n" +
				"output1(MIN(x)) if interm(x);\n"+
				"output2(MAX(x)) if interm(x);\n";
		functionTestHelp(dsmRules, "input1", "output1", "c", "a");
		functionTestHelp(dsmRules, "input1", "output2", "c", "c");
		
		// Integer version: interm is {3, 1, 2}, MIN is expected to be 1 and MAX 3. The int
		// arguments below are autoboxed to Integer.
		dsmRules = "system peers(char[128] nodes, char[128] relationship);\npersistent output1(int c);\npersistent output2(int c);\npersistent interm(int c);\ninput input1(int c1);\n" +
				"interm(x) if input1(x);\n" +
				"interm(1) if peers(*,\"Self\");\n" +
				"interm(2) if peers(*,\"Self\");\n" +
				"block;\n" +
				"output1(MIN(x)) if interm(x);\n"+
				"output2(MAX(x)) if interm(x);\n";
		functionTestHelp(dsmRules, "input1", "output1", 3, 1);
		functionTestHelp(dsmRules, "input1", "output2", 3, 3);
	}

	
	/**
	 * Runs one rule program on a one-field input tuple and checks the first entry of the only
	 * output row. A null expectedValue means the output relation must be empty. Otherwise the
	 * entry's TupleEntryType must match the Java class of expectedValue, and its string form,
	 * parsed to that type, must equal it. Any other class of expectedValue fails the test.
	 */
	private void functionTestHelp(String dsmRules, String inputTable, String outputTable, Object inValue, Object expectedValue)
		throws DSMException, IOException{
		ITestRuleEngine engine = getRuleEngine("engine-junit-test", "engine", dsmRules);
		engine.start();
		
		ITuple t1 = new Tuple(inValue);
		engine.addTuples(inputTable, t1);
		ITupleStorage storage = engine.getTupleStorage();
		ITupleSet resultTuples = storage.queryAll(engine.getApplicationDescriptor(), outputTable);
		engine.stop();
		// The null check must come before the size-1 check, since the cases that expect nothing
		// use null.
		if (expectedValue == null){
			Assert.assertTrue(resultTuples.size() == 0);
			return;
		}
		Assert.assertTrue(resultTuples.size() == 1);
		ITuple output = resultTuples.get(0);
		Assert.assertTrue(output != null);
		ITupleEntry entry = output.get(0);
		String strVal = entry.getValueAsString();
		Assert.assertTrue(strVal != null);
		if (expectedValue instanceof Integer){
			Assert.assertTrue(entry.getType().equals(TupleEntryType.Integer));
			int outValue = Integer.parseInt(strVal);
			Assert.assertTrue(outValue == ((Integer)expectedValue).intValue());
		}
		else if (expectedValue instanceof Float){
			Assert.assertTrue(entry.getType().equals(TupleEntryType.Float));
			float outValue = Float.parseFloat(strVal);
			// Exact equality is used; the expected values in these tests are whole numbers, which
			// float and double represent exactly.
			Assert.assertTrue(outValue == ((Float)expectedValue).floatValue());
		}
		else if (expectedValue instanceof Double){
			Assert.assertTrue(entry.getType().equals(TupleEntryType.Double));
			double outValue = Double.parseDouble(strVal);
			Assert.assertTrue(outValue == ((Double)expectedValue).doubleValue());
		}
		else if (expectedValue instanceof String){
			Assert.assertTrue(entry.getType().equals(TupleEntryType.String));
			Assert.assertTrue(strVal.equals((String)expectedValue));
		}
		else
			Assert.fail("Unexpected type");
	}

	@Test
	public void testV2Prev() throws DSMException, IOException{
		// output1 copies input1 and also keeps every row it held in the previous evaluation.
		// output2 takes only the previous output1 rows.
		String dsmRules = "persistent output1(char[128] c1, char[128] c2);\npersistent output2(char[128] c1, char[128] c2);\ninput input1(char[128] c1, char[128] c2);\n" +
		"output1(x,y) if input1(x,y);\noutput1(x,y) if prev output1(x,y);\noutput2(x,y) if prev output1(x,y);\n";
		
		ITestRuleEngine engine = getRuleEngine("engine-junit-test", "engine", dsmRules);
		ITuple t1 = new Tuple("value1", "value2");
		ITuple t2 = new Tuple("value2", "value4");
		// First run: output1 gets t1 and t2. output2 stays empty because there is no earlier
		// evaluation for prev to read.
		engine.start();
		engine.addTuples("input1", t1, t2);
		ITupleStorage storage = engine.getTupleStorage();
		ITupleSet result1Tuples = storage.queryAll(engine.getApplicationDescriptor(), "output1");
		ITupleSet result2Tuples = storage.queryAll(engine.getApplicationDescriptor(), "output2");
		engine.stop();
		Assert.assertTrue(result1Tuples != null);
		Assert.assertTrue(result1Tuples.size() == 2);
		Assert.assertTrue(result2Tuples != null);
		Assert.assertTrue(result2Tuples.size() == 0);
		
		// Second run after a restart: the first call leaves output1 as {t1}. The second call adds
		// t3 and t4, and prev carries t1, so output1 has 3 rows. output2 gets the previous {t1},
		// so it has 1 row; t2 from the first run does not come back.
		engine.start();
		ITuple t3 = new Tuple("value3", "value4");
		ITuple t4 = new Tuple("value5", "value6");
		engine.addTuples("input1", t1);
		engine.addTuples("input1", t3, t4);
		result1Tuples = storage.queryAll(engine.getApplicationDescriptor(), "output1");
		result2Tuples = storage.queryAll(engine.getApplicationDescriptor(), "output2");
		engine.stop();
		Assert.assertTrue(result1Tuples != null);
		Assert.assertTrue(result1Tuples.size() == 3);
		Assert.assertTrue(result2Tuples != null);
		Assert.assertTrue(result2Tuples.size() == 1);
	}
	
	/**
	 * Keeps the arguments of the latest endEvaluation call; each call overwrites them, so after a
	 * run they describe the last evaluation.
	 */
	private static class EngineListener implements IEvaluationListener{
		TupleState beginStateAtEnd = null;
		TupleState endStateAtEnd = null;
		Object staticUserDataAtEnd = null;
		@Override
		public void endEvaluation(IRuleEngine engine,
				TupleState beginState, TupleState endState, Object staticUserData) {
			beginStateAtEnd = beginState;
			endStateAtEnd = endState;
			staticUserDataAtEnd = staticUserData;
		}
		
	}
	
	/**
	 * Registers the listener with itself as the static user data, then compares the tuple-set
	 * counts in the begin and end states of an evaluation.
	 */
	@Test
	public void testCallbacks() throws DSMException, IOException{
		String dsmRules = "persistent output1(char[128] c1, char[128] c2);\ninput input1(char[128] c1, char[128] c2);\noutput1(x,y) if prev output1(x,y);\noutput1(x,y) if input1(x,y);\n";
		ITestRuleEngine engine = getRuleEngine("engine-junit-test", "engine", dsmRules);
		ITuple t1 = new Tuple("value1", "value2");
		engine.start();
		EngineListener el = new EngineListener();
		// The second argument is passed back to the listener, which the assertion below checks by
		// identity.
		engine.addListener(el, el);
		engine.addTuples("input1", t1);
		engine.stop();
		Assert.assertTrue(el.beginStateAtEnd != null);
		Assert.assertTrue(el.endStateAtEnd != null);
		Assert.assertTrue(el.staticUserDataAtEnd == el);
		// At the start of the first evaluation there is one input set with 1 tuple and one
		// persistent set with none. At the end, the input set is empty and the persistent set
		// holds 1. The transient and transport arrays are checked with no counts, meaning null or
		// empty.
		validateTupleSets(el.beginStateAtEnd.getInputTuples(), 1);
		validateTupleSets(el.beginStateAtEnd.getTransientTuples());
		validateTupleSets(el.beginStateAtEnd.getTransportTuples());
		validateTupleSets(el.beginStateAtEnd.getPersistentTuples(), 0);
		
		validateTupleSets(el.endStateAtEnd.getInputTuples(), 0);
		validateTupleSets(el.endStateAtEnd.getTransientTuples());
		validateTupleSets(el.endStateAtEnd.getTransportTuples());
		validateTupleSets(el.endStateAtEnd.getPersistentTuples(), 1);
		
		ITuple t2 = new Tuple("value2", "value4");
		// t1 is added before the new listener is registered, so the recorded evaluation is the one
		// for t2 and starts with 1 persistent row.
		engine.start();
		engine.addTuples("input1", t1);
		el = new EngineListener();
		engine.addListener(el, el);
		engine.addTuples("input1", t2);
		engine.stop();
		validateTupleSets(el.beginStateAtEnd.getInputTuples(), 1);
		validateTupleSets(el.beginStateAtEnd.getTransientTuples());
		validateTupleSets(el.beginStateAtEnd.getTransportTuples());
		validateTupleSets(el.beginStateAtEnd.getPersistentTuples(), 1);
		
		validateTupleSets(el.endStateAtEnd.getInputTuples(), 0);
		validateTupleSets(el.endStateAtEnd.getTransientTuples());
		validateTupleSets(el.endStateAtEnd.getTransportTuples());
		validateTupleSets(el.endStateAtEnd.getPersistentTuples(), 2);
		
		// The additions between the begin and end states are 1 persistent tuple: t2, added to the
		// existing t1.
		TupleState additions = el.endStateAtEnd.getAdditions(el.beginStateAtEnd);
		validateTupleSets(additions.getInputTuples(), 0);
		validateTupleSets(additions.getTransientTuples());
		validateTupleSets(additions.getTransportTuples());
		validateTupleSets(additions.getPersistentTuples(), 1);
	}
	
	/**
	 * Asserts one expected size per tuple set, in order. A null array is accepted only when no
	 * counts are given, and a zero-length array also passes in that case.
	 */
	private void validateTupleSets(ITupleSet ts[], int...count){
		if (ts != null){
			Assert.assertTrue(ts.length == count.length);
			for (int i = 0 ; i < ts.length; i++){
				Assert.assertTrue(ts[i].size() == count[i]);
			}
		}
		else
			Assert.assertTrue(count.length == 0);
	}
	
	@Test
	public void testV2TimeAttribute() throws DSMException, IOException{
		// output1 and output2 get the same rows. After block, output3 joins them on their time
		// attributes and stores the difference in minutes and seconds. The second rule adds 60 -
		// SECOND(T1) when the seconds of T2 are lower than those of T1. Example for the first
		// rule: T1 at minute 3 second 10 and T2 at minute 3 second 12 give minutes 0 and seconds
		// 2.
		String dsmRules = "persistent output1(char[128] c1, char[128] c2);\npersistent output2(char[128] c1, char[128] c2);\npersistent output3(char[128] c1, char[128] c2, int minutes, int seconds);\ninput input1(char[128] c1, char[128] c2);\n" +
				"output1(x,y) if input1(x,y);\noutput2(x,y) if input1(x,y);\nblock;" +
				"output3(x,y,MINUTE(T2)-MINUTE(T1),SECOND(T2)-SECOND(T1)) if output1(x,y)[T1=time], output2(x,y)[T2=time] : SECOND(T2) >= SECOND(T1);\n"+
				"output3(x,y,MINUTE(T2)-MINUTE(T1),SECOND(T2) + (60-SECOND(T1))) if output1(x,y)[T1=time], output2(x,y)[T2=time] : SECOND(T2) < SECOND(T1);\n"
				;
		
		ITestRuleEngine engine = getRuleEngine("engine-junit-test", "engine", dsmRules);
		ITuple t1 = new Tuple("value1", "value2");
		ITuple t2 = new Tuple("value2", "value4");
		engine.start();
		engine.addTuples("input1", t1, t2);
		ITupleStorage storage = engine.getTupleStorage();
		ITupleSet result3Tuples = storage.queryAll(engine.getApplicationDescriptor(), "output3");
		engine.stop();
		Assert.assertTrue(result3Tuples != null);
		Assert.assertTrue(result3Tuples.size() == 2);
		// Only the second output3 row is examined; its minute and second columns are read as
		// Integer values.
		ITupleEntry minuteEntry = result3Tuples.get(1).get(2);
		ITupleEntry secondEntry = result3Tuples.get(1).get(3);
		Integer minutes = (Integer)minuteEntry.getValue();
		Integer seconds = (Integer)secondEntry.getValue();
		// Combines the two fields into seconds: 0 minutes and 2 seconds give 2, which has to be
		// under 5.
		int deltaSeconds = 60*minutes.intValue() + seconds.intValue();
		Assert.assertTrue(deltaSeconds < 5);
	}
	
	@Test
	public void testSQL() throws DSMException, IOException{
		 // SQL(...) wraps an expression in the condition; for the input x=1, SQRT(1) is 1, so the
		 // comparison holds and one row with the constant "1" is expected.
		 String dsmRules = "persistent output1(char[128] c1);\ninput input1(int c1, int c2);\n" +
				"output1(\"1\") if input1(x,y) : SQL(SQRT(x)) == 1;\n";
		
		ITestRuleEngine engine = getRuleEngine("engine-junit-test", "engine", dsmRules);
		ITuple t1 = new Tuple(1,2);
		engine.start();
		engine.addTuples("input1", t1);
		ITupleStorage storage = engine.getTupleStorage();
		ITupleSet resultTuples = storage.queryAll(engine.getApplicationDescriptor(), "output1");
		engine.stop();
		Assert.assertTrue(resultTuples != null);
		Assert.assertTrue(resultTuples.size() == 1);
		ITupleEntry entry = resultTuples.get(0).get(0);
		// output1's column is char, so the stored value is read as a String.
		String value = (String)entry.getValue();
		Assert.assertTrue(value.equals("1"));
	}

	
	/**
	 * Subclasses return a new engine for the given application name, instance name and DSM rule
	 * text. Every test calls this first and then uses the engine's start, addTuples,
	 * getTupleStorage and stop.
	 */
	public abstract ITestRuleEngine getRuleEngine(String applicationName, String instanceName, String dsm) throws DSMException, IOException;
	
}
