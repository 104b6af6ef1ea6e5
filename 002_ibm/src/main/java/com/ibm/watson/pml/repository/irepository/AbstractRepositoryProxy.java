package com.ibm.watson.pml.repository.irepository;

import com.ibm.arena.common.attrs.Attribute;
import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.arena.repository.IRepository;
import com.ibm.arena.repository.IRepositoryItemID;
import com.ibm.arena.repository.RepositoryException;
import com.ibm.arena.repository.file.SharedFiledItemRepository;
import com.ibm.arena.repository.memory.SharedMemoryRepository;
import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.repository.AbstractPMLRepository;
import com.ibm.watson.pml.repository.IPMLRepository;
import com.ibm.watson.pml.repository.IRepositoryEntryID;

import java.io.File;
import java.io.Serializable;
import java.util.Iterator;

/**
 * An abstract class with basic implementations for the IRepository backed
 * PMLRepositories.
 */
abstract class AbstractRepositoryProxy <T extends Serializable>
		extends AbstractPMLRepository<T>
		implements IPMLRepository<T> {

	/** the underlying repository */
	protected IRepository repository;

	static final int DEFAULT_CACHE_SIZE = 100;
	
	/**
	 * Create a repo proxy with a given repo
	 * @param rep
	 */
	protected AbstractRepositoryProxy (IRepository rep) {
		this.repository = rep;
	}

	/**
	 * Create a repo proxy backed by a shared filed repo in the given directory
	 * @param path
	 * @param id
	 * @param cacheSize
	 */
	protected AbstractRepositoryProxy (File path, String id, int cacheSize) {
		// The two boolean flags are passed through to SharedFiledItemRepository as they are.
		this (new SharedFiledItemRepository (path, id, true, false, cacheSize));
	}

	protected AbstractRepositoryProxy (File path, String id) {
		// Items are cached up to DEFAULT_CACHE_SIZE, which is 100.
		this (path, id, DEFAULT_CACHE_SIZE);
	}

	/**
	 * Create a repo proxy with a shared memory repo
	 */
	protected AbstractRepositoryProxy () {
		this (new SharedMemoryRepository());
	}

	@Override
	public int itemCount() {
		return repository.itemCount();
	}
	
	@Override
	public boolean isConnected() {
		return repository.isConnected();
	}

	@Override
	public void clear() throws PMLException {
		try {
			repository.clear();
		} catch (RepositoryException e) {
			throw new PMLException ("Clearing policy repository", e);
		}
	}

	@Override
	public void connect() throws PMLException {
		try {
			repository.connect();
		} catch (RepositoryException e) {
			throw new PMLException ("Connecting to repository", e);
		}
	}

	@Override
	public void disconnect() throws PMLException {
		try {
			repository.disconnect();
		} catch (RepositoryException e) {
			throw new PMLException ("Disconnecting from repository", e);
		}
	}

	@Override
	public IRepositoryEntryID[] getAllIDs() throws PMLException {
		try {
			return RepositoryEntryID.convert(repository.getAllIDs());
		} catch (RepositoryException e) {
			throw new PMLException ("Getting all ids", e);
		}
	}

	@Override
	public AttributeList[] getAttributes(IRepositoryEntryID[] id) throws PMLException {
		try {
			return repository.getAttributes(RepositoryEntryID.convert(id));
		} catch (RepositoryException e) {
			throw new PMLException ("Getting attributes for a given id", e);
		}
	}
	
	@Override
	public boolean replaceAttributes (IRepositoryEntryID id, AttributeList attrs) throws PMLException {
		try {
			return repository.replaceAttributes(RepositoryEntryID.convert(id), attrs);
		} catch (RepositoryException e) {
			throw new PMLException ("Replacing attributes for a given id", e);
		}
	}

	@Override
	public boolean remove(IRepositoryEntryID[] rid) throws PMLException {

		try {
			return repository.remove(RepositoryEntryID.convert(rid));
		} catch (RepositoryException e) {
			throw new PMLException ("Removing items", e);
		}
	}

	@SuppressWarnings({ "unchecked" })
	@Override
	public T[] get(IRepositoryEntryID[] rid) throws PMLException {
		Serializable[] s;
		try {
			s = repository.get(RepositoryEntryID.convert(rid));
		} catch (RepositoryException e) {
			throw new PMLException ("Getting policies from repository", e);
		}
		return (T[])convertItems(s);
	}
	
	/**
	 * Converts an array of serializable items to T instances, returns nulls if none
	 * @param s serializable items
	 * @throws PMLException
	 * @return converted policy items
	 */
	@SuppressWarnings({ "unchecked" })
	protected T[] convertItems (Serializable[] s) throws PMLException{

		// Both a null array and an empty array give null, not an empty array.
		if (s == null || s.length == 0) return null;
		
		T[] items = newItemArray(s.length);

		for (int i= 0; i < s.length; i++) {
			if (s[i] != null) {
				try {
					// The cast is unchecked because of erasure, so it cannot fail here; a wrong
					// type shows up as an ArrayStoreException when storing into the typed array
					// from newItemArray, or later when a caller uses the element.
					items[i] = (T)s[i];
				} catch (ClassCastException e) {
					throw new PMLException ("Unexpected item type found in repository : " + s[i].getClass().getName());
				}
			} else {
				// items can contain nulls
				items[i] = null;
			}
		}
		
		return items;		
	}

	/** 
	 * This method must return all attributes that must be saved with the item.
	 * <ul>
	 * 	 <li> Subclasses having internal attributes need to override this
	 * 		 method and pick out the internal attributes in t.<br>
	 * 	 <li> Subclasses with no internal attributes can return null from this
	 * 		 method, and the <code>attr</code> list in <code>put()</code> will be used.<br>
	 * </ul>
	 * @param t
	 * @return
	 */
	protected abstract AttributeList getItemAttributesToStore (T t);

	@Override
	public IRepositoryEntryID[] put(T[] t, AttributeList[] attr) throws PMLException {

		// Returns null, not an empty id array, so callers have to handle null.
		if (t == null || t.length == 0) return null;
		
		// build the actual list of attributes to store with each item.
		// this includes both generic and internal attributes.
		AttributeList[] alists = new AttributeList[t.length];
		for (int i= 0; i < t.length; i++) {
			// This list comes from the subclass and is changed in place below, so it should be a
			// new list for each call.
			alists[i] = getItemAttributesToStore(t[i]);
			if (alists[i] == null) {
				// no internal attributes
				alists[i] = attr == null? null : attr[i];
			} else {
				// combine the attributes taken from t[i] with attr
				if (attr != null && attr[i] != null) {
					Iterator<Attribute> iter = attr[i].iterator();
					while (iter.hasNext()) {
						Attribute a = iter.next();
						// Attributes taken from the item come first; a caller attribute is added
						// only when contains() finds no equal one.
						if (!alists[i].contains(a)) alists[i].add(a);
					}
				}
			}
		}
		try {
			return RepositoryEntryID.convert(repository.put(t, alists));
		} catch (RepositoryException e) {
			throw new PMLException ("Putting policies in repository", e);
		}
	} 

	@Override
	public IRepositoryEntryID[] get(AttributeList attrs) throws PMLException {

		IRepositoryItemID[] ids = null;
		try {
			ids = repository.get(attrs);
			// A null from the repository passes through as null rather than as an empty array.
			if (ids == null) return null;
		} catch (RepositoryException e) {
			throw new PMLException ("Getting policies from repository", e);
		}
		return RepositoryEntryID.convert(ids);
	}

	@Override
	public boolean replace (IRepositoryEntryID[] rid, T[] t, AttributeList[] attrs) throws PMLException {	
		try {
			return repository.replace(RepositoryEntryID.convert(rid), t, attrs);
		} catch (RepositoryException e) {
			throw new PMLException ("Replacing items", e);
		}
	}
}
