/*
 * Forwards repository operations to a wrapped repository given at construction, returning its
 * results and passing its exceptions through unchanged; subclasses can override single methods to
 * intercept them. Iteration alone differs, being built over this proxy rather than over the
 * wrapped repository.
 */
package com.ibm.watson.pml.repository;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.repository.internal.SimpleItemIterator;

import java.util.Iterator;

public class PMLRepositoryProxy<T> implements IPMLRepository<T> {

	/**
	 * Set once in the constructor without a null check; every forwarded call dereferences it.
	 */
	protected IPMLRepository<T> repository;
	
	public PMLRepositoryProxy(IPMLRepository<T> repository) {
		this.repository=repository;
	}

	/**
	 * Clears the underlying repository.
	 */
	@Override
	public void clear() throws PMLException {
		repository.clear();
	}

	@Override
	public void connect() throws PMLException {
		repository.connect();
	}

	@Override
	public void disconnect() throws PMLException {
		repository.disconnect();
	}

	@Override
	public IRepositoryEntryID[] getAllIDs() throws PMLException {
		return repository.getAllIDs();
	}

	@Override
	public IRepositoryEntryID[] get(AttributeList attributes) throws PMLException {
		return repository.get(attributes);
	}

	@Override
	public T[] get(IRepositoryEntryID[] ids) throws PMLException {
		return repository.get(ids);
	}

	@Override
	public T get(IRepositoryEntryID id) throws PMLException {
		return repository.get(id);
	}

	@Override
	public T[] getItems(AttributeList attributes) throws PMLException {
		return repository.getItems(attributes);
	}

	@Override
	public AttributeList getAttributes(IRepositoryEntryID repositoryItemID) throws PMLException {
		return repository.getAttributes(repositoryItemID);
	}

	@Override
	public int itemCount() {
		return repository.itemCount();
	}

	@Override
	public IRepositoryEntryID put(T p, AttributeList attr) throws PMLException {
		return repository.put(p,attr);
	}

	@Override
	public IRepositoryEntryID[] put(T[] p, AttributeList[] alist) throws PMLException {
		return repository.put(p, alist);
	}

	@Override
	public boolean remove(IRepositoryEntryID repositoryItemID) throws PMLException {
		return repository.remove(repositoryItemID);
	}

	@Override
	public boolean replaceAttributes(IRepositoryEntryID id, AttributeList attrs) throws PMLException {
		return repository.replaceAttributes(id, attrs);
	}

	@Override
	public boolean remove(IRepositoryEntryID[] ids) throws PMLException {
		return repository.remove(ids);
	}

	@Override
	public boolean replace(IRepositoryEntryID id, T item) throws PMLException {
		// Forwarded as is rather than expanded here, so the wrapped repository decides how the
		// missing attributes are handled.
		return repository.replace(id, item);
	}

	@Override
	public boolean replace(IRepositoryEntryID[] ids, T[] items, AttributeList[] attrs) throws PMLException {
		return repository.replace(ids, items, attrs);
	}

	@Override
	public boolean replace(IRepositoryEntryID id, T item, AttributeList attr) throws PMLException {
		return repository.replace(id, item, attr);
	}

	@Override
	public AttributeList[] getAttributes(IRepositoryEntryID[] ids) throws PMLException {
		return repository.getAttributes(ids);
	}

	@Override
	public boolean isConnected() {
		return repository.isConnected();
	}

	@Override
	public IRepositoryEntryID[] put(T[] items) throws PMLException {
		return repository.put(items);
	}

	@Override
	public IRepositoryEntryID put(T item) throws PMLException {
		// Each overload is forwarded separately, so the wrapped repository's own defaults apply
		// instead of being re-derived in the proxy.
		return repository.put(item);
	}

	@Override
	public int remove(AttributeList attrs) throws PMLException {
		return repository.remove(attrs);
	}

	@Override
	public Iterator<T> iterator() {
		// Built over the proxy itself rather than calling repository.iterator(), unlike every
		// other method here.
		return new SimpleItemIterator<T, PMLException>(this);
	}

	@Override
	public IRepositoryEntryID newRepositoryEntryID(String identifier, boolean noCollide) throws PMLException {
		// The noCollide flag is passed through as the collision check.
		return repository.newRepositoryEntryID(identifier, noCollide);
	}
	
}
