package com.ibm.watson.dsm.services.concurrent;

import com.ibm.watson.dsm.platform.ApplicationDescriptor;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.beans.ISharedBeanPlatform;
import com.ibm.watson.dsm.platform.beans.SharedBeanPlatform;
import com.ibm.watson.dsm.platform.messaging.IMessage;
import com.ibm.watson.dsm.platform.messaging.memory.MemoryMessageReceiver;
import com.ibm.watson.dsm.platform.topology.TopologyRelationship;

import java.util.Collection;
import java.util.Collections;

import junit.framework.Assert;

import org.junit.Test;

public class DistributedMutexLockTest {

	/**
	 * A peer that the lock request cannot be sent to must not leave lock() waiting forever.
	 */
	@Test
	public void lockWhenRequestCannotBeSent() throws InterruptedException {
		ISharedBeanPlatform platform = new SharedBeanPlatform(new ApplicationDescriptor("junit-test", "0"), null, null, null, new MemoryMessageReceiver()) {
			@Override
			public Collection<IApplicationDescriptor> getPeers(TopologyRelationship... r) {
				return Collections.<IApplicationDescriptor>singletonList(new ApplicationDescriptor("junit-test", "1"));
			}

			@Override
			public boolean sendMessage(IApplicationDescriptor dest, IMessage msg) {
				return false;
			}
		};
		final DistributedMutex mutex = new DistributedMutex("junit-test", platform);
		Thread t = new Thread(new Runnable() {
			public void run() {
				mutex.lock();
			}
		});
		t.setDaemon(true);
		t.start();
		t.join(5000);
		Assert.assertFalse("lock() still waiting", t.isAlive());
	}
}
