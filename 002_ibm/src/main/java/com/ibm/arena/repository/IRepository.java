package com.ibm.arena.repository;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.arena.common.attrs.IAttributedObject;

import java.io.Serializable;

/** A storage and retrieval interface for objects supporting the IAttributedObject interface. */
public interface IRepository {

	/**
	 * Connect to repository.
	 * @throws RepositoryException if an error occurs connecting
	 */
	public void connect() throws RepositoryException;
	
	/**
	 * Breaks connection between containing application and persistent storage.  Does not destroy the stored objects.
	 * @throws RepositoryException if an error occurs disconnecting
	 */
	public void disconnect() throws RepositoryException;
	
	/**
	 * Returns true if the repository manages or has an open connection to its
	 * persistent storage.
	 * @return true if the repository manages or has an open connection to its
	 * persistent storage.
	 */
	public boolean isConnected();
	
	/**
	 * Remove all content from repository.
	 * @throws RepositoryException
	 */
	public void clear() throws RepositoryException;
	
	///////////////////////////////////////////////////////////////////////
	//
	// IAttributedObject Interfaces
	//
	///////////////////////////////////////////////////////////////////////
 	
  /**
   * Create an IRepositoryItemID and store object paired with it into repository.
   * The attrs parameters supply repository-specific attribute-value pairs for the object.  Storing
   * an object without attributes means it will not be searchable by the get(AttributeList) interface.
   * @param objs     The array of Serializable objects to be stored into the repository
   * @param attrs    The array of AttributeList objects whose attribute/value pairs should be
   * associated with the objects as they are stored
   * @return The IRepositoryItemIDs created for the new repository entries.
   * @throws RepositoryException if an error occurs during the storage of the object
   */
	public IRepositoryItemID[] put(Serializable[] objs, AttributeList[] attrs) throws RepositoryException;

	/**
	 * Convenience method that converts the single-valued arguments to single-element arrays and
	 * calls the multi-valued ("plural") version of put(…).
	 * @param obj      The Serializable object to be stored
	 * @param attr     The AttributeList whose attribute/value pairs should be associated with the object
	 * @return The IRepositoryItemID created for the new repository entry.
	 * @throws RepositoryException if an error occurs during the storage of the object
	 */
	public IRepositoryItemID put(Serializable obj, AttributeList attr) throws RepositoryException;
	
	/**
	 * Removes the objects denoted by the array of ids from the repository.
	 * @param ids the IDs of the objects to remove.
	 * @return true if all of the objects are removed, false otherwise.
	 * @throws RepositoryException if an error occurs during the remove operation
	 */
	public boolean remove(IRepositoryItemID[] ids) throws RepositoryException;
	
	/**
	 * Removes the object denoted by id from the repository.
	 * @param id the ID of the object to remove.
	 * @return true if the object was removed, false otherwise.
	 * @throws RepositoryException if an error occurs during the remove operation
	 */
	public boolean remove(IRepositoryItemID id) throws RepositoryException;
	
	/**
	 * Removes all objects matching the AttributeList from the repository.
	 * @param attr the AttributeList corresponding to the objects to remove.
	 * @return true if any objects removed, false otherwise.
	 * @throws RepositoryException if an error occurs during the operation
	 */
	public boolean remove(AttributeList attr) throws RepositoryException;
	
	/**
	 * Return the objects associated with the array of IRepositoryItemID objects.
	 * @param ids      The IDs to find in the repository
	 * @return The found objects; elements are null where no object is associated with the corresponding IRepositoryItemID element
	 * @throws RepositoryException if an error occurs during the operation
	 */
	public Serializable[] get(IRepositoryItemID[] ids) throws RepositoryException;
	
	/**
	 * Utility method that wraps the parameters in arrays and calls the plural (array) version of get(…).
	 * @param id      The IRepositoryItemID to find in the repository
	 * @return The object associated with id, or null if no such object exists.
	 * @throws RepositoryException if an error occurs during the operation
	 */
	public Serializable get(IRepositoryItemID id) throws RepositoryException;
	
	/**
	 * Return the repository IDs whose corresponding attributes match all attribute-value pairs of the provided attr.
	 * @param attr     An AttributeList whose lexically matching attribute-value pairs must also be in the target
	 * repository entries.
	 * @return the IDs of objects with matching attribute-value, otherwise null
	 * @throws RepositoryException if an error occurs during the operation
	 */
	public IRepositoryItemID[] get(AttributeList attr) throws RepositoryException;
	
	/**
	 * For each non-null objs[index] locate the IRepositoryItemID with the same index in the ids argument.  Replace the object associated with that ID with
	 * objs[index], and add the attrs[index] attribute-value pairs to the IRepositoryItemID entry (first overwriting any existing attribute-value pair having
	 * the same attribute).
	 * @param ids      An array of IRepositoryItemIDs to replace
	 * @param objs     An array of Serializable objects with which to replace the records of the associated IDs; may be null;
	 * null array elements are ignored
	 * @param attrs    An array of AttributeLists to be used to overwrite attribute-value pairs in the corresponding ID records; may be null;
	 * null array elements are ignored
	 * @return true    If all specified IDs were found and amended according to the objs and attrs; otherwise
	 * return false, but otherwise complete the operation on those IDs that are found and can be processed.
	 * @throws RepositoryException if an error occurs during the operation
	 */
	public boolean replace(IRepositoryItemID[] ids, Serializable[] objs, AttributeList[] attrs) throws RepositoryException;
	
	/**
	 * Convenience method that converts the single-valued arguments to single-element arrays and 
	 * calls the multi-valued ("plural") version of replace(…).
	 * @param id      An IRepositoryItemID to replace
	 * @param obj     A Serializable object with which to replace the records of the associated IDs
	 * @param attr    An AttributeList to be used to overwrite attribute-value pairs in the
	 * corresponding ID records
	 * @return true    If the specified ID was found and amended according to the obj and attr; otherwise
	 * return false, but otherwise complete the operation on those IDs that are found and can be processed.
	 * @throws RepositoryException if an error occurs during the operation
	 */
	public boolean replace(IRepositoryItemID id, Serializable obj, AttributeList attr) throws RepositoryException;

	/**
	 * For each non-null attrs[index] locate the IRepositoryItemID with the same index in the ids argument.
	 * Add the attrs[index] attribute-value pairs to the IRepositoryItemID entry (first overwriting
	 * any existing attribute-value pair having the same attribute).
	 * @param ids      An array of IRepositoryItemIDs on which attributes are added
	 * @param attrs    An array of AttributeLists to be used to overwrite attribute-value pairs in the corresponding ID records
	 * @return true    If all specified IDs were found and amended according to the attrs; otherwise
	 * return false, but otherwise complete the operation on those IDs that are found and can be processed.
	 * @throws RepositoryException if an error occurs during the operation
	 */
	public boolean addAttributes(IRepositoryItemID[] ids, AttributeList[] attrs) throws RepositoryException;

	/**
	 * Utility method that wraps the parameters in arrays and calls the plural (array) version of addAttributes(…).
	 * @param id          An IRepositoryItemID to replace
	 * @param attr        An AttributeList to be used to overwrite attribute-value pairs in the corresponding ID records
	 * @return true       If the specified ID was found and amended; otherwise return false, but otherwise complete the
	 * operation on those IDs that are found and can be processed.
	 * @throws RepositoryException if an error occurs during the operation 
	 */
	public boolean addAttributes(IRepositoryItemID id, AttributeList attr) throws RepositoryException;

	/**
	 * Returns an array of AttributeLists in parallel with the IRepositoryItemID argument.
	 * @param ids      An array of IRepositoryItemID objects
	 * @return         An array of AttributeList objects that are associated with each parallel element of ids
	 * @throws RepositoryException if an error occurs during the operation
	 */
	public AttributeList[]  getAttributes(IRepositoryItemID[] ids) throws RepositoryException;
	
	/**
	 * Utility method that wraps the id in an array and calls the plural version of getAttributes(…).
	 * @param id       An IRepositoryItemID
	 * @return         The AttributeList associated with id if any
	 * @throws RepositoryException if an error occurs during the operation
	 */
	public AttributeList getAttributes(IRepositoryItemID id) throws RepositoryException;

	/**
	 * For each non-null ids[index], clear the existing attributes of that entry and set them
	 * to the value of the corresponding attrs[index].
	 * @param ids      An array of IRepositoryItemIDs
	 * @param attrs    An array of AttributeLists to be mapped to the corresponding IRepositoryItemIDs (as the 'values' in the index map)
	 * @return true    If all specified attrs were successfully indexed; otherwise return false, but otherwise
	 * complete the operation on those elements that can be processed
	 * @throws RepositoryException if an error occurs during the operation
	 */
	public boolean replaceAttributes(IRepositoryItemID[] ids, AttributeList[] attrs) throws RepositoryException;

	/**
	 * Utility method that wraps the id and attrs in arrays and calls the plural version of replaceAttributes(…).
	 * @param id	An IRepositoryItemID
	 * @param attr  An AttributeList to be used to overwrite attributes in the corresponding ID
	 * @return true    If the specified ID was overwritten according to attr; otherwise
	 * return false, but otherwise complete the operation on those IDs that are found and can be processed
	 * @throws RepositoryException if an error occurs during the operation
	 */
	public boolean replaceAttributes(IRepositoryItemID id, AttributeList attr) throws RepositoryException;

    /**
    * Returns a new repository item id.
    * The newly created ID is a key for a new entry in the repository, but may not have an object stored in it.
    * It is up to the caller to call getAttributes(IRepositoryItemID[]) to determine if the repository entry already
    * has a value.
   * @param identifier The identifier for the new ID
   * @param noCollide  If true, the new ID must not collide with an existing repository item id
   * @return a new IRepositoryItemID
   * @throws RepositoryException if an error occurs during the operation
   */
  public IRepositoryItemID newRepositoryItemID(String identifier, boolean noCollide) throws RepositoryException;

	/**
	 * Return the number of entries in the repository.
	 * @return the number of entries in the repository.
	 */
	public int itemCount();
	
	/**
	 * Returns an array of all IRepositoryItemIDs in this repository instance.
	 * @return the array of all IRepositoryItemIDs in this repository instance, null for none
	 * @throws RepositoryException if an error occurs during the operation
	 */
	public IRepositoryItemID[] getAllIDs() throws RepositoryException;
	
	/** Convenience method for storing an IAttributedObject. @see #put(Serializable, AttributeList) */
	public IRepositoryItemID put(IAttributedObject obj) throws RepositoryException;
	
	/** Convenience method for storing an IAttributedObject. @see #put(Serializable, AttributeList) */
	public IRepositoryItemID put(IAttributedObject obj, AttributeList attr) throws RepositoryException;
	
	/** Convenience method for storing IAttributedObjects. @see #put(Serializable[], AttributeList[]) */
	public IRepositoryItemID[] put(IAttributedObject[] objs) throws RepositoryException;
	
	/** Convenience method for replacing an IAttributedObject. @see #replace(IRepositoryItemID, Serializable, AttributeList) */
	public boolean replace(IRepositoryItemID id, IAttributedObject obj) throws RepositoryException;
	
	/** Convenience method for replacing IAttributedObjects. @see #replace(IRepositoryItemID[], Serializable[], AttributeList[]) */
	public boolean replace(IRepositoryItemID[] ids, IAttributedObject[] objs) throws RepositoryException;
	
	/** @return The time when the repository was last modified. */
	public long getModificationTime() throws RepositoryException;

}
