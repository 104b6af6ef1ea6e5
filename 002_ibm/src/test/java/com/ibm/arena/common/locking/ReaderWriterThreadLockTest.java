/*
 * Tests the reader-writer lock with helper threads that count down a latch once they hold it. A
 * bounded await that times out shows a thread is blocked, and a later successful await shows it
 * got through. The cases cover readers sharing, a waiting writer holding back new readers, one
 * thread nesting and upgrading its own locks, and unlocking without ownership.
 */
package com.ibm.arena.common.locking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

/** Readers share the lock, a writer has it alone, and a thread may nest its own locks. */
public class ReaderWriterThreadLockTest {

	/** Starts a thread that takes the lock (write or read), counts down got, then releases. */
	static Thread taker(IReaderWriterLock lock, boolean write, CountDownLatch got) {
		// The thread releases right after counting down, so a latch at zero only shows that the
		// lock was obtained at some point.
		Thread t = new Thread(() -> {
			if (write) lock.writeLock(); else lock.readLock();
			got.countDown();
			if (write) lock.writeUnlock(); else lock.readUnlock();
		});
		t.start();
		return t;
	}

	@Test(timeout = 10000)
	public void readersShareAndAWriterWaitsForThemAll() throws Exception {
		ReaderWriterThreadLock lock = new ReaderWriterThreadLock();
		lock.readLock();
		CountDownLatch otherReader = new CountDownLatch(1);
		// Joining before the check ensures the second reader took and released the lock while the
		// test thread still held its read lock.
		taker(lock, false, otherReader).join();
		assertEquals(0, otherReader.getCount());

		CountDownLatch writer = new CountDownLatch(1);
		Thread w = taker(lock, true, writer);
		// 200 ms without the latch reaching zero is taken as proof that the writer is blocked by
		// the held read lock.
		assertFalse(writer.await(200, TimeUnit.MILLISECONDS));
		// a new reader queues behind the waiting writer
		CountDownLatch lateReader = new CountDownLatch(1);
		Thread r = taker(lock, false, lateReader);
		assertFalse(lateReader.await(200, TimeUnit.MILLISECONDS));
		// Releasing the last read lets the waiting writer in, and after it the queued reader.
		lock.readUnlock();
		assertTrue(writer.await(5, TimeUnit.SECONDS));
		assertTrue(lateReader.await(5, TimeUnit.SECONDS));
		w.join();
		r.join();
	}

	@Test(timeout = 10000)
	public void aWriterExcludesOthersButMayNestItsOwnLocks() throws Exception {
		ReaderWriterThreadLock lock = new ReaderWriterThreadLock();
		lock.writeLock();
		lock.readLock();
		// The owning thread re-takes write and read while it holds write. Each take needs its own
		// unlock, and the other reader stays blocked until the outermost write is released.
		lock.writeLock();
		CountDownLatch reader = new CountDownLatch(1);
		Thread r = taker(lock, false, reader);
		lock.writeUnlock();
		lock.readUnlock();
		assertFalse(reader.await(200, TimeUnit.MILLISECONDS));
		lock.writeUnlock();
		assertTrue(reader.await(5, TimeUnit.SECONDS));
		r.join();

		// the only reader may upgrade to writing
		lock.readLock();
		lock.writeLock();
		lock.writeUnlock();
		lock.readUnlock();
	}

	@Test
	public void unlockingALockNotHeldFails() throws Exception {
		ReaderWriterThreadLock lock = new ReaderWriterThreadLock();
		// Both unlocks without a prior lock are expected to throw IllegalMonitorStateException.
		for (Runnable unlock : new Runnable[] { lock::readUnlock, lock::writeUnlock }) {
			try {
				unlock.run();
				fail("unlock without lock");
			} catch (IllegalMonitorStateException expected) {
			}
		}
		// another thread's lock cannot be released either
		AtomicBoolean released = new AtomicBoolean(true);
		// The flag starts true and only the catch clears it, so it stays true if the foreign
		// unlock succeeds.
		lock.writeLock();
		Thread t = new Thread(() -> {
			try {
				lock.writeUnlock();
			} catch (IllegalMonitorStateException e) {
				released.set(false);
			}
		});
		t.start();
		t.join();
		assertFalse(released.get());
		// The owner releases its write lock, so the lock ends free.
		lock.writeUnlock();
	}
}
