/*
 * The one IPolicyDecisionPoint acts as the policy repository, through the superclass, and also as
 * the PEP source, connecting itself first when needed.
 */
package com.ibm.watson.pml.manager;

import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.pdp.IPolicyDecisionPoint;
import com.ibm.watson.pml.pep.IPEPDescriptor;

public class PDPPolicyManager extends AbstractRepositoryPolicyManager implements IPolicyManager
{
	IPolicyDecisionPoint pdp;
	
	public PDPPolicyManager(IPolicyDecisionPoint pdp)
	{
		super(pdp);
		this.pdp = pdp;
	}
	
	@Override
	public int pepCount()
	{
		if(!pdp.isConnected()) 
		{
			try
			{
				pdp.connect();
			}
			catch (PMLException e)
			{
				// pepCount throws no checked exception, so a failed connect is printed and counted
				// as zero PEPs.
				e.printStackTrace();
				return 0;
			}
		}
		
		return pdp.pepCount();
	}

	@Override
	public IPEPDescriptor[] getPEP() throws PMLException
	{
		if(!pdp.isConnected()) pdp.connect();
		return pdp.getPEP();
	}

	public IPolicyDecisionPoint getPDP()
	{
		return pdp;
	}														
}
