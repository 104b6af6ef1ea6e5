package com.ibm.watson.pml.repository;

import com.ibm.arena.common.attrs.AttributeList;

/**
 * The array methods are the primary operations; the single-item forms are conveniences that
 * AbstractTypedRepository builds on them. Arrays returned for an input array line up with it by
 * index.
 */
public interface ITypedRepository<T,E extends Throwable> extends Iterable<T> {

	/**
	 * Get the repository IDs of all objects matching an attribute value. If null is passed, matches all objects.
	 * The attribute list passed in can contain multiple objects. If it does, there should be a default operation that
	 * is implemented by the underlying implementation. For example, for url-based repositories, the default will likely be an and. For other repositories, the default may be an and. However, the caller should NOT make any assumptions about the default.
	 * @param attrs The attribute list (desired attributes of policies to retrieve for)
	 * @return An array of retrieved IDs. Possibly null.
	 * @throws E
	 */
	public IRepositoryEntryID[] get(AttributeList attrs) throws E;
	
	/**
	 * Returns the items whose IDs get(attrs) matches; AbstractTypedRepository gives null rather
	 * than an empty array.
	 */
	public T[] getItems(AttributeList attrs) throws E;
	
	/**
	 * Get multiple policies at a time by their IDs. This method may be faster depending upon the repository implementation
	 * @param ids values returned for previous calls to put and get. A copy of the policy is returned.
	 * @return An array with size corresponding to ids, with index indicating the policy of the corresponding policy ID in that index. May be null if no policies were found.
	 * @throws E
	 */
	public T[] get(IRepositoryEntryID[] ids) throws E;
	
	/**
	 * Retrieves the private ID and a copy of the added object or objects. Returned object can then be passed in for quick retrieval
	 * @param id the ID of the repository item
	 * @return A Object or null if no addition by the specified name has been made.
	 * @throws E
	 */
	public T get(IRepositoryEntryID id) throws E;
	

		
	/**
	 * Adds a set of floating objects to the repository, with attributes. These attributes are not necessarily the primary
	 * attributes of the policies -- i.e. the policies may indeed define other attributes that modify the scope of the match. 
	 * There is no way to retrieve those other attributes through the get(AttributeList) method.
	 * @param objects the policies to be added
	 * @param attrs optional attributes for each policy in the policy array. Attributes can be modified later by a call to replaceAttributes. Each attribute in this matrix must have the same size as objects[].
	 * @return returned array of repository IDs, with size corresponding to input objects[]. Null only on an error, in which case an exception should be thrown. Any pre-existing policies with same id are replaced.
	 * @throws E
	 */
	public IRepositoryEntryID[] put(T[] objects, AttributeList[] attrs) throws E;

	/**
	 * Single-item put with optional attributes; returns the new entry ID.
	 */
	public IRepositoryEntryID put(T object, AttributeList attr) throws E;

	/**
	 * This put routine creates a new RepositoryEntryID that is likely to be random. The caller need not infer in any way
	 * the identifier for the passed in item.
	 * @param policies the current array of policies
	 * @return returned array of repository IDs, with size corresponding to input policies[]. Null only on an error, in which case an exception should be thrown. Any pre-existing policies with same id are replaced.
	 */
	public IRepositoryEntryID[] put(T[] policies) throws E;

	/**
	 * No attributes are given; the repository makes the entry ID.
	 */
	public IRepositoryEntryID put(T newpolicy) throws E;

	/** 
	 * Replaces an existing repository item with a new item. The attributes that were previously associated with the
	 * object remain with the object. The primary attributes of the passed in item must exist.
	 * @return true if the object has been replaced
	 */
	public boolean	replace(IRepositoryEntryID id, T newpolicy) throws E;
	
	/**
	 * Replaces multiple repository items at once.
	 * @param ids All items' IDs
	 * @param policies All items' corresponding policies (by index)
	 * @return True on success
	 * @throws E
	 */
	boolean replace(IRepositoryEntryID[] ids, T[] policies, AttributeList[]attrs) throws E;
	
	/**
	 * attrib may be null; AbstractTypedRepository then passes a null attribute array.
	 */
	public boolean replace(IRepositoryEntryID oldpid, T newpolicy, AttributeList attrib) throws E;
		
	/**
	 * Declared without throws, so counting cannot report a failure through E.
	 */
	public int itemCount();
	
	/**
	 * Gets a list of all policies currently in the repository
	 * @return An  array of IRepositoryEntryIDs. Can be null, if there are no policies in the repository.
	 * @throws E 
	 */
	public IRepositoryEntryID[] getAllIDs() throws E;
	
	public void connect() throws E;

	public void disconnect() throws E;

	/**
	 * Declared without throws, so it must answer without raising E.
	 */
	public boolean isConnected();
	
	/**
	 * Removes all items from the repository that are a superset of the given attributes. Policies must exactly match their primary 
	 * attributes.
	 * 
	 * @param primaryAttribs The attributes of the repository item
	 * @throws E 
	 */
	public int remove(AttributeList primaryAttribs) throws E;

	/**
	 * Each ID may name either an item or a set.
	 */
	public boolean remove(IRepositoryEntryID[] policyOrSetIDarray) throws E;

	public boolean remove(IRepositoryEntryID policyOrSetID) throws E;

	/**
	 * Removes all policies and sets from the repository
	 * @throws E 
	 */
	public void clear() throws E;

	/**
	 * Gets the attributes of a policy. 
	 * @param policyID The policy for which attributes are to be read
	 * @return the attributes
	 * @throws E 
	 */
	public AttributeList getAttributes(IRepositoryEntryID policyID) throws E;

		
	/**
	 * Returns the attributes for multiple policies. For repositories that store things remotely, this may allow the implementation to be quicker.
	 * @param policies The policy IDs whose attributes are being queried
	 * @return An array with size corresponding to the policies[], with index indicating the attributes for the policy of the corresponding policy id. May be null if no attributes were found.
	 * @throws E 
	 */
	public AttributeList[] getAttributes(IRepositoryEntryID[] policies) throws E;

	
	/**
	 * Replaces all attributes with the given new attributes 
	 * @param id id of the PXP or set / group
	 * @param attrib new attributes to assign.
	 * @return true on success.
	 * @throws E 
	 */
	public boolean replaceAttributes(IRepositoryEntryID id, AttributeList attrib) throws E;

	
	
	/**
	 * Creates a new identifier for a repository
	 * @param identifier String by which the repository identifies the policy. When the policy is put into it, the {@link IRepositoryEntryID#getIdentifier()} should return this string
	 * @param checkCollision If this method is called with true, and an overwrite would occur (an existing policy exists with the same id), throws an error.
	 * @return an entry ID
	 * @throws E 
	 */
	IRepositoryEntryID newRepositoryEntryID(String identifier, boolean checkCollision) throws E;
	
}
