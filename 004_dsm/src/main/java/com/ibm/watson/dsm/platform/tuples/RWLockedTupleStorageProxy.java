/*
 * Wraps another tuple storage and forwards calls to it under a single reader/writer lock. Calls
 * that change data or connections take the write lock, and lookups and queries take the read lock.
 * Each forwarding method releases its lock in a finally block, so an exception from the wrapped
 * storage does not leave the lock held. The lock is also exposed directly, so callers can hold it
 * across several calls. getByName and getDataNames reuse queryAll and getTableNames, and
 * isConnected takes no lock.
 */
package com.ibm.watson.dsm.platform.tuples;

import com.ibm.arena.common.locking.IReaderWriterLock;
import com.ibm.arena.common.locking.ReaderWriterThreadLock;
import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.tuples.storage.MemoryTupleStorage;

import java.util.List;

/**
 * Wraps a tuple storage, guarding reads and writes with a reader/writer lock
 * 
 */
public class RWLockedTupleStorageProxy implements IRWLockedTupleStorage {

	/**
	 * The wrapped storage; all data work is delegated to it.
	 */
	private ITupleStorage tupleStorage;
	
	/**
	 * One lock per proxy, shared by every method and by the exposed lock calls.
	 */
	private IReaderWriterLock rwLock = new ReaderWriterThreadLock();
	
	public RWLockedTupleStorageProxy(ITupleStorage tupleStorage) {
		// A null argument is replaced with a new MemoryTupleStorage, so the field is never null
		// after construction.
		this.tupleStorage = tupleStorage != null ? tupleStorage : new MemoryTupleStorage();
	}
	public boolean clear(IApplicationDescriptor appDesc, String... namesToClear) throws DSMException {
		boolean r = false;
		// The lock is taken before the try, so if taking it throws, the finally block does not
		// release a lock that was never held.
		rwLock.writeLock();
		try {
			r = tupleStorage.clear(appDesc, namesToClear);
		} finally {
			rwLock.writeUnlock();
		}
		return r;
	}

	public void createStorage(IApplicationDescriptor appDesc, String tableName, String sql) throws DSMException {
		rwLock.writeLock();
		try {
			tupleStorage.createStorage(appDesc, tableName, sql);
		} finally {
			rwLock.writeUnlock();
		}

	}

	public void delete(String tableName, ITupleSet where, String... mappings) throws DSMException {
		rwLock.writeLock();
		try {
			tupleStorage.delete(tableName, where, mappings);
		} finally {
			rwLock.writeUnlock();
		}

	}

	public void connect(IApplicationDescriptor desc) throws DSMException {
		rwLock.writeLock();
		try {
			tupleStorage.connect(desc);
		} finally {
			rwLock.writeUnlock();
		}

	}

	public void disconnect(IApplicationDescriptor desc) throws DSMException {
		rwLock.writeLock();
		try {
			tupleStorage.disconnect(desc);
		} finally {
			rwLock.writeUnlock();
		}

	}

	public ITupleSetDescriptor getDescriptor(IApplicationDescriptor appDesc, String tableName) {
		ITupleSetDescriptor desc;
		rwLock.readLock();
		try {
			desc = tupleStorage.getDescriptor(appDesc, tableName);
		} finally {
			rwLock.readUnlock();
		}
		return desc;
	}

	public List<String> getTableNames(IApplicationDescriptor appDesc) {
		// Same pattern as the writers, but with the read lock, so several lookups can overlap
		// while writers are kept out.
		rwLock.readLock();
		List<String> r;
		try {
			r = tupleStorage.getTableNames(appDesc);		
		} finally {
			rwLock.readUnlock();
		}
		return r;
	}

	public boolean isConnected(IApplicationDescriptor desc) {
		// Reads connection state with no lock, so this call does not wait for a writer holding the
		// lock.
		return tupleStorage.isConnected(desc);
	}

	public ITupleSet query(IApplicationDescriptor appDesc, String resultName, String sql) throws DSMException {
		ITupleSet tset;
		rwLock.readLock();
		try {
			tset = tupleStorage.query(appDesc, resultName, sql);
		} finally {
			rwLock.readUnlock();
		}
		return tset;
	}

	public ITupleSet queryAll(IApplicationDescriptor appDesc, String tableName) throws DSMException {
		ITupleSet tset;
		rwLock.readLock();
		try {
			tset = tupleStorage.queryAll(appDesc, tableName);
		} finally {
			rwLock.readUnlock();
		}
		return tset;
	}

	/**
	 * These expose the proxy's lock so that a caller can group several operations together; each
	 * readLock or writeLock must be paired by the caller with the matching unlock.
	 */
	public void readLock() {
		rwLock.readLock();
	}

	public void writeLock() {
		rwLock.writeLock();
	}

	public void readUnlock() {
		rwLock.readUnlock();
	}

	public void writeUnlock() {
		rwLock.writeUnlock();
	}

	public boolean append(IApplicationDescriptor appDesc, ITupleSet... data) throws DSMException {
		boolean r = false;
		rwLock.writeLock();
		try {
			r = tupleStorage.append(appDesc, data);
		} finally {
			rwLock.writeUnlock();
		}
		return r;
	}

	public boolean delete(IApplicationDescriptor appDesc, ITupleSet... data) throws DSMException {
		boolean r = false;
		rwLock.writeLock();
		try {
			r = tupleStorage.delete(appDesc, data);
		} finally {
			rwLock.writeUnlock();
		}
		return r;
	}

	public ITupleSet getByName(IApplicationDescriptor appDesc, String name) throws DSMException {
		// Same as queryAll; the read lock is taken once, inside queryAll.
		return queryAll(appDesc,name);
	}

	/**
	 * Same as getTableNames, which takes the read lock.
	 */
	public List<String> getDataNames(IApplicationDescriptor appDesc) {
		return getTableNames(appDesc);
	}

	public boolean clear(IApplicationDescriptor appDesc) throws DSMException {
		boolean r = false;
		rwLock.writeLock();
		try {
			r = tupleStorage.clear(appDesc);
		} finally {
			rwLock.writeUnlock();
		}
		return r;
	}
	@Override
	public void insert(IApplicationDescriptor applicationDescriptor,
			String tableName, String sqlStatement) throws DSMException {
		rwLock.writeLock();
		try {
			tupleStorage.insert(applicationDescriptor, tableName, sqlStatement);
		} finally {
			rwLock.writeUnlock();
		}
	}

}
