/*
 * Wraps an IRepository and forwards each storage, lookup, attribute and lifecycle call unchanged
 * to it, returning its results and letting its RepositoryException propagate. The only state the
 * proxy keeps itself is a connection flag, set by connect and cleared by disconnect. isConnected
 * combines that flag with the wrapped repository's own state. A caller therefore sees the proxy as
 * connected only after its own connect call, before its own disconnect, and only while the wrapped
 * repository also reports a connection. Subclasses can override single methods while inheriting
 * the pass-through for the rest.
 */
package com.ibm.arena.repository;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.arena.common.attrs.IAttributedObject;

import java.io.Serializable;

/** Base class for proxying calls to an IRepository. */
public class RepositoryProxy implements IRepository {

	/** IRepository being proxied. */
	protected IRepository repository;
	
	// internal field that tracks whether this proxy is connected
	private transient boolean proxyIsConnected = false;
	
	/**
	 * Constructor.
	 */
	public RepositoryProxy(IRepository rep) {
		// Every method dereferences this field, so rep must be non-null; the proxy keeps the
		// caller's reference, and calls made through other references to the same repository
		// affect what the proxy sees.
		this.repository = rep;
	}
	
	public boolean addAttributes(IRepositoryItemID[] ids, AttributeList[] attrs) throws RepositoryException {
		return this.repository.addAttributes(ids, attrs);
	}

	/**
	 * Single-element overloads go to the wrapped repository's own single-element versions rather
	 * than being wrapped in arrays here, so any conversion to arrays happens there.
	 */
	public boolean addAttributes(IRepositoryItemID id, AttributeList attr) throws RepositoryException {
		return this.repository.addAttributes(id, attr);
	}

	/**
	 * The flag is set before the wrapped connect runs; isConnected still checks the wrapped
	 * repository, so it reports false while that repository reports no connection.
	 */
	public void connect() throws RepositoryException {
		proxyIsConnected = true;
		this.repository.connect();
	}

	/**
	 * The flag is cleared only after the wrapped disconnect returns; if that call throws, the flag
	 * stays set.
	 */
	public void disconnect() throws RepositoryException {
		this.repository.disconnect();
		proxyIsConnected = false;
	}

	public void clear() throws RepositoryException {
		this.repository.clear();
	}

	public Serializable[] get(IRepositoryItemID[] ids) throws RepositoryException {
		return this.repository.get(ids);
	}

	public Serializable get(IRepositoryItemID id) throws RepositoryException {
		return this.repository.get(id);
	}

	/**
	 * Per the interface contract the result is null when the repository holds no IDs, and that
	 * null is passed on as is.
	 */
	public IRepositoryItemID[] getAllIDs() throws RepositoryException {
		return this.repository.getAllIDs();
	}

	public AttributeList[] getAttributes(IRepositoryItemID[] ids) throws RepositoryException {
		return this.repository.getAttributes(ids);
	}

	public AttributeList getAttributes(IRepositoryItemID id) throws RepositoryException {
		return this.repository.getAttributes(id);
	}

	public IRepositoryItemID[] get(AttributeList attr) throws RepositoryException {
		return this.repository.get(attr);
	}

	public int itemCount() {
		return this.repository.itemCount();
	}

	public IRepositoryItemID newRepositoryItemID(String identifier, boolean noCollide) throws RepositoryException {
		return this.repository.newRepositoryItemID(identifier, noCollide);
	}

	public IRepositoryItemID[] put(Serializable[] objects, AttributeList[] attrs) throws RepositoryException {
		return this.repository.put(objects, attrs);
	}

	public IRepositoryItemID put(Serializable object, AttributeList attr) throws RepositoryException {
		return this.repository.put(object, attr);
	}

	public boolean remove(IRepositoryItemID[] ids) throws RepositoryException {
		return this.repository.remove(ids);
	}

	public boolean remove(IRepositoryItemID id) throws RepositoryException {
		return this.repository.remove(id);
	}

	public boolean remove(AttributeList attr) throws RepositoryException {
		return this.repository.remove(attr);
	}

	public boolean replace(IRepositoryItemID[] ids, Serializable[] objects, AttributeList[] attrs) throws RepositoryException {
		return this.repository.replace(ids, objects, attrs);
	}

	public boolean replace(IRepositoryItemID id, Serializable o, AttributeList attr) throws RepositoryException {
		return this.repository.replace(id, o, attr);
	}

	public boolean replaceAttributes(IRepositoryItemID[] ids, AttributeList[] attrs) throws RepositoryException {
		return this.repository.replaceAttributes(ids, attrs);
	}

	public boolean replaceAttributes(IRepositoryItemID id, AttributeList attr) throws RepositoryException {
		return this.repository.replaceAttributes(id, attr);
	}

	public IRepositoryItemID put(IAttributedObject object) throws RepositoryException {
		return this.repository.put(object);
	}
	public IRepositoryItemID put(IAttributedObject obj, AttributeList attr) throws RepositoryException {
		return this.repository.put(obj, attr);
	}
	public IRepositoryItemID[] put(IAttributedObject[] objs) throws RepositoryException {
		return this.repository.put(objs);
	}
	
	public boolean replace(IRepositoryItemID[] ids, IAttributedObject[] objs) throws RepositoryException {
		return this.repository.replace(ids, objs);
	}
	
	public boolean replace(IRepositoryItemID id, IAttributedObject obj) throws RepositoryException {
		return this.repository.replace(id, obj);
	}
	
	/**
	 * When the flag is false the wrapped isConnected is not called at all. Example: after connect
	 * on the proxy, if the wrapped repository is disconnected through another reference, this
	 * returns false although the flag is still true.
	 */
	public boolean isConnected() {
		// proxy is connected if it had connect() called on it
		// and the underlying repository being proxied is also
		// connected
		if (this.proxyIsConnected && this.repository.isConnected()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The proxy records no modifications of its own, so this time reflects only what the wrapped
	 * repository tracks.
	 */
	public long getModificationTime() throws RepositoryException {
		return this.repository.getModificationTime();
	}
}
