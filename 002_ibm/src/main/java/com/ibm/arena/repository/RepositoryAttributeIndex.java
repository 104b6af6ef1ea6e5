package com.ibm.arena.repository;

import com.ibm.arena.common.ArenaException;
import com.ibm.arena.common.attrs.Attribute;
import com.ibm.arena.common.attrs.AttributeIndex;
import com.ibm.arena.common.attrs.AttributeList;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

/**
 * <B>Type:</B>        RepositoryAttributeIndex<BR>
 * <B>Description:</B> Attribute lookup index for use by any of the IRepository
 * implementations.
 */
public class RepositoryAttributeIndex implements Serializable {
	
    // class ID for serialization
	private static final long serialVersionUID = -2026974198539268900L;
	
    // index of all attributed objects in repository.  Used by get(AttributeList). 
	protected AttributeIndex attributeIndex = new AttributeIndex();

    /**
     * Indexes the AttributeList argument within this object's attributeIndex.  No check is made for duplication of Attributes.
     * This is called from the plural addAttributes method.
     * @param id        The storage key for the corresponding object
     * @param attrList  The AttributeList to add to the attributeIndex; must not be null
     */
    protected void indexAttributes(IRepositoryItemID id, AttributeList attrList) {
    	// Each attribute is indexed separately against the same id, so a lookup by any single
    	// attribute of the list can find this id; duplicates are not filtered.
    	for (Iterator iter = attrList.iterator(); iter.hasNext(); ) {
    		Attribute attr = (Attribute) iter.next();
    		this.attributeIndex.put(attr, id);
    	}
    }

	/**
	 * Return the repository IDs whose corresponding attributes match the attribute-value
	 * pairs provided as an AttributeList.
	 * @param attr     An AttributeList whose lexically matching attribute-value pairs must also be in the target
	 * repository entries
	 * @return the IDs of objects with matching attribute-value, otherwise null
	 * @throws ArenaException if an error occurs during the operation
	 */
    public IRepositoryItemID[] get(AttributeList attr) throws ArenaException{
		IRepositoryItemID[] ids = null;
		// The index yields a list of Object; the elements are taken to be the IRepositoryItemIDs
		// stored by indexAttributes.
		List<Object> idList = this.attributeIndex.get(attr);
		// An empty match returns null rather than a zero-length array, matching the IRepository
		// contract for get(AttributeList).
		if (idList != null && idList.size() > 0) {
			ids = idList.toArray(new IRepositoryItemID[idList.size()]);
		}
		return ids;
    }

    /**
     * Remove the object denoted by id from the attribute list.
     * @param id the ID of the object to remove.
     * @return always true
     */
    public boolean remove(IRepositoryItemID id) {
		return this.remove( new IRepositoryItemID[] {id});
    }

    /**
     * Removes the objects denoted by the array of IDs from the attribute lists.
     * @param ids the IDs of the objects to remove.
     * @return always true
     */
    public boolean remove(IRepositoryItemID[] ids) {
		// ids must not be null; a null array throws NullPointerException.
		for (int i = 0; i < ids.length; i++) {
	    	this.attributeIndex.remove(ids[i]);
		}
		return true;
    }
    

    /* If attrs is null, retain the attributes previously associated with id.  Otherwise
     * remove all existing attributes of id, then store attrs as new.
     */
    public boolean replace(IRepositoryItemID id, AttributeList attrs) throws RepositoryException {
		// A null attrs keeps the id's current attributes, because the plural replace skips null
		// elements.
		return this.replace(new IRepositoryItemID[] {id}, new AttributeList[] {attrs});
    }
    
    /**
     * For each non-null attrs[index] locate the IRepositoryItemID with the same index in the ids argument.
     * Remove the existing attributes of that ID from the index before indexing attrs[index].
     * @param ids      An array of IRepositoryItemIDs on which attributes are added
     * @param attrs    An array of AttributeLists to be used to overwrite Attributes in the corresponding ID records
     * @return always true
     * @throws RepositoryException if the ids and attrs arrays differ in length
     */
	public boolean replace(IRepositoryItemID[] ids, AttributeList[] attrs) throws RepositoryException {
		// A null ids or attrs array makes the whole call a no-op that still returns true.
		if (attrs != null && ids != null) {
			if (ids.length != attrs.length) {
				throw new RepositoryException("ids and attrs arrays not the same length");
			}
			for (int i = 0; i < ids.length; i++) {
				// Only ids with a non-null list lose their old attributes; addAttributes below
				// then skips the null ones, so those entries keep what they had.
				if (attrs[i] != null) { // retain existing attributes if we supply none 
					// remove previous repository attributes associated with this id
					this.attributeIndex.remove(ids[i]);
				}
			}

	    	// re-add attributes
	    	this.addAttributes(ids, attrs);

			// An empty but non-null list removes the old attributes and indexes nothing, leaving
			// the id with no attributes.
			return true;
		}
		return true;
	}

    /**
     * Index the AttributeList argument.  Merely a utility method that converts all the parameters to 1-element array arguments
     * and calls the plural addAttributes(…).
    * @param id    The storage key for this object
    * @param attrs The AttributeList corresponding to the attributed object
     * @return always true
     */
    public boolean addAttributes(IRepositoryItemID id, AttributeList attrs) {
		return this.addAttributes(new IRepositoryItemID[] {id}, new AttributeList[] {attrs});
    }

    /**
     * For each non-null, non-empty attrs[index] locate the IRepositoryItemID with the same index in the ids argument.
     * Call indexAttributes(…) on each ids[index] and attrs[index].
     * @param ids      An array of IRepositoryItemIDs on which attributes are added
     * @param attrs    An array of AttributeLists to be used to overwrite Attributes in the corresponding ID records
     * @return always true
     */
    public boolean addAttributes(IRepositoryItemID[] ids, AttributeList[] attrs) {
		// Length is not checked here: attrs shorter than ids throws
		// ArrayIndexOutOfBoundsException, and extra attrs elements are ignored.
		if (ids != null && attrs != null) {
			for (int i = 0; i < ids.length; i++) {
				// Null and empty lists are skipped, so indexAttributes never receives a null list.
				if (attrs[i] != null && attrs[i].size() > 0) {
				    this.indexAttributes(ids[i], attrs[i]);					
				}
			}
			return true;
		}
		return true;
    }

	public boolean isEmpty() {
		return this.attributeIndex.isEmpty();
	}

	public void clear() {
		this.attributeIndex.clear();
	}

}
