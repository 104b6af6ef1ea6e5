/*
 * Runs three platforms in one JVM, each with a mutex named junit-test and its own thread that
 * locks and unlocks up to 10,000 times. A static counter shared by the threads detects overlap
 * inside the critical section. The test fails if any error was counted.
 */
package com.ibm.watson.dsm.services.concurrent;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.DSMLogger;
import com.ibm.watson.dsm.platform.ApplicationDescriptor;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.beans.ISharedBeanPlatform;
import com.ibm.watson.dsm.platform.beans.SharedBeanPlatform;
import com.ibm.watson.dsm.platform.messaging.memory.MemoryMessageReceiver;

import java.util.concurrent.atomic.AtomicInteger;

import junit.framework.Assert;

import org.junit.Test;

public class DistributedMutexTest {
	static final int LOCK_COUNT = 10000;
	static final int THREAD_COUNT = 3;
	/**
	 * Shared by all threads; each failed check adds one, and the test asserts it is zero once
	 * every thread has joined.
	 */
	static final AtomicInteger errorCount = new AtomicInteger();
	/**
	 * In this test, three platforms each get a mutex with the same name. Then for each
	 * platform, a thread is fired up which attempts to lock and unlock the mutex
	 * many times. While the thread is locked, a global counter is incremented and
	 * asserted to be one. It's then decremented just before the unlock.
	 * 
	 * @throws DSMException
	 */
	@Test
	public void simpleMutexTest() throws DSMException {
		ISharedBeanPlatform[] platforms = createStartedPlatforms(THREAD_COUNT);
		DistributedMutex[] mutexes = createMutexes("junit-test", platforms);
		Thread[] threads = createThreads(mutexes);
		for (Thread t : threads) {
			t.start();
		}
		for (int i = 0; i < threads.length; ++i) {
			Thread t = threads[i];
			ISharedBeanPlatform p = platforms[i];
			try {
				// Waits for every thread before the error count is checked.
				threads[i].join();
				DSMLogger.logger.info("Thread " + t.getName() + " exited. platform running= " + p.isStarted());
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Assert.assertTrue("Expected 0 errors, but got " + errorCount, errorCount.get() == 0);
	}

	/**
	 * Holds 1 only while a thread is inside the lock; any other value seen there means two threads
	 * overlapped.
	 */
	static AtomicInteger counter = new AtomicInteger();

	private class MutexRunnable implements Runnable {
		private DistributedMutex mutex;

		public MutexRunnable(DistributedMutex mutex) {
			this.mutex = mutex;
		}

		@Override
		public void run() {
			// The loop also stops if counter is not zero at the start of an iteration, meaning
			// another thread is inside the lock.
			for (int i = 0; i < LOCK_COUNT && counter.get() == 0; ++i) {
				// lock() returns false only when this mutex already has a request in progress. The
				// failure is counted before Assert.fail throws, which ends only this thread.
				if (!mutex.lock()) {
					errorCount.incrementAndGet();
					Assert.fail("Failed to get lock");
				}
				if (counter.get() != 0)
					errorCount.incrementAndGet();
				counter.incrementAndGet();
				if (counter.get() != 1)
					errorCount.incrementAndGet();
				counter.decrementAndGet();
				if (counter.get() != 0)
					errorCount.incrementAndGet();
				// On the first error the shared log is printed and the lock released before
				// breaking, so deferred peers still receive their allows.
				if (errorCount.get() != 0) {
					System.out.flush();
					System.err.flush();
					System.err.println(Thread.currentThread().getName() + ":DistributedMutexTest: Failure detected i="+ i + ", mutex=" + mutex);
					DistributedMutex.dumpLog();
					mutex.unlock();
					break;
				}
				mutex.unlock();
			}
		}
	}

	private Thread[] createThreads(DistributedMutex[] mutexes) {
		Thread[] threads = new Thread[mutexes.length];
		for (int i = 0; i < mutexes.length; ++i) {
			MutexRunnable mr = new MutexRunnable(mutexes[i]);
			threads[i] = new Thread(mr, "Mutex Thread " + i);
		}
		return threads;
	}

	private DistributedMutex[] createMutexes(String name, ISharedBeanPlatform[] platforms) {
		DistributedMutex[] mutexes = new DistributedMutex[platforms.length];
		for (int i = 0; i < platforms.length; ++i) {
			mutexes[i] = new DistributedMutex(name, platforms[i]);
		}
		return mutexes;
	}

	private ISharedBeanPlatform[] createStartedPlatforms(int count) throws DSMException {
		ISharedBeanPlatform[] platforms = new ISharedBeanPlatform[count];
		for (int i = 0; i < count; ++i) {
			// Instance IDs 0, 1 and 2 are what the mutex compares to break ties between equal
			// clocks.
			IApplicationDescriptor appDesc = new ApplicationDescriptor("junit-test", Integer.toString(i));
			platforms[i] = new SharedBeanPlatform(appDesc, null, null, null, new MemoryMessageReceiver());
			platforms[i].start();
		}
		return platforms;
	}
}
