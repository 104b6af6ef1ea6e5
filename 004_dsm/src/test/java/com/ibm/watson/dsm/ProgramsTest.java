/*
 * Launches the DSM programs as separate JVMs and checks what they print. The start method builds
 * each command from the running JVM's java binary and classpath, sets dsm.home and sends stdout
 * and stderr to a temp file. The run method waits for a one-shot program and returns its output,
 * while startEngine and waitFor poll a long-running program's file for a ready line and stopEngine
 * ends it with Enter. Every process goes into started, so stopAll can kill whatever a failed test
 * left running.
 */
package com.ibm.watson.dsm;

import static org.junit.Assert.assertTrue;

import com.ibm.watson.dsm.engine.app.DSMEngine;
import com.ibm.watson.dsm.engine.app.TupleAdmin;
import com.ibm.watson.dsm.samples.BeanConditionExample;
import com.ibm.watson.dsm.services.gaian.GaianOpinionReader;
import com.ibm.watson.dsm.services.gaian.ObservationSimulator;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import groovy.ui.GroovyMain;

import org.junit.After;
import org.junit.Test;

/**
 * The programs as the README runs them, each in its own process on this machine: the first one
 * with the settings of target/classes (the central topology node on 127.0.0.1:32761), the others
 * with samples/peer, on the sample rules and tuples of samples.
 */
public class ProgramsTest {

	/**
	 * Resolved two directories above the working directory, so CENTRAL and PEER point at
	 * target/classes and samples/peer under that directory; a different working directory changes
	 * both.
	 */
	static final File MODULE = new File(System.getProperty("user.dir"), "../..");
	static final String CENTRAL = new File(MODULE, "target/classes").getPath();
	static final String PEER = new File(MODULE, "samples/peer").getPath();

	/**
	 * Filled by start and emptied by nothing, because JUnit builds a new instance for each test
	 * method.
	 */
	List<Process> started = new ArrayList<Process>();

	@After
	public void stopAll() {
		for (Process p : started)
			p.destroyForcibly();
	}

	private Process start(String home, File out, Class<?> main, String... args) throws IOException {
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("-Ddsm.home=" + home);
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(main.getName());
		for (String a : args)
			cmd.add(a);
		// Merging stderr means log lines count for waitFor as well; the file is written from its
		// start, so each process needs its own temp file.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
		started.add(p);
		return p;
	}

	private String run(String home, Class<?> main, String... args) throws Exception {
		File out = File.createTempFile("dsm", ".out");
		out.deleteOnExit();
		Process p = start(home, out, main, args);
		// If the program runs past 60 s the assertion fails and the process is left for stopAll.
		assertTrue(main.getSimpleName() + " did not end", p.waitFor(60, TimeUnit.SECONDS));
		return new String(Files.readAllBytes(out.toPath()));
	}

	/** Starts an interactive engine (the rules file given before -interactive) and waits until it runs. */
	private Process startEngine(String app, String instance, String rules) throws Exception {
		File out = File.createTempFile("engine", ".out");
		out.deleteOnExit();
		Process p = start(CENTRAL, out, DSMEngine.class, "-app", app, "-instance", instance,
				new File(MODULE, "samples/" + rules).getPath(), "-interactive");
		waitFor(out, "Engine " + app + "/" + instance + " started");
		return p;
	}

	/** Waits up to 30 s for the text in a started program's output. */
	private static void waitFor(File out, String text) throws Exception {
		// 300 polls of 100 ms give the 30 s limit, and the whole file is reread on each poll.
		for (int i = 0; i < 300 && !new String(Files.readAllBytes(out.toPath())).contains(text); i++)
			Thread.sleep(100);
		// The output is the assertion message, so a failure shows what the program printed.
		assertTrue(new String(Files.readAllBytes(out.toPath())), new String(Files.readAllBytes(out.toPath())).contains(text));
	}

	private static void stopEngine(Process engine) throws Exception {
		OutputStream in = engine.getOutputStream();
		// The interactive engine ends on a newline on its stdin; the flush pushes that byte
		// through the buffered pipe.
		in.write('\n');
		in.flush();
		assertTrue("engine did not stop on Enter", engine.waitFor(30, TimeUnit.SECONDS));
	}

	@Test
	public void testEngineAndTupleAdmin() throws Exception {
		Process engine = startEngine("sensors", "e1", "sensors.dsmr");
		String csv = new File(MODULE, "samples/readings.csv").getPath();
		assertTrue(run(PEER, TupleAdmin.class, "insert", "sensors", "e1", "reading", csv).contains("Tuples sent."));
		assertTrue(run(PEER, TupleAdmin.class, "insert", "sensors", "e1", "reading", "sensor=s4", "value=99").contains("Tuples sent."));
		String read = run(PEER, TupleAdmin.class, "read", "sensors", "e1", "alarm");
		// The read output must contain "alarm[  2]:" but not "alarm[  3]:" and no s1 row; s4 with
		// 99 comes from the single inserted tuple.
		assertTrue(read, read.contains("alarm[  2]:") && !read.contains("alarm[  3]:") && !read.contains(" s1 "));
		assertTrue(read, read.matches("(?s).*s2 +\\| +75.*") && read.matches("(?s).*s3 +\\| +90.*")
				&& read.matches("(?s).*s4 +\\| +99.*"));
		stopEngine(engine);
	}

	@Test
	public void testObservationsAndOpinions() throws Exception {
		Process node = startEngine("GaianOpinionMonitor", "nodeA", "opinions.dsmr");
		assertTrue(run(PEER, ObservationSimulator.class, "nodeA", "nodeX", "0.8").contains("Sent observation by 'nodeA' of 'nodeX' with score 0.8"));
		run(PEER, ObservationSimulator.class, "nodeA", "nodeX", "0.4");
		String opinions = run(PEER, GaianOpinionReader.class);
		// 0.6 lies between the scores 0.8 and 0.4 that were sent; the optional group also accepts
		// a double printed as 0.6000000000000001.
		assertTrue(opinions, opinions.matches("(?s).*\\{nodeA=\\{nodeX=0\\.6(0*1)?\\}\\}.*"));
		// The expected text must match the program's output character for character.
		assertTrue(run(PEER, ObservationSimulator.class, "-reset", "nodeA").contains("Resetting obervations on: nodeA"));
		run(PEER, ObservationSimulator.class, "nodeA", "nodeZ", "0.3");
		opinions = run(PEER, GaianOpinionReader.class);
		// After the reset, only the observation sent later, nodeZ with 0.3, is expected.
		assertTrue(opinions, opinions.contains("{nodeA={nodeZ=0.3}}"));
		stopEngine(node);
	}

	/** The node is samples/opinion-manager.groovy's GaianOpinionManager, its neighbour the simulator. */
	@Test
	public void testGaianOpinionManagerNode() throws Exception {
		File out = File.createTempFile("node", ".out");
		out.deleteOnExit();
		// The script gets three arguments: the node name, the rules file and the neighbour's name.
		Process node = start(CENTRAL, out, GroovyMain.class, new File(MODULE, "samples/opinion-manager.groovy").getPath(),
				"nodeA", new File(MODULE, "samples/opinions.dsmr").getPath(), "ObservationSimulator");
		waitFor(out, "Opinion manager nodeA started");
		assertTrue(run(PEER, ObservationSimulator.class, "nodeA", "nodeX", "0.8").contains("Sent observation by 'nodeA' of 'nodeX' with score 0.8"));
		assertTrue(run(PEER, ObservationSimulator.class, "-reset", "nodeA").contains("Resetting obervations on: nodeA"));
		waitFor(out, "Clearing all tables because we saw a tuple set named reset");
		stopEngine(node);
	}

	@Test
	public void testBeanConditions() throws Exception {
		File out = File.createTempFile("beans", ".out");
		out.deleteOnExit();
		Process first = start(CENTRAL, out, BeanConditionExample.class);
		// A fixed one-second pause, with no output check, lets the first platform start before the
		// second one joins.
		Thread.sleep(1000);
		run(PEER, BeanConditionExample.class);
		// The first program must end by itself within 30 s.
		assertTrue(first.waitFor(30, TimeUnit.SECONDS));
		String seen = new String(Files.readAllBytes(out.toPath()));
		// the first platform hears the second one's odd values and its 4
		assertTrue(seen, seen.contains("Odd listener") && seen.contains("4 listener"));
		assertTrue(seen, seen.contains("results=[Bean: name=all-values value=MySharedBeanData myInt=4]"));
	}
}
