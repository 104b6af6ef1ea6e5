package com.ibm.watson.pml.manager.internal;

import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.policy.IPolicy;

/**
 * Interface describing the PolicyManager modified to manage multiple PDPs.
 * 
 * The methods and responsibilities related to policy CRUD are not directly
 * supported, but are logically related.  In particular, each of the methods
 * taking a policyID as parameter also needs a PDP parameter.  Might seem
 * redundant, until you consider that duplicate policyIDs will be stored
 * in a repository associated with each PDP.  Because of this redundancy,
 * you need to decorate policyID with a PDP qualifier.   
 * 
 * <P>
 * TODO: evaluate whether methods here should accommodate lists or arrays of policies 
 * 
 */
public interface IClusteredPolicyManager {
    
    /**
     * Returns one descriptor per managed PDP; these are the values to pass as the pdp argument to
     * the other methods.
     */
    public IPDPDescriptor[] getPDP() throws PMLException;
    
    /* deploys the supplied set of policies. A new activation state is
     *          specified for all the deployed policies.
     * @param policies the policies to be deployed.
     * @param activated the new activation for the deployed policies.
     * @return the deployed policy IDs.
     * @throws PMLException if any policy IDs could not be assigned.
     */
    public IDeployedPolicyID[] deployPolicies(IPDPDescriptor pdp, IPolicy[] policies, boolean activated) throws PMLException;

    /**
     * deploys the supplied policy. The activation state will be
     *          the specified one
     *
     * @param policy the policy to be deployed.
     * @param activated the new activation for the deployed policies.
     * @return the deployed policy.
     * @throws PMLException if the policy ID could not be assigned.
     */
    public IDeployedPolicyID deployPolicy(IPDPDescriptor pdp, IPolicy policy, boolean activated) throws PMLException;
    
    /**
     * returns the deployed policies referenced by the specified policy IDs.
     *
     * @param ids the policy IDs to be fetched.
     * @return the deployed policies.
     * @throws PMLException if there was a trouble fetching some (or all) of the named policies.
     */
    public IPolicy[] getPolicies(IDeployedPolicyID[] ids) throws PMLException;
    
    /**
	 * Return all deployed policy IDs that have ever been seen by this manager for the 
	 * given PDP.
	 * 
	 * @param pdp the PDP for which a list of deployed policy IDs is desired.
	 * 
	 * @return the list of IDs.
	 * 
	 * @throws PMLException if there is any problem with the repository.
	 */
	public IDeployedPolicyID[] getPolicies(IPDPDescriptor pdp) throws PMLException;
	
	/**
	 * Delete a deployed policy, if it exists.  In respose to this, the PDP may delete a policy
	 * or invalidate its policy processing cache.
	 * 
	 * @param id the policy to delete
	 * @return <pre>true</pre> if the policy was removed and false otherwise.
	 * @throws PMLException if the removal request could not be processed (e.g., repository connectivity problems)
	 */
	public boolean removePolicy(IDeployedPolicyID id) throws PMLException;
	
	/**
	 * Delete a set of policies, which may span PDPs.
	 * 
	 * @param ids list of deployed policy IDs to be removed.
	 * @returns <pre>true</pre> if the policy was removed and false otherwise.
	 * @throws PMLException if there is any problem removing the specified policies.
	 */
	public boolean removePolicies(IDeployedPolicyID[] ids) throws PMLException;

	/**
	 * Determine whether the selected policy is active on the PDP.
	 * 
	 * @param id the global id of the policy
	 * @return true if active and false if inactive
	 * @throws PMLException if there is any error in determining active state.
	 */
	public boolean isActive(IDeployedPolicyID id) throws PMLException;

	/**
	 * determines whether the selected policies are active in the PDP.
	 * 
	 * @param ids the policy IDs to be checked.
	 * @return an array of booleans with true label if active or false if inactive.
	 * @throws PMLException if there is any error in determining active state. 
	 */
	public boolean[] isActive(IDeployedPolicyID[] ids) throws PMLException;
	
	/**
	 * Define the new activation for the selected deployed policy.
	 *
	 * @param id        the global id of that deployed policy.
	 * @param newActivation the new activation state for the deployed policy.
	 * @return true if the new activation state could be set and false otherwise.
	 * @throws PMLException if there is any error in reading or setting active state.
	 */
	public boolean setActive(IDeployedPolicyID id, boolean newActivation) throws PMLException;
	
	/**
	 * defines the new activation for the selected deployed policies.
	 *
	 * @param ids           the policy IDs of the policies to be activated/deactivated.
	 * @param newActivation the new activation for the selected policies.
	 * @return true, if the new activation state could be set for all policies references.
	 * @throws PMLException if there is any problem in setting the activation state.
	 */
	public boolean setActive(IDeployedPolicyID[] ids, boolean newActivation) throws PMLException;
}
