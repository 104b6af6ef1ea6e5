/*
 * Runs the shared registry test suite against a FixedRegistry loaded from a registry file, and
 * adds a check on what that file yields. testFixedRegistry looks up three instances in one
 * namespace, then requires that the namespace holds exactly that many registrations.
 */
package com.ibm.watson.dsm.platform.topology.star;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.ApplicationDescriptor;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.topology.IApplicationRegistration;
import com.ibm.watson.dsm.platform.topology.registry.fixed.FixedRegistry;

import java.io.IOException;
import java.util.Collection;

import junit.framework.Assert;

import org.junit.Test;

/**
 * Test cases for <b>FixedRegistry</b>
 * 
 */
public class FixedRegistryTest extends AbstractRegistryTest {
	
	@Override
	protected FixedRegistry getRegistry() throws DSMException {
		try {
			// An IOException from loading the file is rethrown as DSMException, the only checked
			// exception the base class's getRegistry declares.
			return new FixedRegistry("junit/com/ibm/watson/dsm/platform/topology/star/fixed.registry");
		} catch (IOException e) {
			throw new DSMException("Could not create fixed registry",e);
		}
	}

	@Test
	public void testFixedRegistry() throws DSMException {
		FixedRegistry reg = getRegistry();
		
		String namespace = "namespace 0";
		int regSize = 3;
		
		// Builds descriptors "instance 0" to "instance 2" in "namespace 0"; lookup must find each
		// one.
		for (int i=0; i < regSize;i++) {
			IApplicationDescriptor appDesc = new ApplicationDescriptor(namespace,"instance "+i);
			IApplicationRegistration appReg = reg.lookup(appDesc);
			
			Assert.assertTrue("Couldn't find registration #"+i,appReg != null);
		}
		
		Collection c = reg.getRegistrations(namespace);
		
		// The size check fails the test if the namespace holds extra registrations, not only if
		// some are missing.
		Assert.assertTrue("Registry did not contain correct # of items", c.size() == regSize);
	}
}
