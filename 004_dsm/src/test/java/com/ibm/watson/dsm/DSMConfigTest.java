package com.ibm.watson.dsm;

import static org.junit.Assert.assertSame;

import com.ibm.watson.dsm.platform.topology.registry.InternalRegistry;

import org.junit.Test;

/**
 * With no application.registry setting, DSMConfig gives the in-process registry.
 */
public class DSMConfigTest {

	@Test
	public void testDefaultRegistry() throws DSMException {
		assertSame(InternalRegistry.instance(), DSMConfig.getConfiguredApplicationRegistry());
	}
}
