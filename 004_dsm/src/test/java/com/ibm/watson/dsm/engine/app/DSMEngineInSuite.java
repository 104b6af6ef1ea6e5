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
}
