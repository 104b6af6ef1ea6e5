/*
 * Runs the shared neighbor test on a star topology over the internal registry and adds two checks.
 * Registering an app whose URI has no host must not stop the other apps from reaching each other.
 * Decoding a topology packet that holds an object of a class outside the allow list must fail with
 * InvalidClassException.
 */
package com.ibm.watson.dsm.platform.topology;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.ApplicationDescriptor;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.topology.physical.internal.SharedTopologyInfo;
import com.ibm.watson.dsm.platform.topology.physical.star.StarTopology;
import com.ibm.watson.dsm.platform.topology.registry.InternalRegistry;

import java.io.InvalidClassException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import junit.framework.Assert;

import org.junit.Test;
import org.junit.runner.Result;

public class PhysicalTopologyTest extends AbstractTopologyTest
{
	@Override
	protected IPhysicalTopology getPhysicalTopology()
	{
		// Every call wraps the registry returned by InternalRegistry.instance(), which the star
		// topology is built on.
		return new StarTopology(InternalRegistry.instance());
	}

	@Test
	public void testRegistrationWithoutHost() throws DSMException, URISyntaxException
	{
		IPhysicalTopology pt = getPhysicalTopology();
		pt.start();
		IApplicationDescriptor app1 = new ApplicationDescriptor("junit-nohost-test", "1");
		IApplicationDescriptor app2 = new ApplicationDescriptor("junit-nohost-test", "2");
		IApplicationDescriptor app3 = new ApplicationDescriptor("junit-nohost-test", "3");
		pt.register(app1, new URI("http://localhost/foo"));
		// A URI without a host gives a registration without an IP address.
		pt.register(app2, new URI("file:/foo"));
		pt.register(app3, new URI("http://localhost/foo"));
		// app3 must be reachable from app1 even though app2, registered between them, has no IP
		// address.
		Set<IApplicationDescriptor> reachable = pt.getReachablePeers(app1);
		Assert.assertTrue(reachable.contains(app3));
		pt.stop();
	}

	@Test
	public void testPacketWithClassOutsideTheAllowListIsRefused() throws Exception
	{
		// A JUnit Result stands as an object of a class outside the allow list. It is built into a
		// packet, and decoding that packet is expected to throw.
		List apps = new ArrayList();
		apps.add(new Result());
		byte[] packet = new SharedTopologyInfo("id", new ArrayList<String>(), apps).toPacketData();
		try {
			SharedTopologyInfo.fromPacketData(packet, packet.length);
			// Reached only if decoding succeeds, which fails the test.
			Assert.fail("read a packet holding " + apps);
		} catch (InvalidClassException expected) {
		}
	}
}
