/*
 * Uses the superclass for policies and a separate IPEPRepository for PEP descriptors. connect and
 * disconnect handle the PEP repository first and then the policy repository. The PEP methods never
 * connect by themselves, so connect must come first.
 */
package com.ibm.watson.pml.manager;

import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.pep.IPEPDescriptor;
import com.ibm.watson.pml.repository.IPEPRepository;
import com.ibm.watson.pml.repository.IPolicyRepository;
import com.ibm.watson.pml.repository.IRepositoryEntryID;

/**
 * A policy manager backed by a policy repository and a PEP repository
 */
public class RepositoryPolicyManager extends AbstractRepositoryPolicyManager implements IPolicyManager
{
	IPEPRepository pepRegistry;
	
	public RepositoryPolicyManager(IPolicyRepository policyRep,IPEPRepository pepReg)
	{
		super(policyRep);
		this.pepRegistry = pepReg;
	}
	
	@Override
	public int pepCount()
	{
		return pepRegistry.itemCount();
	}

	@Override
	public IPEPDescriptor[] getPEP() throws PMLException
	{
		IRepositoryEntryID[] ids = pepRegistry.getAllIDs();
		
		// When there are no PEP ids, this returns null rather than an empty array.
		if(ids == null || ids.length == 0) return null;
		
		IPEPDescriptor[] peps = pepRegistry.get(ids);
		
		return peps;
	}

	@Override
	public void connect() throws PMLException
	{
		// This test is false only when pepRegistry is null; in that case the policy repository is
		// still connected.
		if(pepRegistry instanceof IPEPRepository)
		{
			pepRegistry.connect();	
		}
		
		super.connect();
	}

	@Override
	public void disconnect() throws PMLException
	{
		if(pepRegistry instanceof IPEPRepository)
		{
			pepRegistry.disconnect();	
		}
		
		super.disconnect();
	}

	public IPEPRepository getPEPRepository()
	{
		return this.pepRegistry;
	}
	
	public IPEPDescriptor getPEP(IRepositoryEntryID id) throws PMLException
	{
		return pepRegistry.get(id);
	}
}
