/*
 * Shared tests for monitors that learn about each other over time. Each test asks the subclass for
 * two monitors, starts both, lowers their monitoring interval to 100 ms, and registers
 * applications on one or both. It then sleeps for a few intervals so the heartbeat exchange can
 * spread the changes before it asserts on routing, registrations or listener calls. The waits are
 * fixed multiples of the interval, so a monitor that needs longer than that to propagate a change
 * fails these asserts.
 */
package com.ibm.watson.dsm.platform.topology;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.ApplicationDescriptor;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

public abstract class AbstractTopologyMonitorTest extends AbstractTopologyTest
{
	/**
	 * Lets the inherited single-topology neighbor test run against a monitor as well.
	 */
	@Override
	protected IPhysicalTopology getPhysicalTopology() throws DSMException
	{
		return getPhysicalTopologyMonitor();
	}
	
	/**
	 * Each test calls this twice and treats the two results as separate peers, so it should return
	 * a fresh monitor on every call.
	 */
	protected abstract IPhysicalTopologyMonitor getPhysicalTopologyMonitor() throws DSMException;
	
	@Test
	public void testNeighborsRouting() throws DSMException, URISyntaxException
	{
		IPhysicalTopologyMonitor m1 = getPhysicalTopologyMonitor();
		IPhysicalTopologyMonitor m2 = getPhysicalTopologyMonitor();
		
		URI url = new URI("http://google.com");
		
		String appns = "appns";
		String instance1 = "instance1";
		String instance2 = "instance2";
		
		IApplicationDescriptor app1 = new ApplicationDescriptor(appns, instance1);
		IApplicationDescriptor app2 = new ApplicationDescriptor(appns, instance2);
		
		int interval = 100;
		
		m1.start();
		m2.start();
		
		// make intervals faster for quick turnaround
		m1.setMonitoringInterval(interval);
		// The interval is set only after start, because the interface reports an
		// IllegalStateException for a monitor that is not running.
		m2.setMonitoringInterval(interval);
		
		m1.register(app1, url);
	
		// Before m2 registers app2, m1 has no route, so the next hop is null. A route from an app
		// to itself returns the source itself.
		IApplicationDescriptor next = m1.getNextHop(app1, app2);
		Assert.assertTrue(next == null);
		
		next = m1.getNextHop(app1, app1);
		Assert.assertTrue(next != null);
		Assert.assertTrue(next.equals(app1));
		
		m2.register(app2, url);
		
		// Waits for two heartbeat rounds: with the 100 ms interval this is 200 ms, enough for each
		// monitor to learn the other's registration.
		int msec = 2 * m1.getMonitoringInterval();
		System.out.print("sleeping...");
		sleep(msec);
		System.out.println("done.");
		
		// After the wait, each side routes straight to the other application.
		next = m1.getNextHop(app1, app2);
		Assert.assertTrue(next != null);
		Assert.assertTrue(next.equals(app2));
		
		next = m2.getNextHop(app2, app1);
		Assert.assertTrue(next != null);
		Assert.assertTrue(next.equals(app1));
		
		// With only app2 learned, m1 reports exactly one reachable peer for a hop limit of 0 and
		// also for a hop limit of 1.
		Set<IApplicationDescriptor> peers = m1.getReachablePeers(app1, 0);
		Assert.assertTrue(peers.size() == 1);
		peers = m1.getReachablePeers(app1, 1);
		Assert.assertTrue(peers.size() == 1);
		
		m1.stop();
		m2.stop();
	}
	
	@Test
	public void testNeighborsMonitor() throws DSMException, URISyntaxException
	{
		IPhysicalTopologyMonitor m1 = getPhysicalTopologyMonitor();
		IPhysicalTopologyMonitor m2 = getPhysicalTopologyMonitor();
		
		URI url = new URI("http://google.com");
		
		String app1ns =  "app1";
		String app2ns = "app2";
		
		int interval = 100;
		
		m1.start();
		m2.start();
		
		// make intervals faster for quick turnaround
		m1.setMonitoringInterval(interval);
		m2.setMonitoringInterval(interval);
		
		sleep(interval);
		IApplicationDescriptor app1 = new ApplicationDescriptor(app1ns);
		// The keys returned by register are kept so the same registrations can be removed later.
		Object app1key = m1.register(app1, url);
		IApplicationDescriptor app2 = new ApplicationDescriptor(app2ns);
		Object app2key = m2.register(app2, url);
		
		// A local registration is visible at once, without any wait.
		checkRegs(m1, app1ns, 1);
		checkRegs(m2, app2ns, 1);
		
		sleep(2*interval);
		
		// Remote registrations appear only after heartbeats. Each app has its own namespace, so
		// each count is exactly one.
		checkRegs(m2, app1ns, 1);
		checkRegs(m1, app2ns, 1);
		
		m2.deregister(app2key);
		m1.deregister(app1key);
		
		// After deregistering, a further two intervals give both monitors time to drop the
		// entries.
		sleep(2*interval);
		
		checkRegs(m1, app1ns, 0);
		checkRegs(m2, app2ns, 0);
		
		m1.stop();
		m2.stop();
		
	}
	
	/**
	 * Asserts that the monitor returns a non-null collection holding exactly expectedCount
	 * registrations for the namespace.
	 */
	private static void checkRegs(IPhysicalTopologyMonitor monitor, String ns, int expectedCount)
	{
		Collection<IApplicationRegistration> regs = monitor.getRegistrations(ns);
		Assert.assertTrue(regs != null);
		Assert.assertTrue(regs.size() == expectedCount);
	}

	/**
	 * An interruption is swallowed, so a wait can end early and a later timing assertion can fail.
	 */
	private void sleep(int msec)
	{
		try
		{
			Thread.sleep(msec);
		}
		catch (InterruptedException e)
		{
			// nop
		}
	}
	
	static boolean dbgFlag = false;
	
	/**
	 * Counts the membership changes it is told about and keeps the last descriptor passed in, so
	 * tests can check both and then reset.
	 */
	private static class Listener implements IPhysicalTopologyListener
	{
		public IApplicationDescriptor appDesc = null;
		public int count = 0;
		public Listener()
		{
			
		}
		
		@Override
		public void membershipChanged(IApplicationDescriptor appDesc, IPhysicalTopology physTopo)
		{
			count++;
			this.appDesc = appDesc;
		}
		
		public void reset()
		{
			count = 0;
			appDesc = null;
		}	
	}
	
	@Test
	public void testListeners() throws DSMException, URISyntaxException
	{
		IPhysicalTopologyMonitor m1 = getPhysicalTopologyMonitor();
		IPhysicalTopologyMonitor m2 = getPhysicalTopologyMonitor();
		
		URI url = new URI("http://google.com");
		
		String namespace = "app";
		int interval = 100;
		
		IApplicationDescriptor app1 = new ApplicationDescriptor(namespace, "1");
		IApplicationDescriptor app2 = new ApplicationDescriptor(namespace, "2");
		IApplicationDescriptor app3 = new ApplicationDescriptor(namespace, "3");
		IApplicationDescriptor unrelatedApp = new ApplicationDescriptor(namespace+"x");
	
		m1.start();
		m2.start();
		
		// make intervals faster for quick turnaround
		m1.setMonitoringInterval(interval);
		m2.setMonitoringInterval(interval);
		
		sleep(interval);
		
		// m1 watches app1 and m2 watches app2, and both listeners are attached before either app
		// registers.
		Listener m1Listener = new Listener();
		Listener m2Listener = new Listener();
		
		m1.addPeerListener(app1, m1Listener);
		m2.addPeerListener(app2, m2Listener);
		

		// A lone registration with no peer yet triggers no call on either side.
		Object app1key = m1.register(app1, url);
		int msec = 2 * interval;
		sleep(msec);
		Assert.assertTrue(m1Listener.count == 0);
		Assert.assertTrue(m2Listener.count == 0);
		m1Listener.reset();
		m2Listener.reset();
		
		// When app2 appears, m1's listener fires once and reports its own watched app1, while m2's
		// listener stays silent.
		m2.register(app2, url);
		sleep(msec);
		Assert.assertTrue(m1Listener.count == 1);
		Assert.assertTrue(m1Listener.appDesc.equals(app1));
		Assert.assertTrue("Expected 0, but got " + m2Listener.count + " listener calls", m2Listener.count == 0);
		m1Listener.reset();
		m2Listener.reset();
		
		// A third app in the same namespace makes both listeners fire once, each reporting the
		// peer it watches.
		m2.register(app3, url);
		sleep(msec);
		Assert.assertTrue(m1Listener.count == 1);
		Assert.assertTrue(m1Listener.appDesc.equals(app1));
		Assert.assertTrue(m2Listener.count == 1);
		Assert.assertTrue(m2Listener.appDesc.equals(app2));
		m1Listener.reset();
		m2Listener.reset();

		// This application's namespace "appx" differs from "app", so registering it triggers
		// neither listener.
		m2.register(unrelatedApp, url);
		sleep(msec);
		Assert.assertTrue(m1Listener.count == 0);
		Assert.assertTrue(m2Listener.count == 0);
		m1Listener.reset();
		m2Listener.reset();
		
		// Removing app1 fires m2's listener once. The wait doubles to four intervals, 400 ms, to
		// give the removal time to spread.
		m1.deregister(app1key);
		sleep(msec * 2);
		Assert.assertTrue(m1Listener.count == 0);
		Assert.assertTrue(m2Listener.count == 1);
		Assert.assertTrue(m2Listener.appDesc.equals(app2));
		

		m1.stop();
		m2.stop();
	}
}
