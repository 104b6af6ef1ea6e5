/*
 * Tests the DBTool command line against an in-memory Derby database built once per class from the
 * shipped schema, and against a file repository in a separate JVM. The dbtool helper appends the
 * fixed JDBC options to each argument list. The run helper swaps System.out to capture what
 * DBTool.doMain prints and asserts its return status. The database lives for the whole JVM, so
 * each test clears the tables it uses, which keeps counts such as 4 policies true in any test
 * order.
 */
package com.ibm.watson.pml.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.watson.pml.PMLException;

/**
 * DBTool on a JDBC repository (an in-memory Derby database made from the shipped schema), on the
 * file repository chosen by singleton.pdp.repository, and its error paths.
 */
public class DBToolTest
{
	/**
	 * The memory: subprotocol keeps the database inside this JVM only.
	 */
	static final String DB = "jdbc:derby:memory:dbtooltest";
	static final String[] JDBC = { "-drivers", "org.apache.derby.jdbc.EmbeddedDriver", "-url", DB, "-username", "app",
		"-password", "app" };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void createSchema() throws Exception
	{
		// Sends Derby's log file to the build directory rather than the working folder.
		System.setProperty("derby.stream.error.file", "target/derby.log");
		String sql;
		try (InputStream in = DBToolTest.class.getResourceAsStream("/sql/wpml-schema.sql"))
		{
			// Removes whole-line SQL comments, with (?m) making ^ and $ match at every line, so
			// that a semicolon inside a comment cannot split a statement.
			sql = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
		}
		// create=true makes Derby create the database on this first connection.
		try (Connection c = DriverManager.getConnection(DB + ";create=true", "app", "app");
			Statement s = c.createStatement())
		{
			// Runs each semicolon-separated piece and skips blank ones, such as the piece after
			// the final semicolon.
			for (String stmt : sql.split(";"))
				if (stmt.trim().length() > 0)
					s.execute(stmt);
		}
	}

	/** Runs DBTool with the JDBC options after args, returning what it printed. */
	static String dbtool(int expectedStatus, String... args) throws Throwable
	{
		// Copies args into a longer array and places the JDBC options after them, so "-clear
		// policy" becomes "-clear policy -drivers ... -password app".
		String[] all = Arrays.copyOf(args, args.length + JDBC.length);
		System.arraycopy(JDBC, 0, all, args.length, JDBC.length);
		return run(expectedStatus, all);
	}

	static String run(int expectedStatus, String... args) throws Throwable
	{
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush is on, so everything printed reaches the buffer before it is read.
		System.setOut(new PrintStream(out, true));
		try
		{
			assertEquals(expectedStatus, DBTool.doMain(args));
		}
		finally
		{
			// Restoring in finally keeps later tests from printing into this buffer when doMain
			// throws or the status assertion fails.
			System.setOut(old);
		}
		return out.toString();
	}

	@Test
	public void importListExportClearOnJDBC() throws Throwable
	{
		dbtool(0, "-clear", "policy");
		dbtool(0, "-clear", "attribute");
		assertTrue(dbtool(0, "-import", "policy", "samples/policies.json").contains("4 total policy in repository now."));
		assertTrue(dbtool(0, "-import", "attribute", "samples/attributes.json").contains("2 total attribute in repository now."));

		String list = dbtool(0, "-list", "all");
		assertTrue(list, list.contains("Policies in repository: 4"));
		// The listing shows each policy's status in parentheses before its description.
		assertTrue(list, list.contains("(active,deployed): GroovyPolicy{EvenInteger, AUTHORIZATION, [ owner=sample ]}"));
		assertTrue(list, list.contains("Attributes in repository: 2"));
		assertTrue(list, list.contains("level (alias Security level, how closely an account is watched)"));

		File policies = tmp.newFile("policies.json");
		dbtool(0, "-export", "policy", policies.getPath());
		String exported = new String(Files.readAllBytes(policies.toPath()), StandardCharsets.UTF_8);
		assertTrue(exported, exported.contains("\"name\": \"SmallInteger\""));
		assertTrue(exported, exported.contains("Condition { integer < 3 }"));
		// The export records whether a policy was activated, and the re-import below restores that
		// status.
		assertTrue(exported, exported.contains("\"pmldb_activated\": true"));
		String attributes = dbtool(0, "-export", "attribute");
		assertTrue(attributes, attributes.contains("\"medium\": \"5\""));

		dbtool(0, "-clear", "policy");
		assertTrue(dbtool(0, "-list", "policy").contains("Policies in repository: 0"));
		// The export reads back in, with the status it carried.
		assertTrue(dbtool(0, "-import", "policy", policies.getPath()).contains("4 total policy in repository now."));
		dbtool(0, "-clear", "policy");
		dbtool(0, "-clear", "attribute");
		assertTrue(dbtool(0, "-list").contains("Attributes in repository: 0"));
	}

	@Test
	public void importReadsStandardInputWithoutFile() throws Throwable
	{
		dbtool(0, "-clear", "policy");
		InputStream old = System.in;
		// With no file argument, -import reads the JSON from System.in, which is swapped and
		// restored in the same way as System.out.
		System.setIn(new FileInputStream("samples/policies.json"));
		try
		{
			dbtool(0, "-import", "policy");
		}
		finally
		{
			System.setIn(old);
		}
		assertTrue(dbtool(0, "-list", "policy").contains("Policies in repository: 4"));
		dbtool(0, "-clear", "policy");
	}

	@Test
	public void clearPepIsItsOwnChoice() throws Throwable
	{
		dbtool(0, "-clear", "policy");
		dbtool(0, "-import", "policy", "samples/policies.json");
		// Over JDBC only the singleton's PEP repository can be cleared; the policies stay.
		try
		{
			// doMain is expected to throw here, so the status 0 passed in is never checked.
			dbtool(0, "-clear", "pep");
			fail("PEP repository over JDBC");
		}
		catch (PMLException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("SingletonDecisionPoint"));
		}
		assertTrue(dbtool(0, "-list", "policy").contains("Policies in repository: 4"));
		// Clearing everything fails the same way, before the policies are cleared.
		try
		{
			// With no choice, -clear clears everything, and the PEP step throws before the
			// policies go, as the count of 4 afterwards shows.
			dbtool(0, "-clear");
			fail("PEP repository over JDBC");
		}
		catch (PMLException e)
		{
			assertTrue(dbtool(0, "-list", "policy").contains("Policies in repository: 4"));
		}
		dbtool(0, "-clear", "policy");
	}

	@Test
	public void mistypedChoiceChangesNothing() throws Throwable
	{
		dbtool(0, "-clear", "policy");
		dbtool(0, "-import", "policy", "samples/policies.json");
		// A misspelled choice returns -1 and prints the error, leaving the 4 policies in place.
		String out = dbtool(-1, "-clear", "polcy");
		assertTrue(out, out.contains("Must specify 'policy' or 'attribute' for clear"));
		assertTrue(dbtool(0, "-list", "policy").contains("Policies in repository: 4"));
		dbtool(0, "-clear", "policy");
	}

	@Test
	public void unknownOptionPrintsUsage() throws Throwable
	{
		// Uses run rather than dbtool, so no JDBC options are added and the unknown option alone
		// brings up the usage text.
		String out = run(-1, "-frobnicate", "policy");
		assertTrue(out, out.startsWith("Usage: java com.ibm.watson.pml.util.DBTool"));
	}

	@Test(expected = FileNotFoundException.class)
	public void missingImportFile() throws Throwable
	{
		// The FileNotFoundException propagates out of doMain through dbtool to the test.
		dbtool(0, "-import", "policy", "samples/no-such-file.json");
	}

	@Test
	public void fileRepositoryKeepsPoliciesBetweenRuns() throws Exception
	{
		File dir = tmp.newFolder("repo");
		// The repository is chosen by a system property, so it is passed to a fresh JVM through
		// JavaProgram instead of being set in this one. Two separate runs show the policies
		// persist on disk.
		String repo = "-Dsingleton.pdp.repository=file{db," + dir.getAbsolutePath() + "}";
		File samples = new File("samples");
		// The child JVM runs in samples, so the relative name policies.json refers to
		// samples/policies.json.
		JavaProgram imp = JavaProgram.run(samples, Collections.singletonList(repo), DBTool.class.getName(), "-import",
			"policy", "policies.json");
		assertEquals(imp.output, 0, imp.exitCode);
		JavaProgram list = JavaProgram.run(samples, Collections.singletonList(repo), DBTool.class.getName(), "-list",
			"policy");
		assertTrue(list.output, list.output.contains("Initializing Policy Decision Point using File repositories"));
		assertTrue(list.output, list.output.contains("Policies in repository: 4"));
		assertTrue(list.output, list.output.contains("SPLPolicy{NotNegative, AUTHORIZATION"));
		assertFalse(list.output, list.output.contains("Exception"));
	}
}
