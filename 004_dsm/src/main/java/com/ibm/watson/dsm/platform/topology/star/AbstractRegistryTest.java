package com.ibm.watson.dsm.platform.topology.star;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.ApplicationDescriptor;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.topology.IApplicationRegistration;
import com.ibm.watson.dsm.platform.topology.IDistributedApplicationRegistry;

import java.net.URI;
import java.net.URISyntaxException;

import org.junit.Assert;
import org.junit.Test;

/**
 * A set of tests for all implementing all <b>IDistributedApplicationRegistry</b> contracts
 * <p>
 * Classes extending this one, should provide an IDistributedApplicationRegistry implementation
 * @see AbstractRegistryTest#getRegistry()
 * 
 */
public abstract class AbstractRegistryTest {

	/**
	 * Each subclass supplies the registry under test; every test here runs once per subclass.
	 */
	protected abstract IDistributedApplicationRegistry getRegistry() throws DSMException;
	
	/**
	 * Tests the registering of an IApplicationDescriptor with a URI
	 * @throws DSMException
	 * @throws URISyntaxException
	 */
	@Test
	public void testRegister() throws DSMException, URISyntaxException {
		IDistributedApplicationRegistry registry = getRegistry();
		registry.start();
		// Clearing after start keeps registrations left by earlier runs from affecting the lookup.
		registry.clear();
		IApplicationDescriptor desc = new ApplicationDescriptor("some app", "somekey");
		URI uri = new URI("dsm://127.0.0.1:3020");
		Object key = registry.register(desc, uri);
		IApplicationRegistration reg = registry.lookup(desc); 
		// The registry is stopped before the assertions, so a failed assertion does not leave it
		// running.
		registry.stop();
		Assert.assertTrue(reg != null);
		URI uri2 = reg.getURI();
		// Deregistering uses the key returned by register, not the descriptor.
		registry.deregister(key);
		Assert.assertTrue(uri2 != null);
		// The registered URI must come back equal, not merely non-null.
		Assert.assertTrue(uri.equals(uri2));
	}

}
