/*
 * Implements the policy-manager operations by forwarding each one to the IPolicyRepository given
 * at construction, leaving the PEP-registry side to subclasses. Most methods first connect the
 * repository if isConnected reports false. getPolicies, isActive, setActive and removePolicies
 * call the repository directly, so they rely on an earlier connect. The single-id isActive and
 * setActive here replace AbstractPolicyManager's array wrapping with the repository's own
 * single-id calls, while deployPolicy still comes through deployPolicies below.
 */
package com.ibm.watson.pml.manager;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.policy.IPolicy;
import com.ibm.watson.pml.repository.IPolicyRepository;
import com.ibm.watson.pml.repository.IRepositoryEntryID;

/**
 * A policy manager backed by a policy repository
 */
public abstract class AbstractRepositoryPolicyManager extends AbstractPolicyManager implements IPolicyManager
{
	IPolicyRepository policyRepository;
	
	public AbstractRepositoryPolicyManager(IPolicyRepository policyRep)
	{
		policyRepository = policyRep;
	}
	
	@Override
	public IRepositoryEntryID[] deployPolicies(IPolicy[] policies, boolean activated) throws PMLException
	{
		// A null array returns null, which AbstractPolicyManager.deployPolicy also passes on as a
		// null id; an empty array still connects and puts nothing.
		if(policies == null) return null;
		
		if(!policyRepository.isConnected()) policyRepository.connect();
		
		// attrs[i] holds the attributes of policies[i], so the repository gets both arrays in the
		// same order.
		AttributeList[] attrs = new AttributeList[policies.length];
		
		for(int i=0; i<policies.length; i++)
		{
			attrs[i] = policies[i].getAttributes();
		}
		
		IRepositoryEntryID[] ids = policyRepository.put(policies, attrs);
		
		// Deactivation is a second call made after put, so the entries are first stored in the
		// repository's default state; when activated is true, no further call is made.
		if(!activated)
		{
			policyRepository.setActive(ids, activated);
		}
		
		return ids;
	}

	@Override
	public IPolicy[] getPolicies(IRepositoryEntryID[] ids) throws PMLException
	{
		return policyRepository.get(ids);
	}

	@Override
	public boolean isActive(IRepositoryEntryID id) throws PMLException
	{
		return policyRepository.isActive(id);
	}
	
	@Override
	public boolean[] isActive(IRepositoryEntryID[] ids) throws PMLException
	{
		return policyRepository.isActive(ids);
	}

	@Override
	public boolean setActive(IRepositoryEntryID id, boolean newActivation) throws PMLException
	{
		return policyRepository.setActive(id, newActivation);
	}

	@Override
	public boolean setActive(IRepositoryEntryID[] ids, boolean newActivation) throws PMLException
	{
		return policyRepository.setActive(ids, newActivation);
	}

	@Override
	public IRepositoryEntryID[] getAllPolicyIDs() throws PMLException
	{
		if(!policyRepository.isConnected()) policyRepository.connect();
		
		return policyRepository.getAllIDs();
	}
	
	@Override
	public int policyCount()
	{
		if(!policyRepository.isConnected()) 
		{
			try
			{
				policyRepository.connect();
			}
			catch (PMLException e)
			{
				// A failed connect is printed and reported as zero policies rather than thrown,
				// because policyCount declares no checked exception.
				e.printStackTrace();
				return 0;
			}
		}
		
		return policyRepository.itemCount();
	}

	@Override
	public boolean removePolicies(IRepositoryEntryID[] ids) throws PMLException
	{
		return policyRepository.remove(ids);
	}

	@Override
	public void clearPolicies() throws PMLException
	{
		if(!policyRepository.isConnected()) policyRepository.connect();
		
		policyRepository.clear();
	}

	@Override
	public IRepositoryEntryID[] getActivePolicies() throws PMLException
	{
		if(!policyRepository.isConnected()) policyRepository.connect();
		
		return policyRepository.getActive();
	}

	@Override
	public IRepositoryEntryID[] getPoliciesByName(String policyName) throws PMLException
	{
		if(!policyRepository.isConnected()) policyRepository.connect();
		
		return policyRepository.getByName(policyName);
	}

	@Override
	public IPolicy getPolicy(IRepositoryEntryID id) throws PMLException
	{
		if(!policyRepository.isConnected()) policyRepository.connect();
		
		return policyRepository.get(id);
	}

	@Override
	public boolean replacePolicy(IRepositoryEntryID id, IPolicy policy) throws PMLException
	{
		if(!policyRepository.isConnected()) policyRepository.connect();
		
		// The attributes saved with the replacement are read from the new policy, just as
		// deployPolicies does.
		return policyRepository.replace(id, policy, policy.getAttributes());
	}

	@Override
	public void connect() throws PMLException
	{
		policyRepository.connect();
	}

	@Override
	public void disconnect() throws PMLException
	{
		policyRepository.disconnect();
	}

	@Override
	public boolean isConnected()
	{
		return policyRepository.isConnected();
	}
}
