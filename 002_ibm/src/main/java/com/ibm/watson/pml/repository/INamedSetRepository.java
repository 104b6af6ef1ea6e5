package com.ibm.watson.pml.repository;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.util.INamedSet;

import java.io.Serializable;

/**
 * A repository of named sets. A SetOfT holds the member items and an IDSet holds only their entry
 * IDs; both can be found by name or by entry ID. Calls that take an attribute list expect it to
 * include the attributes the set already has. Array lookups answer by index, matching their input,
 * or return null when nothing is found.
 */
public interface INamedSetRepository<T extends Serializable, SetOfT extends INamedSet<T>, IDSet extends INamedSet<IRepositoryEntryID>> {


	/**
	 * Adds a named set to the repository. Named sets are, in general, groups of references to items
	 * in the repository that are retrieved by name.
	 * Checks to make sure all set members are already in the repository.
	 * @param set The set to add
	 * @return The repository ID for the new set
	 * @throws PMLException 
	 */
	public IRepositoryEntryID putSet(SetOfT set) throws PMLException;

	/**
	 * Adds a named set to the repository. Named sets are, in general, groups of references to items
	 * in the repository that are retrieved by name.
	 * Checks to make sure all set members are already in the repository.
	 * @param set The set to add
	 * @param attrs The attributes for the set. The attributes passed in must contain all of the attributes
	 * already associated with the set.
	 * @return The repository ID for the new set
	 * @throws PMLException 
	 */
	public IRepositoryEntryID putSet(SetOfT set, AttributeList attrs) throws PMLException;

	/**
	 * Adds a named set of IRepositoryEntryIDs to the repository. Named sets are, in general, groups of references to items
	 * in the repository that are retrieved by name.
	 * 
	 * @param idSet The set to add
	 * @return The repository ID for the new set
	 * @throws PMLException 
	 */
	public IRepositoryEntryID putIDSet(IDSet idSet) throws PMLException;	

	/**
	 * Adds a named set of IRepositoryEntryIDs to the repository. Named sets are, in general, groups of references to items
	 * in the repository that are retrieved by name.
	 * 
	 * @param idSet The set to add
	 * @param attrs The attributes for the set. The attributes passed in must contain all of the attributes
	 * already associated with the set.
	 * @return The repository ID for the new set
	 * @throws PMLException 
	 */
	public IRepositoryEntryID putIDSet(IDSet idSet, AttributeList attrs) throws PMLException;	


	
	/**
	 * Gets the repository ID of a named set
	 * @param setName Name of the set
	 * @return repository ID of the set
	 * @throws PMLException 
	 */
	public IRepositoryEntryID getSet(String setName) throws PMLException;


	
	/**
	 * Returns the IDs of named sets given some named set attributes.
	 * @param attrs The attributes of the sets
	 * @return an array of set IDs, null if no set with the desired attributes are in the repository
	 * @throws PMLException 
	 */
	public IRepositoryEntryID[] getSet(AttributeList attrs) throws PMLException;

	
	/**
	 * Gets the attributes of a set
	 * @param setID The set ID for the set
	 * @return the attributes
	 * @throws PMLException 
	 */
	public AttributeList getSetAttributes(IRepositoryEntryID setID) throws PMLException;

	/**
	 * Returns the attributes for multiple sets. For repositories that store things remotely, this may allow the implementation to be quicker.
	 * @param sets The set IDs whose attributes are being queried
	 * @return An array with size corresponding to the sets[], with index indicating the attributes for the set of the corresponding index. May be null if no attributes were found.
	 * @throws PMLException 
	 */
	public AttributeList[] getSetAttributes(IRepositoryEntryID[] sets) throws PMLException;


	/**
	 * Gets an IDSet from the repository.
	 * @param setID ID of item to be retrieved
	 * @return The set, or null, if no item with setID was found
	 * @throws PMLException 
	 */
	public IDSet getIDSet(IRepositoryEntryID setID) throws PMLException;

	/**
	 * Gets an instance of SetOfT from the repository.
	 * @param setID ID of item to be retrieved
	 * @return The set, or null, if no item with setID was found
	 * @throws PMLException 
	 */
	public SetOfT getSet(IRepositoryEntryID setID) throws PMLException;
	

	/**
	 * Retrieve multiple sets at a time by their IDs. This method may be faster depending upon the repository implementation
	 * @param setIDs values returned for previous calls to putSet and getSet or found in the retrieved set's JSON.  i.e. IPolicySet.getID(). A copy of the set is returned.
	 * @return An array with size corresponding to setIDs, with index indicating the set of the corresponding set ID in that index. May be null if no sets were found.
	 * @throws PMLException 
	 */
	public SetOfT[] getSet(IRepositoryEntryID[] setIDs) throws PMLException;
	



	/**
	 * Removes a set from the repository. All policies that are a part ot this set must then be removed
	 * manually to be fully removed from the repository.
	 * 
	 * @param setid The set to remove
	 * @param removeOrhpanedMembers If true, all policies that are now not a part of any set are removed
	 * @return true if the set was removed
	 * @throws PMLException 
	 */
	public boolean removeSet(IRepositoryEntryID setid, boolean removeOrhpanedMembers) throws PMLException;


	
	
	/**
	 * Replaces a set in the repository with another set. The old set must exist.
	 *  The attributes of the set with the same name as the old set in the repository are used.
	 *  Members that are not already in the repository are added.
	 * @param oldset The ID of the set to replace
	 * @param newset The new set
	 * @return true if the set has been replaced
	 * @throws PMLException 
	 */
	public boolean replaceSet(IRepositoryEntryID oldset, SetOfT newset) throws PMLException;


	
	/**
	 * Replaces a set in the repository with another set. The old set must exist.
	 *  The attributes of the passed in set must contain the attributes of the existing set.
	 *  Members that are not already in the repository are added.
	 * @param oldset The ID of the set to replace
	 * @param newset The new set
	 * @param attrs The new attributes for the set
	 * @return true if the set has been replaced
	 * @throws PMLException 
	 */
	public boolean replaceSet(IRepositoryEntryID oldset, SetOfT newset, AttributeList attrs) throws PMLException;




	/**
	 * Replaces a set in the repository with another set. The old set must exist.
	 * @param oldid The ID of the set to replace
	 * @param newset The new set
	 * @return true if the set has been replaced
	 * @throws PMLException 
	 */
	public boolean replaceIDSet(IRepositoryEntryID oldid, IDSet newset) throws PMLException;

	
	/**
	 * Replaces a set in the repository with another set. The old set must exist.
	 * @param oldid The ID of the set to replace
	 * @param newset The new set
	 * @param attrs The attributes for the set. The attributes for the existing set must be included in this list.
	 * @return true if the set has been replaced
	 * @throws PMLException 
	 */
	public boolean replaceIDSet(IRepositoryEntryID oldid, IDSet newset, AttributeList attrs) throws PMLException;


	/**
	 * Returns number of sets in the repository
	 * @return number of sets in the repository
	 */
	public int setCount();
	
	
	/**
	 * Gets a list of all named sets currently in the repository
	 * @return An  array of IRepositoryEntryIDs. Can be null, if there are no sets in the repository.
	 */
	public IRepositoryEntryID[] getAllSetIDs() throws PMLException;	
	
	
	
	/**
	 * Removes all sets from the repository
	 * @throws PMLException 
	 */
	public void clearSets() throws PMLException;


	/**
	 * Removes members from a set.
	 * @param setid The set to remove members from
	 * @param members the members to remove
	 * @return true if all members were removed
	 * @throws PMLException 
	 */
	public boolean removeSetMembers(IRepositoryEntryID setid, IRepositoryEntryID... members) throws PMLException;
	
	/**
	 * Adds a batch of policies to a set and to the repository
	 * @param setid the set to add to
	 * @param members the repository objects to be added
	 * @return the returned repository ID array
	 * @throws PMLException 
	 */
	public IRepositoryEntryID[] addSetMembers(IRepositoryEntryID setid, T... members) throws PMLException;

	/**
	 * Adds members by the IDs of entries already in the repository, unlike the variant above,
	 * which takes items and returns their new IDs. Returns a success flag instead of IDs, since
	 * the caller already holds them.
	 */
	public boolean addSetMembers(IRepositoryEntryID setid, IRepositoryEntryID... members) throws PMLException;
	
}
