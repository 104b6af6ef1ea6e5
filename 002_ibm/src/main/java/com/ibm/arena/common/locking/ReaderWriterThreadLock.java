package com.ibm.arena.common.locking;

import java.util.HashMap;
import java.util.Map;

/**
 * Reader/writer lock between threads. Many threads may hold the read lock at once; the write lock
 * is held by one thread and excludes all readers of other threads. Both locks are reentrant: a
 * thread holding the write lock may also take the read lock, and a thread that is the only reader
 * may take the write lock. Waiting writers go before threads asking for a first read lock, so
 * writers are not starved. Waiting is not interruptible; an interrupt is kept for the thread.
 */
public class ReaderWriterThreadLock implements IReaderWriterLock
{
	private final Map<Thread, Integer> readHolds = new HashMap<Thread, Integer>();
	private Thread writer = null;
	private int writeHolds = 0;
	private int waitingWriters = 0;

	public synchronized void readLock()
	{
		Thread me = Thread.currentThread();
		boolean interrupted = false;
		// A thread already holding a lock never waits, or it could wait on itself.
		while (writer != me && !readHolds.containsKey(me) && (writer != null || waitingWriters > 0))
			interrupted |= waitUninterruptibly();
		Integer n = readHolds.get(me);
		readHolds.put(me, n == null ? 1 : n + 1);
		if (interrupted)
			me.interrupt();
	}

	public synchronized void readUnlock()
	{
		Thread me = Thread.currentThread();
		Integer n = readHolds.get(me);
		if (n == null)
			throw new IllegalMonitorStateException("read lock not held by " + me.getName());
		if (n == 1)
		{
			readHolds.remove(me);
			notifyAll();
		}
		else
			readHolds.put(me, n - 1);
	}

	public synchronized void writeLock()
	{
		Thread me = Thread.currentThread();
		boolean interrupted = false;
		waitingWriters++;
		try
		{
			while ((writer != null && writer != me) || hasOtherReaders(me))
				interrupted |= waitUninterruptibly();
		}
		finally
		{
			waitingWriters--;
		}
		writer = me;
		writeHolds++;
		if (interrupted)
			me.interrupt();
	}

	public synchronized void writeUnlock()
	{
		if (writer != Thread.currentThread())
			throw new IllegalMonitorStateException("write lock not held by " + Thread.currentThread().getName());
		if (--writeHolds == 0)
		{
			writer = null;
			notifyAll();
		}
	}

	private boolean hasOtherReaders(Thread me)
	{
		return readHolds.size() > (readHolds.containsKey(me) ? 1 : 0);
	}

	/**
	 * Returns true when the wait was interrupted.
	 */
	private boolean waitUninterruptibly()
	{
		try
		{
			wait();
			return false;
		}
		catch (InterruptedException e)
		{
			return true;
		}
	}

}
