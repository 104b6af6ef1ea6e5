package com.ibm.watson.dsm.engine.app;

import com.ibm.watson.dsm.engine.parser.dsm.DSMParser;
import com.ibm.watson.dsm.platform.ApplicationDescriptor;
import com.ibm.watson.dsm.platform.tuples.ITupleSet;
import com.ibm.watson.dsm.platform.tuples.Tuple;
import com.ibm.watson.dsm.platform.tuples.TupleSet;

import java.io.StringReader;

import junit.framework.Assert;

import org.junit.Ignore;
import org.junit.Test;

/**
 * DSMEngineTest as the suite runs it.
 */
public class DSMEngineInSuite extends DSMEngineTest {

	/**
	 * The route tables drop a stopped peer 4 monitoring intervals (4000 ms here) after its last
	 * heartbeat, checked every tenth of that, while the test looks 4000 ms after the stop: it
	 * passes only when the stopped engine's last heartbeat came early enough.
	 */
	@Override
	@Test
	@Ignore("timing: the removal is seen between 3000 and 4400 ms after the stop, checked at 4000")
	public void testPeerDeltasTable() {
	}

	/**
	 * A deleted input tuple must not reach the rules as if it had been added.
	 */
	@Test
	public void testDeletedTupleIsNotInserted() throws Exception {
		String rules = "input input1(int x, int y);\npersistent output1(int x, int y);\noutput1(x,y) if input1(x,y);\n";
		DSMTupleVerifier engine = new DSMTupleVerifier(new ApplicationDescriptor("engine-junit-test", "engine"), DSMParser.parse(new StringReader(rules)));
		engine.start();
		ITupleSet deletes = new TupleSet(engine.getTupleStorage().getDescriptor(engine.getApplicationDescriptor(), "input1"), new Tuple(1, 2));
		engine.updateTuples(null, new ITupleSet[] { deletes });
		ITupleSet output = engine.getTuples("output1");
		engine.stop();
		Assert.assertEquals(0, output.size());
	}

	/** Runs the rules, adds each tuple to input1 in its own evaluation and returns output1. */
	private ITupleSet run(String rules, Tuple... inputs) throws Exception {
		ITestRuleEngine engine = getRuleEngine("engine-junit-test", "engine", rules);
		engine.start();
		try {
			for (Tuple t : inputs)
				engine.addTuples("input1", t);
			return engine.getTupleStorage().queryAll(engine.getApplicationDescriptor(), "output1");
		} finally {
			engine.stop();
		}
	}

	@Test
	public void literalWithApostropheIsQuotedForSQL() throws Exception {
		ITupleSet out = run("input input1(char[20] s);\npersistent output1(char[20] s);\n"
				+ "output1(s) += input1(s) : s == \"it's\";\n", new Tuple("it's"), new Tuple("its"));
		Assert.assertEquals(1, out.size());
		Assert.assertEquals("it's", out.get(0).get(0).getValueAsString());
	}

	@Test
	public void literalTimeAttributeIsQuotedForSQL() throws Exception {
		ITupleSet out = run("input input1(char[20] s);\npersistent seen(char[20] s);\n"
				+ "persistent output1(char[20] s);\nseen(s) += input1(s);\n"
				+ "output1(s) += input1(s), seen(s)[\"2000-01-01 00:00:00\"=time];\n",
				new Tuple("a"));
		Assert.assertEquals(0, out.size());
	}

	@Test
	public void prevTableJoinedTwiceGetsTwoAliases() throws Exception {
		ITupleSet out = run("input input1(char[20] x, char[20] y);\npersistent edge(char[20] x, char[20] y);\n"
				+ "persistent output1(char[20] x, char[20] z);\n"
				+ "edge(x,y) if input1(x,y);\nedge(x,y) if prev edge(x,y);\n"
				+ "output1(x,z) if prev edge(x,y), prev edge(y,z);\n",
				new Tuple("a", "b"), new Tuple("b", "c"), new Tuple("c", "d"));
		Assert.assertEquals(1, out.size());
		Assert.assertEquals("a", out.get(0).get(0).getValueAsString());
		Assert.assertEquals("c", out.get(0).get(1).getValueAsString());
	}

	@Test
	public void arithmeticOnTransparentCallIsNotTypeChecked() throws Exception {
		ITupleSet out = run("input input1(int x);\npersistent output1(int x, int y);\n"
				+ "output1(SQL(SIGN(x)) + 1, -SQL(SIGN(x))) if input1(x);\n", new Tuple(5));
		Assert.assertEquals(1, out.size());
		Assert.assertEquals("2", out.get(0).get(0).getValueAsString());
		Assert.assertEquals("-1", out.get(0).get(1).getValueAsString());
	}
}
