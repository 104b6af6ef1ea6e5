package com.ibm.arena.repository.memory;

import com.ibm.arena.common.ArenaException;
import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.arena.repository.AbstractRepository;
import com.ibm.arena.repository.IRepository;
import com.ibm.arena.repository.IRepositoryItemID;
import com.ibm.arena.repository.RepositoryAttributeIndex;
import com.ibm.arena.repository.RepositoryException;
import com.ibm.arena.repository.internal.InMemRepositoryItem;
import com.ibm.arena.repository.internal.IntRepositoryItemID;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * 
 * In memory repository
 * Items are or Strings or Serializable
 * Getting Item returns the stored instance by default.
 * You can get a cloned object instead of the instance by setting the JVM system property 
 * com.ibm.arena.repository.memory.cloneItems to true.
 */
public class MemoryRepository extends AbstractRepository implements IRepository {

	/**
	 * map containing all the InMemRepositoryItems
	 */
	 protected HashMap repositoryItems = new HashMap();
	 
	 /**
	  * last ID used -- counter for new id
	  */
	 protected int lastID = hashCode();

	 /**
	   * index for attributes
	   */
	  protected RepositoryAttributeIndex index = new RepositoryAttributeIndex();
	  
	  /**
	   * last modification time
	   */
	  protected long lastModificationTime = System.nanoTime();
	  
	  /**
	   * use system property com.ibm.arena.repository.memory.cloneItems to allow repository item
	   * to be cloned before getting returned 
	   */
	  static boolean CloneItems = Boolean.valueOf(System.getProperty("com.ibm.arena.repository.memory.cloneItems","false"));
		  
	  /**
	   * reset function -- deletes everything and initialize attributes
	   */
	  private void localReset() {
		  repositoryItems.clear();
		  index.clear();
		  // IDs restart from this object's hash code, the same start value the field gets at
		  // construction.
		  lastID = hashCode();
		  lastModificationTime = System.nanoTime();
	  }
	  
	  /** 
	   * unconditionally put the item in
	   * @param item 
	   */
	  private void putItem(InMemRepositoryItem item) {
		  // Any existing item under the same id is overwritten, and its old index entries are not
		  // removed here.
		  repositoryItems.put(item.id,item);
		  AttributeList attrList = item.attributes;
		  // Empty or null attribute lists are kept on the item but never indexed.
		  if ((attrList != null && attrList.size() > 0)) {
			  index.addAttributes(item.id,attrList);
		  }
		  lastModificationTime = System.nanoTime();
	  }
	  
	  /**
	   * generate a new ID. Counter is used to create the identifier
	   * @return new identifier
	   */
	  int newID() {
		  // Pre-increment, so the first ID after a reset is the hash code plus 1.
		  return ++lastID;
	  }
	
	/* (non-Javadoc)
	 * @see com.ibm.arena.repository.AbstractRepository#clear()
	 */
	public void clear() throws RepositoryException {
		super.clear();
		localReset();
	}


	/* (non-Javadoc)
	 * @see com.ibm.arena.repository.IRepository#get(com.ibm.arena.repository.IRepositoryItemID[])
	 * Clones items when JVM property com.ibm.arena.repository.memory.cloneItems is set to true (default is false)
	 */
	public Serializable[] get(IRepositoryItemID[] ids)
			throws RepositoryException {
		if (ids == null) return null;
		Serializable objects[] = new Serializable[ids.length];
		boolean foundSome = false;
		for (int i=0; i<ids.length; i++) {
			InMemRepositoryItem item = (InMemRepositoryItem)repositoryItems.get(ids[i]);
			if (item == null) objects[i] = null;
			else {
				objects[i] = (CloneItems ? item.cloneObject() : item.object);
				foundSome = true;
			}
			
		}
		// An array whose ids all miss is reported as null, not as an all-null array; a partial
		// miss leaves null slots.
		return (foundSome ? objects : null);
	}

	/* (non-Javadoc)
	 * @see com.ibm.arena.repository.IRepository#getAttributes(com.ibm.arena.repository.IRepositoryItemID[])
	 * Returns the actual repository item attributes.
	 * These should NOT be modified.
	 */
	public AttributeList[] getAttributes(IRepositoryItemID[] ids)
			throws RepositoryException {
		AttributeList attr[] = new AttributeList[ids.length];
		for (int i=0; i<ids.length; i++) {
			InMemRepositoryItem item = (InMemRepositoryItem)repositoryItems.get(ids[i]);
			// Unlike get, one unknown id fails the whole call.
			if (item == null) {
				throw new RepositoryException("item not found for given id");
			}
				
			attr[i] = (item.attributes);
		}
		return attr;
	}

	/* (non-Javadoc)
	 * @see com.ibm.arena.repository.IRepository#put(java.io.Serializable[], com.ibm.arena.common.attrs.AttributeList[])
	 */
	public IRepositoryItemID[] put(Serializable[] objects, AttributeList[] attrs)
			throws RepositoryException {
		IRepositoryItemID ids[] = new IRepositoryItemID[objects.length];
		for (int i=0; i<objects.length; i++) {
			ids[i] = new IntRepositoryItemID(newID());
			// Attribute lists are cloned on put, so later changes by the caller do not reach the
			// item or index.
			AttributeList alist = ((attrs == null || attrs[i] == null) ? null : (AttributeList)attrs[i].clone());
			InMemRepositoryItem item = new InMemRepositoryItem(ids[i],objects[i],alist);
			putItem(item);
		}
		return ids;
	}

	/* (non-Javadoc)
	 * @see com.ibm.arena.repository.IRepository#remove(com.ibm.arena.repository.IRepositoryItemID[])
	 */
	public boolean remove(IRepositoryItemID[] ids) throws RepositoryException {
		for (int i=0; i<ids.length; i++) {
			// Every id is checked before anything is removed, so a miss leaves the repository
			// unchanged.
			if (!repositoryItems.containsKey(ids[i]))
				return false;		// do not remove some of the objects -- first check if all can be removed
		}
		// delete index entries
		if (!index.remove(ids))
			return false;			// items not found in index
		
		// delete each repository item
		for (int i=0; i<ids.length; i++) {
			repositoryItems.remove(ids[i]);
		}
		lastModificationTime = System.nanoTime();
		return true;
	}

	/* (non-Javadoc)
	 * @see com.ibm.arena.repository.IRepository#replace(com.ibm.arena.repository.IRepositoryItemID[], java.io.Serializable[], com.ibm.arena.common.attrs.AttributeList[])
	 * Put is used when the item cannot be found
	 */
	public boolean replace(IRepositoryItemID[] ids, Serializable[] objects, AttributeList[] attrs)
			throws RepositoryException {

		for (int i=0; i<ids.length; i++) {
			InMemRepositoryItem item = (InMemRepositoryItem) repositoryItems.get(ids[i]);
			
			if (item == null) {
				// item not found
				Serializable o = (objects == null ? null : objects[i]);
				AttributeList a = (attrs == null? null : attrs[i]);
				// An unknown id is inserted under that id with the given attributes, which are not
				// cloned here.
				item = new InMemRepositoryItem(ids[i],o,a);
				putItem(item);
			}
			
			else {
				// element found
				if (attrs != null && attrs[i] != null && attrs[i] != item.attributes) {
					// use attrs when the current and given attribute lists are not the same
					item.attributes = null;
					// The old index entries go first, so the index never keeps attributes from the
					// replaced list.
					index.remove(ids[i]);	// remove old stuff from the index
					// item.attributes was set to null just above, so addAttributes copies attrs[i]
					// into a fresh list instead of merging it with the old one.
					addAttributes(ids[i],attrs[i]);
				}
				
				// if objects is null, replace is used to update attributes only
				if (objects != null) {
					item.object = objects[i];
				}
				
			}
		}
		lastModificationTime = System.nanoTime();
		return true;
	}

	/**
	 * attributes use the same ID order as in ids
	 * @see com.ibm.arena.repository.IRepository#replaceAttributes(com.ibm.arena.repository.IRepositoryItemID[], com.ibm.arena.common.attrs.AttributeList[])
	 */
	public boolean replaceAttributes(IRepositoryItemID[] ids, AttributeList[] attrs) throws RepositoryException {
		return replace(ids,null,attrs);
	}

	/**
	 * add the given attributes
	 * @see com.ibm.arena.repository.IRepository#addAttributes(com.ibm.arena.repository.IRepositoryItemID[], com.ibm.arena.common.attrs.AttributeList[])
	 */
	public boolean addAttributes(IRepositoryItemID[] ids, AttributeList[] attrs) throws RepositoryException {
		for (int i=0; i<ids.length; i++) {
			InMemRepositoryItem item = (InMemRepositoryItem) repositoryItems.get(ids[i]);
			// item is not checked for null, so an unknown id with a non-empty list throws
			// NullPointerException.
			if (attrs[i] != null && attrs[i].size() > 0) {
				if (item.attributes == null)
					item.attributes = new AttributeList();
				// Adding the item's own list to itself is skipped to avoid doubling its entries.
				if (item.attributes != attrs[i])
					item.attributes.addAll(attrs[i]);
				index.addAttributes(ids[i],attrs[i]);
			}
		}
		lastModificationTime = System.nanoTime();
		return true;		
	}

	/* (non-Javadoc)
	 * @see com.ibm.arena.repository.IRepository#newRepositoryItemID(java.lang.String, boolean)
	 */
	public IRepositoryItemID newRepositoryItemID(String identifier, boolean noCollide)
			throws RepositoryException {
		
		IntRepositoryItemID mid = new IntRepositoryItemID(identifier);
		// With noCollide the id must not be held by a stored item.
		if (noCollide && get(mid) != null) {
			throw new RepositoryException("Repository identifier already in use :"+identifier);
		}
		// adjust the lastID counter
		if (mid.id > lastID) {
			lastID = mid.id;
		}
		return mid;
	}

	/* (non-Javadoc)
	 * @see com.ibm.arena.repository.IRepository#itemCount()
	 */
	public int itemCount() {
		return repositoryItems.size();
	}

	/* (non-Javadoc)
	 * @see com.ibm.arena.repository.IRepository#get(com.ibm.arena.common.attrs.AttributeList)
	 */
	public IRepositoryItemID[] get(AttributeList attr) throws RepositoryException {
		Set keys = repositoryItems.keySet();
		IRepositoryItemID ids[] = null;
		// An empty repository returns null even when attr is given.
		if (keys.size() == 0) return null;

		if (attr == null || attr.size() == 0) {
			// null or empty attribute list.
			// just return the array of all ids
			ids = new IRepositoryItemID[keys.size()];
			Iterator iter = keys.iterator();
			for (int i=0; i< ids.length; i++) {
				ids[i] = (IRepositoryItemID)iter.next();
			}
			return ids;
		}
		
		try {
			// use the index to find all candidates
			ids = index.get(attr);
			return ids;
		}
		catch (ArenaException e) {
			throw new RepositoryException(e);
		}
	}

	public long getModificationTime() {
		return lastModificationTime;
	}

}
