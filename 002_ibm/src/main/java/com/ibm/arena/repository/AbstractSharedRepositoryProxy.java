package com.ibm.arena.repository;

import com.ibm.arena.common.attrs.AttributeList;

import java.io.File;
import java.io.Serializable;

/**
 * <B>Type:</B>        AbstractSharedRepositoryProxy<BR>
 * <B>Description:</B> A subclass of AbstractSharedRepository that acts as a proxy for another
 * IRepository. Provides for locking access to the proxied repository between multiple JVMs that
 * also instantiate this class against the same proxied IRepository.
 */
abstract public class AbstractSharedRepositoryProxy extends AbstractSharedRepository
	implements IRepository {

	/** IRepository being proxied. */
	protected IRepository proxiedRepository;
	
	/**
	 * Constructor.
	 * @param rep The proxied IRepository.
	 * @param useInProcessLockingPolicy If true, locking is also performed between threads
	 * executing within the same JVM using the same <B>this</B> instance.<BR>
	 * @param lockFile Location to store private lock file to enable locking between different 
	 * JVMs using this class to provide locking to the parameterized repository <I>rep</I>.<BR>
	 * @param cacheLimit Number of elements allowed in the repository in-memory cache.<BR>
	 */
	public AbstractSharedRepositoryProxy(IRepository rep, boolean useInProcessLockingPolicy, File lockFile, 
										 int cacheLimit) {
		// The proxied repository is not connected here; connect() connects it after this level,
		// and disconnect() releases it.
		super(useInProcessLockingPolicy, lockFile, cacheLimit);
		this.proxiedRepository = rep;
	}
	
	/**
	 * Connects this level first, then the proxied repository; if the proxied connect fails, this
	 * level is disconnected again so the pair never stays half connected.
	 */
	public void connect() throws RepositoryException {
		// connect this level
		super.connect();
		// connect to underlying proxied repository
		try {
			this.proxiedRepository.connect();
		} catch (RepositoryException re) {
			// reverse connect
			super.disconnect();
			// The original exception is rethrown after the rollback, so callers see the proxied
			// repository's failure rather than any state of this level.
			throw(re);
		}
	}
	
	/**
	 * Reverse order of connect(): the proxied repository goes first, and the finally block
	 * disconnects this level even when that call throws.
	 */
	public void disconnect() throws RepositoryException {
		// disconnect from underlying proxied repository and then
		// disconnect this level
		try {
			this.proxiedRepository.disconnect();
		} finally {
			super.disconnect();
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
	//
	// Abstract implementations that forward calls to proxied repository
	//
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Method @see com.ibm.arena.repository.AbstractSharedRepository#lockedAddAttributes(com.ibm.arena.repository.IRepositoryItemID[], com.ibm.arena.common.attrs.AttributeList[])
	 */
	protected boolean lockedAddAttributes(IRepositoryItemID[] ids, AttributeList[] attrs) throws RepositoryException {
		// The locked* methods forward to the proxied repository's public methods; the shared lock
		// is taken by the superclass before these are reached.
		return this.proxiedRepository.addAttributes(ids, attrs);
	}

	/**
	 * Method @see com.ibm.arena.repository.AbstractSharedRepository#lockedGet(com.ibm.arena.repository.IRepositoryItemID[])
	 */
	protected Serializable[] lockedGet(IRepositoryItemID[] ids) throws RepositoryException {
		return this.proxiedRepository.get(ids);
	}

	/**
	 * Method @see com.ibm.arena.repository.AbstractSharedRepository#lockedGet(com.ibm.arena.common.attrs.AttributeList)
	 */
	protected IRepositoryItemID[] lockedGet(AttributeList attr) throws RepositoryException {
		return this.proxiedRepository.get(attr);
	}

	/**
	 * Method @see com.ibm.arena.repository.AbstractSharedRepository#lockedGetAttributes(com.ibm.arena.repository.IRepositoryItemID[])
	 */
	protected AttributeList[] lockedGetAttributes(IRepositoryItemID[] ids) throws RepositoryException {
		return this.proxiedRepository.getAttributes(ids);
	}

	/**
	 * Method @see com.ibm.arena.repository.AbstractSharedRepository#lockedItemCount()
	 */
	protected int lockedItemCount() {
		// Reports the proxied repository's count, not the size of this level's in-memory cache.
		return this.proxiedRepository.itemCount();
	}

	/**
	 * Method @see com.ibm.arena.repository.AbstractSharedRepository#lockedNewRepositoryItemID(java.lang.String, boolean)
	 */
	protected IRepositoryItemID lockedNewRepositoryItemID(String identifier, boolean noCollide) throws RepositoryException {
		return this.proxiedRepository.newRepositoryItemID(identifier, noCollide);
	}

	/**
	 * Method @see com.ibm.arena.repository.AbstractSharedRepository#lockedPut(java.io.Serializable[], com.ibm.arena.common.attrs.AttributeList[])
	 */
	protected IRepositoryItemID[] lockedPut(Serializable[] objs, AttributeList[] attrs) throws RepositoryException {
		return this.proxiedRepository.put(objs, attrs);
	}

	/**
	 * Method @see com.ibm.arena.repository.AbstractSharedRepository#lockedRemove(com.ibm.arena.repository.IRepositoryItemID[])
	 */
	protected boolean lockedRemove(IRepositoryItemID[] ids) throws RepositoryException {
		return this.proxiedRepository.remove(ids);
	}

	/**
	 * Method @see com.ibm.arena.repository.AbstractSharedRepository#lockedReplace(com.ibm.arena.repository.IRepositoryItemID[], java.io.Serializable[], com.ibm.arena.common.attrs.AttributeList[])
	 */
	protected boolean lockedReplace(IRepositoryItemID[] ids, Serializable[] objs, AttributeList[] attrs) throws RepositoryException {
		return this.proxiedRepository.replace(ids, objs, attrs);
	}

	/**
	 * Method @see com.ibm.arena.repository.AbstractSharedRepository#lockedReplaceAttributes(com.ibm.arena.repository.IRepositoryItemID[], com.ibm.arena.common.attrs.AttributeList[])
	 */
	protected boolean lockedReplaceAttributes(IRepositoryItemID[] ids, AttributeList[] attrs) throws RepositoryException {
		return this.proxiedRepository.replaceAttributes(ids, attrs);
	}

	/**
	 * Method @see com.ibm.arena.repository.AbstractSharedRepository#lockedClear()
	 */
	protected void lockedClear() throws RepositoryException {
		this.proxiedRepository.clear();
	}

	/**
	 * The modification time is the proxied repository's, so every JVM sharing it sees the same
	 * value.
	 */
	protected long lockedGetModificationTime() throws RepositoryException {
		return this.proxiedRepository.getModificationTime();
	}

}
