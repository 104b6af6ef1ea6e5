/*
 * Tests DeployPolicy by running it as a separate Java process in a chosen working folder and
 * checking its exit code and output. It also checks how its policy manager handles empty id
 * arrays.
 */
package com.ibm.watson.pml.manager.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.watson.pml.util.JavaProgram;

/**
 * DeployPolicy run from a folder holding DeployPolicy.spl, as its README command does.
 */
public class DeployPolicyTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void deploysAndActivatesTheFilesPolicies() throws Exception
	{
		// The samples folder supplies DeployPolicy.spl; the output is also the assertion message,
		// so a failure shows what the program printed.
		JavaProgram p = JavaProgram.run(new File("samples"), Collections.<String> emptyList(), DeployPolicy.class.getName());
		assertEquals(p.output, 0, p.exitCode);
		assertTrue(p.output, p.output.contains("PDP 0: SPLPolicy{LargeOrder, AUTHORIZATION, [ owner=sample ]} active"));
		assertTrue(p.output, p.output.contains("PDP 0: GroovyPolicy{NonEmptyName, AUTHORIZATION, [  ]} active"));
	}

	@Test
	public void noPolicyIdsGiveEmptyResults() throws Exception
	{
		IClusteredPolicyManager mgr = new DeployPolicy().getPolicyManager();
		// Empty id arrays give an empty isActive result, and setActive and removePolicies both
		// report true.
		assertEquals(0, mgr.isActive(new IDeployedPolicyID[0]).length);
		assertTrue(mgr.setActive(new IDeployedPolicyID[0], true));
		assertTrue(mgr.removePolicies(new IDeployedPolicyID[0]));
	}

	@Test
	public void missingPolicyFile() throws Exception
	{
		// The empty temporary folder has no DeployPolicy.spl, so the program must exit nonzero and
		// name the missing file.
		JavaProgram p = JavaProgram.run(tmp.getRoot(), Collections.<String> emptyList(), DeployPolicy.class.getName());
		assertNotEquals(0, p.exitCode);
		assertTrue(p.output, p.output.contains("java.io.FileNotFoundException: DeployPolicy.spl"));
	}
}
