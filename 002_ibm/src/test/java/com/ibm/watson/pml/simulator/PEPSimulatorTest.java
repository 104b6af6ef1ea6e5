/*
 * Tests PEPSimulator by calling its main with a PEP file and a policy file and capturing standard
 * output. Each PEP file line names an instance simulator with its argument after @, a PEP class, a
 * PEP name, a policy type and further fields. FixedSimulator supplies fixed instances so results
 * are predictable. For missing files or classes, main is expected to throw.
 */
package com.ibm.watson.pml.simulator;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * PEPSimulator on the sample PEP file and the sample SPL and Groovy policies.
 */
public class PEPSimulatorTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * System.out is replaced by an autoflushing buffer while main runs and restored in finally
	 * even when main throws, so later tests print normally.
	 */
	static String simulate(String... args) throws Exception
	{
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try
		{
			PEPSimulator.main(args);
		}
		finally
		{
			System.setOut(old);
		}
		return out.toString();
	}

	@Test
	public void evaluatesEachPEPOnce() throws Exception
	{
		// The sample PEP and policy files, with paths relative to the working directory.
		String out = simulate("samples/pep-simulator.txt", "samples/policies.json");
		assertTrue(out, out.contains("Registering PEP VoterPEP as authorization PEP"));
		assertTrue(out, out.contains("Registering PEP ObligationPEP as obligation PEP"));
		// Iteration 0: all three authorization policies allow.
		assertTrue(out, out.contains("Completed evaluation on PEP 'VoterPEP'.  Result is true"));
		assertTrue(out, out.contains("Completed evaluation on PEP 'AllowerPEP'.  Result is true"));
		// The obligation policy's action ran on the PEP's instance.
		assertTrue(out, out.contains("Instance:: name='stringBuffer', value='0-seen'"));
		assertTrue(out, out.contains("Stopping ObligationPEP"));
	}

	/** Gives every iteration the instances integer and stringBuffer of the value in its argument. */
	public static class FixedSimulator extends AbstractInstanceSimulator
	{
		/**
		 * Parsed from the text after @ on the PEP file line.
		 */
		final int value;

		public FixedSimulator(String value)
		{
			// A non-numeric argument throws NumberFormatException here.
			this.value = Integer.parseInt(value);
		}

		/**
		 * The mode is ignored, and each call builds a new StringBuffer, so instances are not
		 * shared between iterations.
		 */
		public Map makeInstances(int mode)
		{
			Map<String, Object> m = new HashMap<String, Object>();
			m.put("integer", value);
			m.put("stringBuffer", new StringBuffer());
			return m;
		}
	}

	@Test
	public void voteFollowsTheInstances() throws Exception
	{
		// At 3 only NotNegative allows: the vote denies while the lenient allower still allows.
		File peps = tmp.newFile("peps.txt");
		// The simulator class with argument 3 after @, the form the PEP file lines use.
		String sim = FixedSimulator.class.getName() + "@3";
		Files.write(peps.toPath(), ("# at three\n" + sim + ", com.ibm.watson.pml.simulator.Voter, V, AUTHORIZATION, test\n"
			+ sim + ", com.ibm.watson.pml.simulator.DefaultAllower, A, AUTHORIZATION, test\n")
			.getBytes(StandardCharsets.UTF_8));
		String out = simulate(peps.getPath(), "samples/policies.json");
		assertTrue(out, out.contains("Instance:: name='integer', value='3'"));
		assertTrue(out, out.contains("Completed evaluation on PEP 'V'.  Result is false"));
		assertTrue(out, out.contains("Completed evaluation on PEP 'A'.  Result is true"));
	}

	@Test
	public void lineWithAnAttributeWithoutValueIsSkipped() throws Exception
	{
		File peps = tmp.newFile("peps.txt");
		String sim = FixedSimulator.class.getName() + "@3";
		// The trailing field site on the V line is an attribute without a value, so that line is
		// skipped while the A line still runs.
		Files.write(peps.toPath(), (sim + ", com.ibm.watson.pml.simulator.Voter, V, AUTHORIZATION, test, site\n"
			+ sim + ", com.ibm.watson.pml.simulator.DefaultAllower, A, AUTHORIZATION, test\n")
			.getBytes(StandardCharsets.UTF_8));
		String out = simulate(peps.getPath(), "samples/policies.json");
		// No mention of V at all shows the line was skipped, not registered and then failed.
		assertFalse(out, out.contains("PEP 'V'"));
		assertTrue(out, out.contains("Completed evaluation on PEP 'A'.  Result is true"));
	}

	@Test(expected = FileNotFoundException.class)
	public void missingPolicyFile() throws Exception
	{
		// The policy file does not exist, so main is expected to throw FileNotFoundException to
		// the caller.
		simulate("samples/pep-simulator.txt", "samples/no-such-policies.json");
	}

	@Test(expected = ClassNotFoundException.class)
	public void unknownClassInPEPFile() throws Exception
	{
		File peps = tmp.newFile("peps.txt");
		// The simulator class cannot be loaded, so main must throw ClassNotFoundException.
		Files.write(peps.toPath(), "no.such.Simulator, com.ibm.watson.pml.simulator.Voter, V, AUTHORIZATION, test\n"
			.getBytes(StandardCharsets.UTF_8));
		simulate(peps.getPath(), "samples/policies.json");
	}
}
