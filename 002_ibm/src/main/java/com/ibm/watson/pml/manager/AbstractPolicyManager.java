package com.ibm.watson.pml.manager;

import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.policy.IPolicy;
import com.ibm.watson.pml.repository.IRepositoryEntryID;

/**
 * A simple implementation that maps the single-item operations
 * onto their batch counterparts
 */
public abstract class AbstractPolicyManager implements IPolicyManager
{	
	/**
	 * Single-policy form of deployPolicies
	 */
	@Override
	public IRepositoryEntryID deployPolicy(IPolicy policy, boolean activated) throws PMLException
	{		
		// Relies on deployPolicies returning one id per policy in the same order; a null result is
		// passed on as null.
		IRepositoryEntryID[] ids = deployPolicies(new IPolicy[]{policy}, activated);
		return ids == null ? null: ids[0];
	}

	/**
	 * Single-policy form of removePolicies
	 */
	@Override
	public boolean removePolicy(IRepositoryEntryID id) throws PMLException
	{		
		return removePolicies(new IRepositoryEntryID[]{id});
	}
	
	/**
	 * Single-policy form of setActive
	 */
	@Override
	public boolean setActive(IRepositoryEntryID id, boolean newActivation) throws PMLException
	{
		return setActive(new IRepositoryEntryID[]{id}, newActivation);
	}
	
	/**
	 * Single-policy form of isActive
	 */
	@Override
	public boolean isActive(IRepositoryEntryID id) throws PMLException
	{
		// Assumes the batch isActive returns an array with at least one element; a null result
		// would throw here.
		boolean[] r = isActive(new IRepositoryEntryID[]{id});
		return r[0];
	}
}
