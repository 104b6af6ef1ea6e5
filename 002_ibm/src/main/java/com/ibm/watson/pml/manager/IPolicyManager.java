package com.ibm.watson.pml.manager;

import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.pep.IPEPRegistryAccess;
import com.ibm.watson.pml.policy.IPolicy;
import com.ibm.watson.pml.repository.IRepositoryEntryID;

/**
 * A simple interface for managing policies of the Policy Modeling Layer (PML)
 * 	and accessing the registered PEPs
 */
public interface IPolicyManager extends IPEPRegistryAccess
{
	/**
	 * Single-policy form of deployPolicies
	 * @throws PMLException 
	 */
	public IRepositoryEntryID deployPolicy(IPolicy policy, boolean activated) throws PMLException;
	
	/**
	 * @param policies The collection of policies to deploy (write to the Policy Repository)
	 * @return A corresponding array of items that can be used by this class to get permalinks to the deployed policies
	 * @throws PMLException 
	 */
	public IRepositoryEntryID[] deployPolicies(IPolicy[] policies, boolean activated) throws PMLException;
	
	/**
	 * @return the ids of all deployed policies
	 * @throws PMLException 
	 */
	public IRepositoryEntryID[] getAllPolicyIDs() throws PMLException;
	
	/**
	 * Count of deployed policies; declared without a checked exception, so implementations have to
	 * handle connect errors themselves.
	 */
	public int policyCount();
	
	
	/**
	 * @param ids
	 * @return the policies with the given ids
	 * @throws PMLException 
	 */
	public IPolicy[] getPolicies(IRepositoryEntryID[] ids) throws PMLException;
	
	/**
	 * @param id
	 * @return the policy with the given id
	 * @throws PMLException 
	 */
	public IPolicy getPolicy(IRepositoryEntryID id) throws PMLException;
	
	/**
	 * Single-policy form of removePolicies
	 * @throws PMLException 
	 */
	public boolean removePolicy(IRepositoryEntryID id) throws PMLException;
	
	/**
	 * Batch removes policies from the repository
	 * @param ids An array of their ids
	 * @return True if all policies were removed, false otherwise
	 * @throws PMLException 
	 */
	public boolean removePolicies(IRepositoryEntryID[] ids) throws PMLException;

	/**
	 * Removes all policies
	 * 
	 * @throws PMLException 
	 */
	public void clearPolicies() throws PMLException;
	
	/**
	 * Single-policy form of setActive
	 * @throws PMLException 
	 */
	public boolean setActive(IRepositoryEntryID id, boolean newActivation) throws PMLException;
	
	/**
	 * Sets the requested array of policies to be active or not. 
	 * Only an Active Policy will be applied
	 * @param ids
	 * @param newActivation
	 * @return
	 * @throws PMLException 
	 */
	public boolean setActive(IRepositoryEntryID[] ids, boolean newActivation) throws PMLException;
	
	/**
	 * Single-policy form of isActive
	 * @throws PMLException 
	 */
	public boolean isActive(IRepositoryEntryID id) throws PMLException;
	
	/**
	 * Simply returns the activation status on the specified collection.
	 * @param ids An array of requested elements used to ascertain activity 
	 * @return An array of corresponding entries to the requested elements of ids where
	 * 			a 'true' element means that the policy is active, otherwise false. 
	 * @throws PMLException 
	 */
	public boolean[] isActive(IRepositoryEntryID[] ids) throws PMLException;
	
	/**
	 * @return An array of all active and deployed policy IDs available
	 * @throws PMLException 
	 */
	public IRepositoryEntryID[] getActivePolicies() throws PMLException;
	
	/**
	 * @param policyName 
	 * @return An array of permalinks of all known policies with the given policy name used to filter items
	 * @throws PMLException 
	 */
	public IRepositoryEntryID[] getPoliciesByName(String policyName) throws PMLException;
	
	/**
	 * @param id A reference id obtained from this class during a prior deployPolicy call 
	 * @param policy The new policy used to overwrite the old one
	 * @return True if the content of the passed in permalink can be successfully replaced, false otherwise
	 * @throws PMLException 
	 */
	public boolean replacePolicy(IRepositoryEntryID id, IPolicy policy) throws PMLException;
	
	/**
	 * Asks the underlying repository to set itself up
	 * 
	 * @throws PMLException 
	 */
	public void connect() throws PMLException;
	
	/**
	 * Asks the underlying repository to de-initialize itself
	 *
	 *	@throws PMLException 
	 */
	public void disconnect() throws PMLException;
	
	/**
	 * @return whether the manager is connected
	 */
	public boolean isConnected();
}
