/*
 * Tests a shared bean platform by starting several SharedBeanPlatform instances in one namespace
 * over a common BeanStorage, shortening their topology monitoring interval, and sleeping until
 * they find each other as neighbours. Each test then shares beans and either queries neighbours
 * directly, evaluates a condition across them, or subscribes a listener and checks when it fires,
 * stopping every platform at the end. TestBeanCondition and DataListener are the callbacks under
 * test; they store a failure message in volatile fields that the test thread reads after sleeping.
 * BeanTestData is the value-comparable payload, and TestSharedBeanPlatform sets the subscription
 * lease and exposes the subscription count. Assertions depend on the sleeps being long enough for
 * discovery and delivery.
 */
package com.ibm.watson.dsm.platform.beans;

import static junit.framework.Assert.assertTrue;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.DSMLogger;
import com.ibm.watson.dsm.platform.AbstractSharedDataPlatform;
import com.ibm.watson.dsm.platform.AbstractSharedPlatformTest;
import com.ibm.watson.dsm.platform.ApplicationDescriptor;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.IQueryResult;
import com.ibm.watson.dsm.platform.ISharedData;
import com.ibm.watson.dsm.platform.topology.TopologyRelationship;
import com.ibm.watson.dsm.util.HierarchicalName;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

/**
 * The class is Serializable because BeanTestData is a non-static inner class: serializing one of
 * its instances also serializes the enclosing test instance, which would otherwise throw
 * NotSerializableException.
 */
public class SharedBeanPlatformTest extends AbstractSharedPlatformTest implements Serializable {
	/**
	 * Passes when the caller's first local bean equals expectedLocalData and each remote result
	 * holds one bean equal to matchingRemoteData. Problems with the shape of the data are recorded
	 * in failedAssertionMsg, which the test asserts to be null afterwards.
	 */
	private static class TestBeanCondition implements IBeanCondition {
		Serializable matchingRemoteData;
		boolean isAgg;
		private Serializable expectedLocalData;
		volatile String failedAssertionMsg;
		private NamedBeanQuery query;

		TestBeanCondition(String beanName, Serializable expectedLocalData, Serializable remoteData, boolean isAgg) {
			query = new NamedBeanQuery(beanName);
			this.expectedLocalData = expectedLocalData;
			matchingRemoteData = remoteData;
			this.isAgg = isAgg;
		}

		@Override
		public boolean isAggregate() {
			return isAgg;
		}

		@Override
		public boolean isSatisfied(List<ISharedBean> localDataList, List<IBeanQueryResult> remoteDataList) {
			String msg = "";
			if (localDataList == null) {
				failedAssertionMsg = "local data list is null";
				return false;
			}
			if (remoteDataList == null) {
				failedAssertionMsg = "remote data list is null";
				return false;
			}
			// Only the first local bean is checked, and an empty list counts as null, so a
			// condition built with expectedLocalData null accepts a platform that has shared
			// nothing under the name.
			Serializable localData = localDataList.size() == 0 ? null : localDataList.get(0).getBean();
			boolean satisfied = true;
			// Null-aware equality: a mismatch is when exactly one side is null, or both are
			// non-null and unequal; both null is a match.
			if ((localData != null || expectedLocalData != null)
					&& (localData == null || expectedLocalData == null || !localData.equals(expectedLocalData))) {
				msg += ":provided local data not as expected";
				satisfied = false;
			}
			Iterator<? extends IQueryResult> iter = remoteDataList.iterator();
			int i = 0;
			// The loop stops at the first remote bean that fails to match. A result whose list is
			// null or not exactly one bean only appends a message and leaves satisfied unchanged,
			// so later results are still examined.
			while (satisfied && iter.hasNext()) {
				IQueryResult br = iter.next();
				List<? extends ISharedData<?>> beanlist = br.getResults();
				if (beanlist == null || beanlist.size() != 1) {
					msg += ":results list is not as expected";
				} else {
					Object obj = beanlist.get(0);
					if (!(obj instanceof ISharedBean)) {
						msg += ": did not get an ISharedBean in the results list";
					} else {
						ISharedBean sb = (ISharedBean) obj;
						obj = sb.getBean();
						if (!(obj instanceof Serializable)) {
							msg += ":remote data not of expected type";
						}
						// A remote bean that is not Serializable is still compared after its
						// message is recorded.
						satisfied = satisfied && obj.equals(matchingRemoteData);
					}
				}
				i++;
			}
			// The message is overwritten on every call, so a value left over from an earlier
			// evaluation never survives a later clean one.
			if (msg.length() == 0) {
				failedAssertionMsg = null;
			} else {
				failedAssertionMsg = msg;
			}
			return satisfied;
		}

		@Override
		public IBeanQuery getQuery() {
			return query;
		}
	}

	/**
	 * The payload bean. Its equality covers the enclosing test instance as well as the three
	 * fields, so beans made by different test instances are never equal. The constructor autoboxes
	 * its boolean, so bool is never null when built that way.
	 */
	public class BeanTestData implements Serializable {
		private static final long serialVersionUID = -2435739894606203207L;
		int number;
		Boolean bool;
		String string;

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// The outer instance's hash is folded in to stay consistent with equals, which also
			// compares outer instances.
			result = prime * result + getOuterType().hashCode();
			result = prime * result + number;
			result = prime * result + ((bool == null) ? 0 : bool.hashCode());
			result = prime * result + ((string == null) ? 0 : string.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			// getClass rather than instanceof, so an instance of a subclass never equals a plain
			// BeanTestData.
			if (getClass() != obj.getClass()) {
				return false;
			}
			BeanTestData other = (BeanTestData) obj;
			if (!getOuterType().equals(other.getOuterType())) {
				return false;
			}
			if (number != other.number) {
				return false;
			}
			if (bool == null) {
				if (other.bool != null) {
					return false;
				}
			} else if (!bool.equals(other.bool)) {
				return false;
			}
			if (string == null) {
				if (other.string != null) {
					return false;
				}
			} else if (!string.equals(other.string)) {
				return false;
			}
			return true;
		}

		BeanTestData(int number, boolean bool, String string) {
			this.number = number;
			this.bool = bool;
			this.string = string;
		}

		private SharedBeanPlatformTest getOuterType() {
			return SharedBeanPlatformTest.this;
		}
	}

	/**
	 * Listener that records that it was invoked and checks the local bean and the number of remote
	 * results, but not their content.
	 */
	private class DataListener implements IBeanAction {
		int listSize;
		Serializable expectedLocalData;
		volatile boolean wasActionCalled = false;
		volatile String failedAssertionMsg = null;

		public DataListener(Serializable expectedLocalData, int listSize) {
			this.expectedLocalData = expectedLocalData;
			this.listSize = listSize;
		}

		@Override
		public void action(List<ISharedBean> localDataList, List<IBeanQueryResult> remoteDataList, Object listenerKey) {
			// Set before any check, so even a call with null lists counts as an invocation.
			wasActionCalled = true;
			String msg = "";
			if (localDataList == null) {
				failedAssertionMsg = "local data list is null";
				return;
			}
			if (remoteDataList == null) {
				failedAssertionMsg = "remote data list is null";
				return;
			}
			Serializable localData = localDataList.size() == 0 ? null : localDataList.get(0).getBean();
			if ((localData != null || expectedLocalData != null)
					&& (localData == null || expectedLocalData == null || !localData.equals(expectedLocalData))) {
				msg += ":provided local data not as expected";
			}
			// Example: DataListener(null, 1) expects exactly one remote result; receiving two
			// appends a message naming both sizes.
			if (remoteDataList.size() != listSize) {
				msg += ("expected remote data of length " + listSize + ", but got list of size "
						+ remoteDataList.size());
			}
			if (msg.length() == 0) {
				failedAssertionMsg = null;
			} else {
				failedAssertionMsg = msg;
			}
		}
	}

	@Test
	public void testQueryRelatedNodes() throws DSMException {
		BeanStorage beanStorage = new BeanStorage();
		ISharedBeanPlatform sender1 = new SharedBeanPlatform("main4", beanStorage); 
		ISharedBeanPlatform sender2 = new SharedBeanPlatform("main4", beanStorage); 
		ISharedBeanPlatform receiver = new SharedBeanPlatform("main4", beanStorage);
		sender1.start();
		sender2.start();
		receiver.start();

		final int interval = 100;
		sender1.getTopologyMonitor().setMonitoringInterval(interval);
		sender2.getTopologyMonitor().setMonitoringInterval(interval);
		receiver.getTopologyMonitor().setMonitoringInterval(interval);

		BeanTestData sent1 = new BeanTestData(1, false, "Hello World from sent 1!");
		BeanTestData sent2 = new BeanTestData(2, true, "Hello World from sent 2!");

		String beanName = "my.bean";

		// Each bean is appended to the common storage under its sender's descriptor and also
		// shared by that sender.
		beanStorage.append(sender1.getApplicationDescriptor(), beanName, sent1);
		sender1.shareBeanData(beanName, sent1);
		beanStorage.append(sender2.getApplicationDescriptor(), beanName, sent2);
		sender2.shareBeanData(beanName, sent2);

		sleep(4 * interval);

		List<? extends IBeanQueryResult> received = receiver.queryRemoteData(TopologyRelationship.Neighbor);
		// The platforms are stopped before asserting, so a failed assertion cannot leave them
		// running.
		sender1.stop();
		sender2.stop();
		receiver.stop();

		assertTrue(received != null);
		assertTrue(received.size() == 2);
		BeanTestData[] beanData = new BeanTestData[2];
		assertTrue((received.get(0)).getResults() != null);
		assertTrue((received.get(1)).getResults() != null);
		// Result order is not fixed, so each bean is accepted if it equals either sent bean.
		for (int i = 0; i < 2; i++) {
			List<? extends ISharedBean> result = (received.get(i)).getResults();
			assertTrue(result != null);
			assertTrue(result.size() == 1);
			beanData[i] = (BeanTestData) result.get(0).getBean();
			assertTrue(beanData[i] != null);
			assertTrue(beanData[i].equals(sent1) || beanData[i].equals(sent2));
		}
	}

	@Test
	public void testNamedBeanQuery() throws DSMException {
		BeanStorage beanStorage = new BeanStorage();
		ISharedBeanPlatform sender1 = new SharedBeanPlatform("main3", beanStorage); 
		ISharedBeanPlatform sender2 = new SharedBeanPlatform("main3", beanStorage); 
		ISharedBeanPlatform receiver = new SharedBeanPlatform("main3", beanStorage);
		sender1.start();
		sender2.start();
		receiver.start();

		sender1.getTopologyMonitor().setMonitoringInterval(500);
		sender2.getTopologyMonitor().setMonitoringInterval(500);
		receiver.getTopologyMonitor().setMonitoringInterval(500);

		BeanTestData sent1 = new BeanTestData(1, false, "Hello World from sent 1!");
		BeanTestData sent2 = new BeanTestData(2, true, "Hello World from sent 2!");

		String beanName1 = "my.bean1";
		String beanName2 = "my.bean2";

		sender1.shareBeanData(beanName1, sent1);
		sender2.shareBeanData(beanName2, sent2);
		
		sleep(1000); // ensures the sender1 and sender2 are partners of receiver
		
		NamedBeanQuery query = new NamedBeanQuery(beanName1);

		List<? extends IBeanQueryResult> received = receiver.queryRemoteData(TopologyRelationship.Neighbor, query);

		sender1.stop();
		sender2.stop();
		receiver.stop();

		assertTrue(received != null);
		assertTrue(received.size() == 2);
		IBeanQueryResult bqr = received.get(0);
		IBeanQueryResult bqrWithResults = null, bqrWithoutResults = null;

		// getSource identifies which result came from sender1, because the order of the two
		// results is not fixed.
		if (bqr.getSource().equals(sender1.getApplicationDescriptor())) {
			bqrWithResults = bqr;
			bqrWithoutResults = received.get(1);			
		} else {
			bqrWithoutResults = bqr;
			bqrWithResults = received.get(1);
		}

		assertTrue(bqrWithoutResults.getResults().size() == 0);
		assertTrue(bqrWithResults.getResults().size() == 1);
		ISharedBean sb = bqrWithResults.getResults().get(0);
		assertTrue(sb.getName().equals(beanName1));
		assertTrue(sb.getBean().equals(sent1));
	}

	@Test
	public void testQueryRemoteDataWithCondition() throws DSMException {
		BeanStorage beanStorage = new BeanStorage();
		ISharedBeanPlatform sender1 = new SharedBeanPlatform("main2", beanStorage); 
		ISharedBeanPlatform sender2 = new SharedBeanPlatform("main2", beanStorage); 
		ISharedBeanPlatform receiver = new SharedBeanPlatform("main2", beanStorage);
		sender1.start();
		sender2.start();
		receiver.start();

		sender1.getTopologyMonitor().setMonitoringInterval(500);
		sender2.getTopologyMonitor().setMonitoringInterval(500);
		receiver.getTopologyMonitor().setMonitoringInterval(500);

		BeanTestData sent1 = new BeanTestData(1, false, "Hello World from sent 1!");
		BeanTestData sent2 = new BeanTestData(2, true, "Hello World from sent 2!");
		BeanTestData receiverData = new BeanTestData(3, true, "Hello World from sent 3!");

		String beanName = "my.bean";

		beanStorage.append(sender1.getApplicationDescriptor(), beanName, sent1);
		sender1.shareBeanData(beanName, sent1);
		beanStorage.append(sender2.getApplicationDescriptor(), beanName, sent2);
		sender2.shareBeanData(beanName, sent2);
		beanStorage.append(receiver.getApplicationDescriptor(), beanName, receiverData);
		receiver.shareBeanData(beanName, receiverData);
		
		sleep(1000);
		// The finally block stops the three platforms even when an assertion fails.
		try {

		TestBeanCondition condition = new TestBeanCondition(beanName, receiverData, sent1, false);
		List<IApplicationDescriptor> apps = receiver.isSatisfied(TopologyRelationship.Neighbor, condition);
		assertTrue(condition.failedAssertionMsg, condition.failedAssertionMsg == null);
		assertTrue(apps.size() == 1);

		condition = new TestBeanCondition(beanName, receiverData, sent2, false);
		apps = receiver.isSatisfied(TopologyRelationship.Neighbor, condition);
		assertTrue(condition.failedAssertionMsg, condition.failedAssertionMsg == null);
		assertTrue(apps.size() == 1);

		condition = new TestBeanCondition(beanName, receiverData, receiverData, false);
		apps = receiver.isSatisfied(TopologyRelationship.Neighbor, condition);
		assertTrue(condition.failedAssertionMsg, condition.failedAssertionMsg == null);
		assertTrue(apps.size() == 0);
		} finally {
		sender1.stop();
		sender2.stop();
		receiver.stop();
		}
	}

	@Test
	public void testUnsubscribe() throws DSMException {
		BeanStorage beanStorage = new BeanStorage();
		ISharedBeanPlatform sender1 = new SharedBeanPlatform("main9", beanStorage); 
		ISharedBeanPlatform sender2 = new SharedBeanPlatform("main9", beanStorage); 
		ISharedBeanPlatform receiver = new SharedBeanPlatform("main9", beanStorage);
		sender1.start();
		sender2.start();
		receiver.start();

		final int interval = 100;
		sender1.getTopologyMonitor().setMonitoringInterval(interval);
		sender2.getTopologyMonitor().setMonitoringInterval(interval);
		receiver.getTopologyMonitor().setMonitoringInterval(interval);

		sleep(2 * interval);
		try {

		BeanTestData sent1 = new BeanTestData(1, false, "Hello World from sent 1!");
		BeanTestData sent2 = new BeanTestData(2, true, "Hello World from sent 2!");

		String beanName = "my.bean";

		beanStorage.append(sender1.getApplicationDescriptor(), beanName, sent1);
		beanStorage.append(sender2.getApplicationDescriptor(), beanName, sent2);
		sender2.shareBeanData(beanName, sent2);

		TestBeanCondition condition = new TestBeanCondition(beanName, null, sent1, false);
		DataListener listener = new DataListener(null, 1);
		Object subscribeKey = receiver.addRemoteDataListener(TopologyRelationship.Neighbor, condition, listener);

		// Confirms both senders were discovered during the earlier two-interval sleep; otherwise
		// the later sleeps would test nothing.
		assertTrue(receiver.getPeers(TopologyRelationship.Neighbor).size() == 2);
		sleep(3 * interval);

		sender1.shareBeanData(beanName, sent1);
		sleep(3 * interval);

		assertTrue(listener.wasActionCalled);
		assertTrue(condition.failedAssertionMsg, condition.failedAssertionMsg == null);
		assertTrue(listener.failedAssertionMsg, listener.failedAssertionMsg == null);

		// now unsubscribe and check that new puts do not cause the listener to be called

		listener.wasActionCalled = false;
		// wasActionCalled was cleared just before this, so only calls after unsubscribing can set
		// it again; five intervals give any stray delivery time to arrive.
		receiver.removeRemoteDataListener(subscribeKey);
		
		sender1.shareBeanData(beanName, sent1);
		sleep(5 * interval);

		assertTrue(condition.failedAssertionMsg, condition.failedAssertionMsg == null);
		assertTrue(listener.failedAssertionMsg, listener.failedAssertionMsg == null);
		assertTrue(!listener.wasActionCalled);
		} finally {
		sender1.stop();
		sender2.stop();
		receiver.stop();
		}
	}

	@Test
	public void testSubscribe() throws DSMException {
		final int interval = 100;

		BeanStorage beanStorage = new BeanStorage();
		ISharedBeanPlatform sender1 = new SharedBeanPlatform("main1", beanStorage); 
		ISharedBeanPlatform sender2 = new SharedBeanPlatform("main1", beanStorage); 
		ISharedBeanPlatform receiver = new SharedBeanPlatform("main1", beanStorage);
		sender1.start();
		sender2.start();
		receiver.start();

		sender1.getTopologyMonitor().setMonitoringInterval(interval);
		sender2.getTopologyMonitor().setMonitoringInterval(interval);
		receiver.getTopologyMonitor().setMonitoringInterval(interval);

		sleep(2 * interval);
		try {

		BeanTestData sent1 = new BeanTestData(1, false, "Hello World from sent 1!");
		BeanTestData sent2 = new BeanTestData(2, true, "Hello World from sent 2!");
		BeanTestData receiverData = new BeanTestData(3, true, "Hello World from sent 3!");

		String beanName = "my.bean";
		TestBeanCondition condition = new TestBeanCondition(beanName, null, sent1, false);
		// A listSize of 0 is never checked here because this listener is expected not to be called
		// at all.
		DataListener listener = new DataListener(null, 0);

		Object subscribeKey = receiver.addRemoteDataListener(TopologyRelationship.Neighbor, condition, listener);
		sleep(interval);
		assertTrue(condition.failedAssertionMsg, condition.failedAssertionMsg == null);
		assertTrue(listener.failedAssertionMsg, listener.failedAssertionMsg == null);
		assertTrue(!listener.wasActionCalled);

		receiver.removeRemoteDataListener(subscribeKey);
		sleep(interval);
		condition = new TestBeanCondition(beanName, null, sent2, false);
		listener = new DataListener(null, 1);
		subscribeKey = receiver.addRemoteDataListener(TopologyRelationship.Neighbor, condition, listener);
		sleep(interval);
		sender1.shareBeanData(beanName, sent1);
		sleep(interval);
		assertTrue(condition.failedAssertionMsg, condition.failedAssertionMsg == null);
		assertTrue(listener.failedAssertionMsg, listener.failedAssertionMsg == null);
		assertTrue(!listener.wasActionCalled);

		receiver.removeRemoteDataListener(subscribeKey);
		condition = new TestBeanCondition(beanName, null, sent1, false);
		listener = new DataListener(null, 1);
		subscribeKey = receiver.addRemoteDataListener(TopologyRelationship.Neighbor, condition, listener);
		// Both neighbours must be known before sender1 shares, so a missing call would point at
		// the subscription rather than discovery.
		assertTrue(receiver.getPeers(TopologyRelationship.Neighbor).size() == 2);
		sleep(interval);
		sender1.shareBeanData(beanName, sent1);
		sleep(4 * interval);
		assertTrue(condition.failedAssertionMsg, condition.failedAssertionMsg == null);
		assertTrue(listener.failedAssertionMsg, listener.failedAssertionMsg == null);
		assertTrue(listener.wasActionCalled);

		receiver.removeRemoteDataListener(subscribeKey);
		// Shared before subscribing so that the local list handed to the condition and listener
		// already holds receiverData.
		receiver.shareBeanData(beanName, receiverData);
		condition = new TestBeanCondition(beanName, receiverData, sent1, false);
		listener = new DataListener(receiverData, 1);
		subscribeKey = receiver.addRemoteDataListener(TopologyRelationship.Neighbor, condition, listener);
		sleep(interval);
		sender1.shareBeanData(beanName, sent1);
		sleep(interval);
		assertTrue(condition.failedAssertionMsg, condition.failedAssertionMsg == null);
		assertTrue(listener.failedAssertionMsg, listener.failedAssertionMsg == null);
		assertTrue(listener.wasActionCalled);
		receiver.removeRemoteDataListener(subscribeKey);
		} finally {
		sender1.stop();
		sender2.stop();
		receiver.stop();
		}

		DSMLogger.logger.info("debugging");
	}

	/**
	 * Both instances use the same descriptor and no shared storage. The lease is a static field of
	 * AbstractSharedDataPlatform, so the value set in the constructor applies to every platform in
	 * the JVM, not only to this instance.
	 */
	private class TestSharedBeanPlatform extends SharedBeanPlatform implements ISharedBeanPlatform {

		public TestSharedBeanPlatform(int msecLease) {
			super(new ApplicationDescriptor("Leasing"));
			AbstractSharedDataPlatform.subscriptionLeaseMsec = msecLease;
		}

		@Override
		public int localSubscriptionCount() {
			// Delegates unchanged to the superclass, exposing the count as a public method of this
			// subclass for the test to read.
			return super.localSubscriptionCount();
		}

	}

	@Test
	public void testSubscriptionLeasing() throws DSMException {
		final int leaseTime = 500;
		final int interval = 100;
		final int sleepTime = 100;
		
		TestSharedBeanPlatform sbp1 = new TestSharedBeanPlatform(leaseTime);
		TestSharedBeanPlatform sbp2 = new TestSharedBeanPlatform(leaseTime);
		sbp1.start();
		sbp2.start();
		sbp1.getTopologyMonitor().setMonitoringInterval(interval);
		sbp2.getTopologyMonitor().setMonitoringInterval(interval);
		sleep(sleepTime);
		
		assertTrue(sbp1.localSubscriptionCount() == 0);
		assertTrue(sbp2.localSubscriptionCount() == 0);

		// check that subscriptions come through and stay there
		Object subscribeKey = sbp1.addRemoteDataListener(TopologyRelationship.Neighbor, null);
		// The subscriber's own count stays 0; a subscription is counted only on the peer that
		// receives it.
		assertTrue(sbp1.localSubscriptionCount() == 0);
		try {
			Thread.sleep(sleepTime);
		} catch (InterruptedException e) {};
		assertTrue(sbp2.localSubscriptionCount() == 1);
		try {
			Thread.sleep(10*sleepTime);
		} catch (InterruptedException e) {};
		assertTrue(sbp2.localSubscriptionCount() == 1);

		// now check that subscribers cancel using unsubscribe
		sbp1.removeRemoteDataListener(subscribeKey);
		try {
			Thread.sleep(sleepTime);
		} catch (InterruptedException e) {};
		assertTrue(sbp2.localSubscriptionCount() == 0);

		// resume as before
		subscribeKey = sbp1.addRemoteDataListener(TopologyRelationship.Neighbor, null);
		assertTrue(sbp1.localSubscriptionCount() == 0);
		try {
			Thread.sleep(sleepTime);
		} catch (InterruptedException e) {};
		assertTrue(sbp2.localSubscriptionCount() == 1);

		// check that clients clean up if they stop communicating
		sbp1.stop();
		try {
			Thread.sleep(10*sleepTime);
		} catch (InterruptedException e) {};
		assertTrue(sbp2.localSubscriptionCount() == 0);

		sbp2.stop();
	}

	/**
	 * Factory used by the inherited tests: builds an unstarted platform from a descriptor made of
	 * namespace, instance and classification.
	 */
	@Override
	public ISharedBeanPlatform getSharedPlatform(String namespace, String instance,
			HierarchicalName classification) {
		return new SharedBeanPlatform(new ApplicationDescriptor(namespace, instance, classification));
	}

	@Override
	protected ISharedBean[] getSharedData(IApplicationDescriptor appDesc, String name) {
		ISharedBean sb = new SharedBean(appDesc, name, "foo");
		return new ISharedBean[] { sb };
	}
}
