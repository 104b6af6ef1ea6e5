/*
 * Tests the RMI path end to end. The test creates a loopback-only registry, starts the server's
 * main in a child JVM with security and preload settings, and waits for its bound line. It then
 * registers a PEP through the client and evaluates it. A second test checks that a client aimed at
 * a port with no server fails both connect and registration. Teardown kills the child, unexports
 * the registry and removes the permissive security manager.
 */
package com.ibm.watson.pml.pdp.remote.rmi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.security.Permission;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.pdp.IPEPRegistration;
import com.ibm.watson.pml.pdp.VotingCombiner;
import com.ibm.watson.pml.pep.PEPDescriptor;
import com.ibm.watson.pml.policy.IInstanceDescriptor;
import com.ibm.watson.pml.policy.InstanceDescriptor;
import com.ibm.watson.pml.policy.PolicyTypeEnum;
import com.ibm.watson.pml.util.JavaProgram;

/**
 * The RMI server started from its main with the README's settings, its singleton PDP loaded with
 * the sample policies, and the RMI client evaluating through it over the loopback address.
 */
public class RMIPolicyEvaluatorServerTest
{
	/**
	 * Set only by the first test; tearDown unexports it if set, which frees the default port for
	 * later runs.
	 */
	Registry registry;
	/**
	 * Child JVM running the server; tearDown kills it forcibly and waits, so it cannot outlive the
	 * test.
	 */
	Process server;

	@Before
	public void setUp() throws Exception
	{
		// Makes exported objects in this JVM advertise the loopback address the client uses.
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		// The client installs a SecurityManager when none is set; this one allows everything.
		System.setSecurityManager(new SecurityManager()
		{
			public void checkPermission(Permission perm)
			{
			}

			public void checkPermission(Permission perm, Object context)
			{
			}
		});
	}

	@After
	public void tearDown() throws Exception
	{
		if (server != null)
			server.destroyForcibly().waitFor();
		if (registry != null)
			UnicastRemoteObject.unexportObject(registry, true);
		System.setSecurityManager(null);
	}

	@Test
	public void evaluatesThroughTheServer() throws Exception
	{
		// The registry the server's main looks up (localhost, default port), listening on loopback only.
		registry = LocateRegistry.createRegistry(Registry.REGISTRY_PORT, null,
			port -> new ServerSocket(port, 0, InetAddress.getLoopbackAddress()));
		File samples = new File("samples").getAbsoluteFile();
		// java.security.manager=allow lets the child install a security manager at runtime. The
		// policy and preload files are found through the samples working folder.
		server = JavaProgram.start(samples, Arrays.asList("-Djava.security.manager=allow",
			"-Djava.security.policy=" + new File(samples, "rmi.policy"), "-Djava.rmi.server.hostname=127.0.0.1",
			"-Dsingleton.pdp.policy.preload-file=policies.json"), RMIPolicyEvaluatorServer.class.getName());
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		StringBuilder log = new StringBuilder();
		String line;
		// Reads the child's output up to the bound line and keeps earlier lines, so a child that
		// exits first is reported with its log.
		while ((line = out.readLine()) != null && !line.equals("PDPServer bound"))
			log.append(line).append('\n');
		if (line == null)
			fail("server ended: " + log);
		// After binding, a daemon thread keeps reading the child's output so the pipe never fills
		// and stalls the server; read errors are ignored because the child is killed at teardown.
		Thread drain = new Thread(() -> {
			try
			{
				while (out.readLine() != null)
					;
			}
			catch (Exception e)
			{
			}
		});
		drain.setDaemon(true);
		drain.start();

		RMIPolicyEvaluatorClient client = new RMIPolicyEvaluatorClient("127.0.0.1", Registry.REGISTRY_PORT);
		client.connect();
		assertTrue(client.isConnected());
		// The PEP asks for one instance named integer of class Integer; VotingCombiner(false)
		// combines the sample policies' decisions.
		IPEPRegistration reg = client.registerPEP(new PEPDescriptor("RemotePEP", PolicyTypeEnum.AUTHORIZATION, "test", null,
			null, new IInstanceDescriptor[] { new InstanceDescriptor("integer", Integer.class) }), new VotingCombiner(false));
		Map<String, Object> instances = new HashMap<String, Object>();
		instances.put("integer", 2);
		assertTrue(client.evaluate(reg, instances));
		// 3: SmallInteger and EvenInteger deny, NotNegative allows.
		instances.put("integer", 3);
		assertFalse(client.evaluate(reg, instances));
		// Deregistration must report true to finish the round trip.
		assertTrue(client.deregister(reg));
	}

	@Test
	public void noServerNoRegistration() throws Exception
	{
		// Binding port 0 on loopback and then closing the socket yields a port that just had no
		// listener, so no server answers there.
		int port;
		try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress()))
		{
			port = s.getLocalPort();
		}
		RMIPolicyEvaluatorClient client = new RMIPolicyEvaluatorClient("127.0.0.1", port);
		java.io.PrintStream err = System.err;
		// Standard error is swapped for a discarded stream during connect and restored in finally,
		// which keeps the expected failure's output out of the test log.
		System.setErr(new java.io.PrintStream(new java.io.ByteArrayOutputStream()));
		try
		{
			client.connect();
			fail("connected without a server");
		}
		catch (PMLException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("Remote connect"));
		}
		finally
		{
			System.setErr(err);
		}
		// After the failed connect the client must report not connected, and registration must
		// fail with its own message.
		assertFalse(client.isConnected());
		try
		{
			client.registerPEP(new PEPDescriptor("P", PolicyTypeEnum.AUTHORIZATION, "test", null, null,
				new IInstanceDescriptor[0]));
			fail("registered without a server");
		}
		catch (PMLException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("Remote registration"));
		}
	}
}
