package com.ibm.watson.pml.repository;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.policy.IPolicy;
import com.ibm.watson.pml.policy.IPolicyIDSet;
import com.ibm.watson.pml.policy.IPolicySet;

import java.util.Iterator;

/**
 * Policy items plus named policy sets. Each policy also has an active flag and may have a deployed
 * flag; repositories without deployment support report every policy as deployed.
 */
public interface IPolicyRepository extends IPMLRepository<IPolicy>, INamedSetRepository<IPolicy, IPolicySet, IPolicyIDSet> {

	/**
	 * Retrieves private repository identifiers of the added policy or policies
	 * @param policyName Name of policy
	 * @return Repository entry identifiers of the policies. If there is no policy by the specified name, null is returned.
	 * @throws PMLException 
	 */
	public IRepositoryEntryID[] getByName(String policyName) throws PMLException;

	/**
	 * Returns true if the policy is active
	 * @param policyID The policy to check for
	 * @return true if the policy is active
	 * @throws PMLException 
	 */
	public boolean isActive(IRepositoryEntryID policyID) throws PMLException;

	/**
	 * Returns an array indicating whether each policyID was active or not.
	 * @param policyIDs The array of IDs of policies to query activation state for
	 * @return the array of booleans, indexed by the policies passed in. Each entry is true if the policy is active.
	 * @throws PMLException 
	 */
	public boolean[] isActive(IRepositoryEntryID[] policyIDs) throws PMLException;

	/**
	 * Activates or deactivates an item in the repository.  
	 * @param id The policy to activate or deactivate
	 * @param newActivation if true, activates the policy.
	 * @return False if the policy was already the specified activation before the call (i.e. if the policy was already activated when newActivation is true)
	 * @throws PMLException 
	 */
	public boolean setActive(IRepositoryEntryID id, boolean newActivation) throws PMLException;

	/**
	 * Activates or deactivates items in the repository.  
	 * @param ids is array of policies to activate or deactivate. A value of null indicates all policies in the repository.
	 * @param newActivation If true, activates the policy, otherwise deactivates the policy.
	 * @return true if all policies after the call have activation set to newActivation. In other words, return false if at least one policy that was not already set to the specified activation before this call.
	 * @throws PMLException 
	 */
	public boolean setActive(IRepositoryEntryID[] ids, boolean newActivation) throws PMLException;

	/**
	 * Returns a list of all active policies in the repository.
	 * @return A list of all active policies in the repository. May be null, if no policies in the repository are active.
	 * @throws PMLException 
	 */
	public IRepositoryEntryID[] getActive() throws PMLException;

	/**
	 * Gets the modification time of the repository. For caching schemes, this will indicate whether
	 * changes have been made to the repository since last check.
	 * @return last modifity time in ms, using the same epoch as System.currentTimeMillis
	 * @throws PMLException 
	 */
	public long getModificationTime() throws PMLException;



	@Override
	public int itemCount();

	/**
	 * The ID may name either a policy or a set.
	 */
	@Override
	public boolean remove(IRepositoryEntryID policyOrSetID) throws PMLException;

	/**
	 * The IDs may mix policies and sets.
	 */
	@Override
	public boolean remove(IRepositoryEntryID[] policyOrSetIDarray) throws PMLException;

	/**
	 * Gets (un)deployed policies
	 * @param deployed true to retrieve deployed policies, false to retrieve undeployed ones
	 * @param policyAttrs The attributes that all retrieved policies must have.
	 * @return An array (possibly zero-size) of retrieved policiy IDs, which
	 * can be passed to getPolicy(). Possibly null if the repository does not support deployment state.
	 * @throws PMLException 
	 */
	public IRepositoryEntryID[] getDeployed(boolean deployed, AttributeList policyAttrs) throws PMLException;
	
	
	/**
	 * Returns true if the policy is deployed
	 * @param policyID The policy to check for
	 * @return true if the policy is deployed or if the repository doesn't support deployment flags.
	 * @throws PMLException 
	 */
	public boolean isDeployed(IRepositoryEntryID policyID) throws PMLException;

	/**
	 * Sets the deployed flag
	 * @param deploy set to true to deploy, false to undeploy
	 * @param policyIDs the policies IDs whose deployed flag is to be set
	 * @return true if all policies where deployment vs. undeployment was requested were set to the desired state after the execution of the call.
	 * @throws PMLException 
	 */
	public boolean setDeployed(boolean deploy, IRepositoryEntryID... policyIDs) throws PMLException;
	
	/**
	 * Iterates over active policies
	 * @return an iterator over the active policies
	 * @throws PMLException 
	 */
	public Iterator<IPolicy> activeIteration() throws PMLException;

	
}
