package com.ibm.watson.pml.manager.internal;

import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.pdp.IPolicyDecisionPoint;
import com.ibm.watson.pml.pep.IPEPDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * Extension of IPDPDescriptor for use with local PDP and policy processing.  The PEP
 * descriptors are taken directly from the wrapped PDP.
 */
public class LocalPDPDescriptor implements IPDPDescriptor {

	private static final long serialVersionUID = -4025863600699957474L;
	protected String addr;
	protected IPolicyDecisionPoint pdp;
	
	public LocalPDPDescriptor(String address, IPolicyDecisionPoint pdp) {
		addr = address;
		this.pdp = pdp;
	}
	
	@Override
	public List<IPEPDescriptor> getPEP() throws PMLException {
		// Unlike the clustered descriptor, an empty array gives an empty list here; only null
		// gives null.
		IPEPDescriptor[] desc = pdp.getPEP();
		if (desc == null)
			return null;
		List<IPEPDescriptor> list = new ArrayList<IPEPDescriptor>(desc.length);
		for (int i = 0; i < desc.length; i++)
			list.add(desc[i]);
		return list;
	}

	@Override
	public String getAddress() {
		return addr;
	}
}
