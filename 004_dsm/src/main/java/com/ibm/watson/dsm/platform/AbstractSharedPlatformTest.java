package com.ibm.watson.dsm.platform;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.DSMProperties;
import com.ibm.watson.dsm.platform.topology.TopologyRelationship;
import com.ibm.watson.dsm.util.HierarchicalName;
import com.ibm.watson.pml.util.ComponentProperties;
import com.ibm.watson.pml.util.PMLProperties;

import java.io.Serializable;
import java.net.URL;
import java.util.Collection;
import java.util.List;

import junit.framework.Assert;

import org.junit.Test;

/**
 *	JUnit test methods for implementations of ISharedDataPlatform.
 *  Subclasses provide method implementations that return a
 *  suitably configured ISharedDataPlatform instance by implementing the getSharedPlatform method.
 *
 */
public abstract class AbstractSharedPlatformTest implements Serializable
{
	/**
	 * An interrupt ends the wait early and is swallowed, leaving the thread's interrupt flag
	 * cleared. Callers just continue with a shorter settling time.
	 */
	protected void sleep(int i) {
		try {
			Thread.sleep(i);
		}
		catch (InterruptedException e) {
		}
	}

	public abstract ISharedDataPlatform getSharedPlatform(
			String namespace, String instance, HierarchicalName classification);


	/**
	 *	test that starting a second platform with the same namespace and instance id
	 *	fails with an exception.
	 */
	@Test
	public void testDuplicateInstanceIDs() throws DSMException {
		int interval = 100;	// milliseconds
		String namespace = "foo";
		String instance = "bar";
		ISharedDataPlatform p1 = getSharedPlatform(namespace,instance,null);
		// Both platforms are built before either starts. Only the start of the second one is
		// expected to fail.
		ISharedDataPlatform p2 = getSharedPlatform(namespace,instance,null);
		//
		// First call start on p1 and monitor it
		// It should start ok...
		//
		p1.start();
		// The interval is set after start. The sleep below gives p1 one monitoring interval before
		// p2 starts with the same namespace and instance.
		p1.getTopologyMonitor().setMonitoringInterval(interval);
		// let p1 run for a bit.
		sleep(interval);
		try {
			// start p2.
			// start should fail with an exception
			p2.start();
			Assert.fail("Did not get exception on starting platform with same id");
		}
		catch (DSMException e) {
			// caught expected exception
		}
		finally {
		// stop both platforms
		p2.stop();
		p1.stop();
		}
	}

	@Test
	/**
	 *	test that getPeers(Reachable) returns only the other peers in the same namespace.
	 */
	public void testGetReachablePeers() throws DSMException {
		String ns1 = "namespace1";
		int interval = 100;	// milliseconds
		ISharedDataPlatform[] sbns1 = new ISharedDataPlatform[3];
		for (int i=0; i<sbns1.length; i++) {
			sbns1[i] = getSharedPlatform(ns1,Integer.toString(i),null);
			sbns1[i].start();
			sbns1[i].getTopologyMonitor().setMonitoringInterval(interval);
		}
		String ns2 = "namespace2";
		ISharedDataPlatform[] sbns2 = new ISharedDataPlatform[3];
		for (int i=0; i<sbns2.length; i++) {
			sbns2[i] = getSharedPlatform(ns2,Integer.toString(i),null);
			sbns2[i].start();
			sbns2[i].getTopologyMonitor().setMonitoringInterval(interval);
		}
		// Three monitoring intervals, 300 ms, for all six peers to see each other before counting.
		sleep(3*interval);
		try {
		for (int i=0; i<sbns1.length; i++) {
			Collection<IApplicationDescriptor> peers = sbns1[i].getPeers(TopologyRelationship.Reachable);
			// Each peer must see the other two peers in its own namespace. Itself and the three
			// peers of the other namespace are not counted.
			Assert.assertTrue(peers.size() == sbns1.length-1);
			peers = sbns2[i].getPeers(TopologyRelationship.Reachable);
			Assert.assertTrue(peers.size() == sbns2.length-1);
		}
		} finally {
		for (int i=0; i<sbns1.length; i++) {
			// clean up
			sbns1[i].stop();
		}
		for (int i=0; i<sbns2.length; i++) {
			// clean up
			sbns2[i].stop();
		}
		}
	}
	@Test
	/**
	 *	test that getPeers() with a ClassifiedPeerSelector works for both inclusive and exclusive.
	 */
	public void testGetClassifiedPeers() throws DSMException {
		String ns1 = "namespace1";
		String classification = "";
		int interval = 100;	// milliseconds
		ISharedDataPlatform[] sbns1 = new ISharedDataPlatform[6];
		HierarchicalName[] classes = new HierarchicalName[6];
		for (int i=0; i<sbns1.length; i++) {
			//
			// each peer's classification extends the previous one: /0, /0/1, /0/1/2, ...
			//
			classification += "/"+i;
			classes[i] = new HierarchicalName(classification);
			sbns1[i] = getSharedPlatform(ns1,null,classes[i]);
			sbns1[i].start();
			sbns1[i].getTopologyMonitor().setMonitoringInterval(interval);
		}
		// let peers get started
		sleep(interval*3);
		try {
		for (int i=0; i<classes.length; i++) {
			//
			// create an inclusive selector for the classification of peer i
			//
			IPeerSelector selector = new ClassifiedPeerSelector(true,classes[i]);
			// for every peer j != i, query for peers using the inclusive selector
			for (int j=0; j<sbns1.length; j++) {
				if (j != i) {
					// should get exactly 1 peer
					Collection<IApplicationDescriptor> peers = sbns1[j].getPeers(selector);
					// From any other peer, the inclusive selector for classes[i] must match
					// exactly one peer.
					Assert.assertTrue(peers.size() == 1);
				}
			}
			//
			// create an exclusive selector for the classification of peer i
			//
			selector = new ClassifiedPeerSelector(false,classes[i]);
			// for every peer j != i, query for peers using the exclusive selector
			for (int j=0; j<sbns1.length; j++) {
				if (j != i) {
					Collection<IApplicationDescriptor> peers = sbns1[j].getPeers(selector);
					System.out.println("i="+i+", j="+j+", selector="+selector+", size="+peers.size());
					// Worked numbers with 6 peers and i=2: a peer j<2 expects 6-2=4 matches and a
					// peer j>2 expects 3. The expected count drops by one when the querying peer
					// is itself one of peers i..5.
					if (j < i) {
 						Assert.assertTrue("i="+i+", j="+j, peers.size() == sbns1.length - i);
					}
					else {
						Assert.assertTrue("i="+i+", j="+j, peers.size() == sbns1.length-i-1);
					}
				}
			}
		}
		} finally {
		for (int i=0; i<sbns1.length; i++) {
			// clean up
			sbns1[i].stop();
		}
		}
	}
	/**
	 * Records only whether action was called. The flag is read after the platforms have stopped.
	 */
	public static class PolicyAction implements IDataAction
	{
		public boolean actionCalled;
		public PolicyAction(ISharedDataPlatform platform) {
			clear();
		}
		public void clear() {
			actionCalled = false;
		}
		public void action(List localData, List remoteData, Object listenerKey) {
			actionCalled = true;
		}
	}
	@Test
	public void testPolicy() throws DSMException {
		// The first run uses the current properties, under which both the US and the UK listener
		// must fire.
		runSharedDataPolicyTest(true,true);
		// rerun with policies from file
		String path = "junit/com/ibm/watson/dsm/platform/";
		// Keep the returned URLs; popProperties needs exactly these objects to restore the
		// original property files.
		Object origPML = pushProperties(PMLProperties.instance(),path+"wpml.properties");
		Object origDSM = pushProperties(DSMProperties.instance(),path+"dsm.properties");
		try {
		// update to memory policy repository
		PMLProperties.instance().changeProperty("singleton.pdp.repository","memory",false);
		PMLProperties.instance().changeProperty("singleton.pdp.policy.preload-file",path+"inbound-policies.txt",false);
		runSharedDataPolicyTest(true,false);
		// update to memory policy with outbound policy file
		PMLProperties.instance().changeProperty("singleton.pdp.repository","memory",false);
		PMLProperties.instance().changeProperty("singleton.pdp.policy.preload-file",path+"outbound-policies.txt",false);
		runSharedDataPolicyTest(true,false);
		} finally {
		// return to original settings
		popProperties(PMLProperties.instance(),origPML);
		popProperties(DSMProperties.instance(),origDSM);
		}
	}
	/**
	 *	run scenario that shares data on a US peer and checks whether the
	 *  other US peer and the UK peer see it, as expected by the given flags.
	 */
	private void runSharedDataPolicyTest(boolean usShouldSeeChange, boolean ukShouldSeeChange) throws DSMException {

		String namespace = "junit-policy";
		// All waits in this scenario are 2*msec = 400 ms, two monitoring intervals.
		int msec = 200;
		HierarchicalName us1 = new HierarchicalName("/US/p1");
		HierarchicalName us2 = new HierarchicalName("/US/p2");
		HierarchicalName uk1 = new HierarchicalName("/UK/p1");

		ISharedDataPlatform us1platform = getSharedPlatform(namespace, null, us1);
		ISharedDataPlatform	us2platform = getSharedPlatform(namespace, null, us2);
		ISharedDataPlatform	uk1platform = getSharedPlatform(namespace, null, uk1);

		us1platform.start();
		us2platform.start();
		uk1platform.start();

		us1platform.getTopologyMonitor().setMonitoringInterval(msec);
		us2platform.getTopologyMonitor().setMonitoringInterval(msec);
		uk1platform.getTopologyMonitor().setMonitoringInterval(msec);

		// wait for topology to be propagated around network
		sleep(2*msec);
		//
		// define persistent data to retrieve
		//
		String dataName = "foo";
		new NamedDataQuery<>(dataName);

		//
		// set up remote listeners on us2 and on uk1
		//
		PolicyAction us2action = new PolicyAction(us2platform);
		PolicyAction uk1action = new PolicyAction(uk1platform);
		// Listeners are attached before us1 shares data, so they are in place when the change
		// propagates.
		us2platform.addRemoteDataListener(TopologyRelationship.Neighbor, us2action);
		uk1platform.addRemoteDataListener(TopologyRelationship.Neighbor, uk1action);

		//
		// now share some data on us1
		//
		ISharedData[] sd = getSharedData(us1platform.getApplicationDescriptor(), dataName);
		us1platform.shareData(sd);
		// wait for data to be propagated around network
		sleep(2 * msec);
		// clean up
		us1platform.stop();
		us2platform.stop();
		uk1platform.stop();

		//
		// check if the action was called ok
		//
		Assert.assertTrue(us2action.actionCalled == usShouldSeeChange);
		Assert.assertTrue(uk1action.actionCalled == ukShouldSeeChange);
	}

	private void popProperties(ComponentProperties cp, Object orig) {
		// orig must be the URL returned by pushProperties. Only its file part is used as the
		// restored property path.
		URL url = (URL)orig;
		cp.setPropertyFilePath(url.getFile());
	}

	private Object pushProperties(ComponentProperties cp, String newProps) {
		URL oldProps = cp.getPropertyURL();
		cp.setPropertyFilePath(newProps);
		return oldProps;
	}


	/**
	 * Subclasses build the data that peer ap shares under dataName in the policy test.
	 */
	protected abstract ISharedData[] getSharedData(IApplicationDescriptor ap, String dataName);
}
