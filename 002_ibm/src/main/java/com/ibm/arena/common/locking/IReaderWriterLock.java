package com.ibm.arena.common.locking;

/**
 * A basic thread locking mechanism.  Is used to synchronize multiple threads accessing
 * an object.
 */
public interface IReaderWriterLock 
{
	/**
	 * Every lock call must be paired with the matching unlock, which the callers do in finally
	 * blocks.
	 */
	public void readLock();
	public void readUnlock();
	public void writeLock();
	public void writeUnlock();
}
