package com.ibm.arena.repository;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.arena.common.cache.SoftHashMap;
import com.ibm.arena.common.locking.IReaderWriterLock;
import com.ibm.arena.common.locking.ReaderWriterThreadLock;

import java.io.File;
import java.io.Serializable;

/**
 * A basic repository implementation intended for sharing across threads in the same
 * JVM.  Changes made and read from a
 * repository are stored locally in a cache for performance.  Any changes to the
 * repository from an outside source are taken into account by looking at the 'last
 * modified' date of the repository.  And finally, reads and writes to the repository
 * are synchronized across multiple threads using the IReaderWriterLock.
 * <p>
 * Also, the cache size is optional, and if set to 0, the cache is disabled.
 */
public abstract class AbstractSharedRepository extends AbstractRepository
		implements IRepository {
	private IReaderWriterLock threadLock; // if set, then read/write will
											// synchronize
	protected SoftHashMap attributeCache; // attribute cache -- maps repository
											// IDs to attributes.
	protected SoftHashMap itemCache; // item cache -- stores the actual items,
										// if the cache is enabled.
	protected long lastModificationTime;

	/**
	 * Constructor.
	 * 
	 * @param useThreadLocking
	 *            if true, then all read/write operations will be synchronized.
	 *            (Can be turned off if you are absolutely sure that only one
	 *            thread will be accessing the repository)
	 * @param processLockFile
	 *            if given, then all read/write operations will also be
	 *            synchronized across processes using this empty, writable file.
	 *            This is not supported yet!
	 * @param cacheSize
	 *            if 0, then the cache will be disabled and all queries will be
	 *            made to the underlying repository. Otherwise, 'xxx' number of
	 *            items and their attributes will be cached in local memory.
	 */

	protected AbstractSharedRepository(boolean useThreadLocking,
			File processLockFile, int cacheSize) {
		this.threadLock = null;
		// Without a lock every read and write path runs unsynchronized.
		if (useThreadLocking) {
			this.threadLock = new ReaderWriterThreadLock();
		}

		if (processLockFile != null) {
			// Any lock file is refused.
			throw new RuntimeException("process locking not supported yet!");
		}

		this.attributeCache = null;
		this.itemCache = null;
		this.lastModificationTime = 0;
		// A cacheSize of 0 or below leaves both caches null, and every cache helper then does
		// nothing.
		if (cacheSize > 0) {
			// Both caches use the same synchronization choice as the lock.
			this.attributeCache = new SoftHashMap(useThreadLocking, cacheSize);
			this.itemCache = new SoftHashMap(useThreadLocking, cacheSize);
		}
	}

	public void connect() throws RepositoryException {
		super.connect();
		connectLock();
	}

	public void disconnect() throws RepositoryException {
		// The cache is cleared on disconnect so stale entries are not served after the next
		// connect.
		super.disconnect();
		disconnectLock();
		clearCache();
	}

	public void clear() throws RepositoryException {
		try {
			writeLock();
			// The caches are not cleared here; the next read clears them if the modification time
			// has moved forward.
			lockedClear();
		} finally {
			writeUnlock();
		}
	}

	protected abstract void lockedClear() throws RepositoryException;

	public boolean addAttributes(IRepositoryItemID[] ids, AttributeList[] attrs)
			throws RepositoryException {
		if ((ids == null) || (ids.length == 0)) {
			return true;
		}

		boolean b = false;
		// If writeLock throws, the finally block still unlocks a lock that was never taken.
		try {
			writeLock();
			b = lockedAddAttributes(ids, attrs);
		} finally {
			// The cache is updated only on success, and still under the write lock.
			if (b) {
				putCache(ids, attrs);
			}
			writeUnlock();
		}

		return b;
	}

	protected abstract boolean lockedAddAttributes(IRepositoryItemID[] ids,
			AttributeList[] attrs) throws RepositoryException;

	public Serializable[] get(IRepositoryItemID[] ids)
			throws RepositoryException {
		if ((ids == null) || (ids.length == 0)) {
			return null;
		}

		// Cache hits fill obj in place; fetchMissingItems fills only the null slots.
		Serializable[] obj = new Serializable[ids.length];

		// load from cache
		boolean allCached = true;
		try {
			readLock();
			// The stored time is read under the lock so an outside change seen here invalidates
			// the cache before any lookup.
			long ts = lockedGetModificationTime();

			if (!loadFromCache(ids, obj, ts)) {
				allCached = false;

				// fetch missing items
				obj = fetchMissingItems(ids, obj);
			}

			// update modification date
			this.lastModificationTime = ts;

		} finally {
			// store cache again
			if (!allCached) {
				// Both hits and fetched items are written back, which also refreshes their hard
				// references.
				putCache(ids, obj);
			}
			readUnlock();
		}
		return obj;
	}

	protected abstract Serializable[] lockedGet(IRepositoryItemID[] ids)
			throws RepositoryException;

	public IRepositoryItemID[] get(AttributeList attr)
			throws RepositoryException {
		IRepositoryItemID[] ids = null;
		try {
			readLock();
			ids = lockedGet(attr);
		} finally {
			readUnlock();
		}
		return ids;
	}

	protected abstract IRepositoryItemID[] lockedGet(AttributeList attr)
			throws RepositoryException;

	public AttributeList[] getAttributes(IRepositoryItemID[] ids)
			throws RepositoryException {
		if ((ids == null) || (ids.length == 0)) {
			return null;
		}

		AttributeList[] l = new AttributeList[ids.length];

		// load from cache
		boolean allCached = true;
		try {
			readLock();
			long ts = lockedGetModificationTime();

			// Same flow as the item get, but using the attribute cache.
			if (!loadFromCache(ids, l, ts)) {
				allCached = false;

				// fetch missing items
				l = fetchMissingAttributes(ids, l);
			}

			// update modification date
			this.lastModificationTime = ts;
		} finally {
			if (!allCached) {
				putCache(ids, l);
			}
			readUnlock();
		}
		return l;
	}

	protected abstract AttributeList[] lockedGetAttributes(
			IRepositoryItemID[] ids) throws RepositoryException;

	public long getModificationTime() throws RepositoryException {
		long mod = 0;
		try {
			readLock();
			mod = lockedGetModificationTime();
		} finally {
			readUnlock();
		}
		return mod;
	}

	protected abstract long lockedGetModificationTime()
			throws RepositoryException;

	public int itemCount() {
		int count = 0;
		try {
			readLock();
			count = lockedItemCount();
		} finally {
			readUnlock();
		}
		return count;
	}

	protected abstract int lockedItemCount();

	public IRepositoryItemID newRepositoryItemID(String identifier,
			boolean noCollide) throws RepositoryException {
		IRepositoryItemID id;
		try {
			writeLock();
			id = lockedNewRepositoryItemID(identifier, noCollide);
		} finally {
			writeUnlock();
		}
		return id;
	}

	protected abstract IRepositoryItemID lockedNewRepositoryItemID(
			String identifier, boolean noCollide) throws RepositoryException;

	public IRepositoryItemID[] put(Serializable[] objects, AttributeList[] attrs)
			throws RepositoryException {
		IRepositoryItemID[] ids = null;
		try {
			writeLock();
			ids = lockedPut(objects, attrs);
		} finally {
			// A null ids array means lockedPut failed or threw, so nothing is cached.
			if (ids != null) {
				putCache(ids, objects);
				putCache(ids, attrs);
			}
			writeUnlock();
		}

		return ids;
	}

	protected abstract IRepositoryItemID[] lockedPut(Serializable[] objects,
			AttributeList[] attrs) throws RepositoryException;

	public boolean remove(IRepositoryItemID[] ids) throws RepositoryException {
		if ((ids == null) || (ids.length == 0)) {
			return true;
		}

		boolean r = false;
		try {
			writeLock();
			r = lockedRemove(ids);
		} finally {
			if (r) {
				removeCache(ids);
			}
			writeUnlock();
		}

		return r;
	}

	protected abstract boolean lockedRemove(IRepositoryItemID[] ids)
			throws RepositoryException;

	public boolean replace(IRepositoryItemID[] ids, Serializable[] objects,
			AttributeList[] attrs) throws RepositoryException {
		if ((ids == null) || (ids.length == 0)) {
			return true;
		}

		boolean r = false;
		try {
			writeLock();
			r = lockedReplace(ids, objects, attrs);
		} finally {
			if (r) {
				putCache(ids, objects);
				putCache(ids, attrs);
			}
			writeUnlock();
		}

		return r;
	}

	protected abstract boolean lockedReplace(IRepositoryItemID[] ids,
			Serializable[] objects, AttributeList[] attrs)
			throws RepositoryException;

	public boolean replaceAttributes(IRepositoryItemID[] ids,
			AttributeList[] attrs) throws RepositoryException {
		if ((ids == null) || (ids.length == 0)) {
			return true;
		}

		boolean r = false;
		try {
			writeLock();
			r = lockedReplaceAttributes(ids, attrs);
		} finally {
			if (r) {
				putCache(ids, attrs);
			}
			writeUnlock();
		}

		return r;
	}

	protected abstract boolean lockedReplaceAttributes(IRepositoryItemID[] ids,
			AttributeList[] attrs) throws RepositoryException;

	private void writeLock() {
		if (this.threadLock != null) {
			this.threadLock.writeLock();
		}
	}

	private void readLock() {
		if (this.threadLock != null) {
			this.threadLock.readLock();
		}
	}

	private void writeUnlock() {
		if (this.threadLock != null) {
			this.threadLock.writeUnlock();
		}
	}

	private void readUnlock() {
		if (this.threadLock != null) {
			this.threadLock.readUnlock();
		}
	}

	private void connectLock() {
	}

	private void disconnectLock() {
	}

	private boolean loadFromCache(IRepositoryItemID[] ids,
			Serializable[] obj, long repositoryTime) {
		if (this.itemCache == null) {
			return false;
		}
		// A newer repository time means an outside change, so both caches are dropped and
		// everything is fetched again.
		if (repositoryTime > this.lastModificationTime) {
			clearCache();

			return false;
		}

		boolean gotAll = true;
		for (int i = 0; i < ids.length; i++) {
			// A stored null looks the same as a miss, so the item is fetched again next time.
			obj[i] = (Serializable) this.itemCache.get(ids[i]);
			if (obj[i] == null) {
				gotAll = false;
			}
		}

		return gotAll;
	}

	private boolean loadFromCache(IRepositoryItemID[] ids,
			AttributeList[] attrs, long repositoryTime) {
		if (this.attributeCache == null) {
			return false;
		}
		if (repositoryTime > this.lastModificationTime) {
			clearCache();

			return false;
		}

		boolean gotAll = true;
		for (int i = 0; i < ids.length; i++) {
			attrs[i] = (AttributeList) this.attributeCache.get(ids[i]);
			if (attrs[i] == null) {
				gotAll = false;
			}
		}

		return gotAll;
	}

	private Serializable[] fetchMissingItems(IRepositoryItemID[] ids,
			Serializable[] obj) throws RepositoryException {
		IRepositoryItemID[] missingIDs = missingIDs(ids, obj);
		// Results must come back in the same order as missingIDs, one per ID, for the merge below
		// to line up.
		Serializable[] missingObj = lockedGet(missingIDs);

		// merge with current values
		int j = 0;
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] == null) {
				// A null result from the store leaves the missing slots null.
				obj[i] = missingObj == null ? null : missingObj[j++];
			}
		}

		return obj;
	}

	private AttributeList[] fetchMissingAttributes(IRepositoryItemID[] ids,
			AttributeList[] attrs) throws RepositoryException {
		IRepositoryItemID[] missingIDs = missingIDs(ids, attrs);
		AttributeList[] missingObj = lockedGetAttributes(missingIDs);

		// merge with current values
		int j = 0;
		for (int i = 0; i < ids.length; i++) {
			if (attrs[i] == null) {
				// Unlike the item version, a null result here throws NullPointerException.
				attrs[i] = missingObj[j++];
			}
		}

		return attrs;
	}

	private IRepositoryItemID[] missingIDs(IRepositoryItemID[] ids,
			Object[] obj) {
		// first, get any IDs which don't have anything in the cache yet.
		int count = 0;
		for (int i = 0; i < ids.length; i++) {
			if (obj[i] == null) {
				count++;
			}
		}
		// When every slot is missing, the original array is reused instead of copied.
		if (count == obj.length) {
			return ids;
		}

		IRepositoryItemID[] missing = new IRepositoryItemID[count];
		int j = 0;
		for (int i = 0; i < ids.length; i++) {
			if (obj[i] == null) {
				missing[j++] = ids[i];
			}
		}

		return missing;
	}

	private void putCache(IRepositoryItemID[] ids, Serializable[] obj) {
		if (this.itemCache == null) {
			return;
		}
		for (int i = 0; i < ids.length; i++) {
			this.itemCache.put(ids[i], obj[i]);
		}
	}

	private void putCache(IRepositoryItemID[] ids, AttributeList[] attrs) {
		if (this.attributeCache == null) {
			return;
		}
		for (int i = 0; i < ids.length; i++) {
			// A null attrs array stores null for each id, which get later treats as a miss.
			this.attributeCache.put(ids[i], attrs == null ? null : attrs[i]);
		}
	}

	private void removeCache(IRepositoryItemID[] ids) {
		if (this.attributeCache == null) {
			return;
		}
		for (int i = 0; i < ids.length; i++) {
			// The item cache is assumed to exist whenever the attribute cache does; the
			// constructor creates both together.
			this.attributeCache.remove(ids[i]);
			this.itemCache.remove(ids[i]);
		}
	}

	private void clearCache() {
		// Both caches are always created together, so checking one is enough.
		if (this.attributeCache == null) {
			return;
		}
		this.attributeCache.clear();
		this.itemCache.clear();
	}
}
