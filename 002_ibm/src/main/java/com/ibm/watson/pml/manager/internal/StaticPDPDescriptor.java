package com.ibm.watson.pml.manager.internal;

import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.pep.IPEPDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * Extension of IPDPDescriptor holding a fixed address and a fixed list of PEP descriptors.
 */
public class StaticPDPDescriptor implements IPDPDescriptor {

	private static final long serialVersionUID = -4025863600699957474L;
	protected String addr;
	protected List<IPEPDescriptor> pep;
	
	/**
	 * Defines a PDP Descriptor that will return no PEP descriptors.  Do
	 * not use this when PEP descriptors will be required (for example,
	 * at reachability discovery time).
	 */
	public StaticPDPDescriptor(String address) {
	    // The cast picks the List constructor; with a null List, getPEP returns null.
	    this(address, (List)null);
	}
	
	/**
	 * stores <code>pep</code> for later access at discover time.  This class
	 * does not check listener status.
	 * 
	 * @param pep the PEP associated with the PDP whose address is 
	 * <code>address</code>
	 */
	public StaticPDPDescriptor(String address, List<IPEPDescriptor> pep) {
	    addr = address;
	    // The caller's list is kept, not copied, so the caller's later changes show through
	    // getPEP.
	    this.pep = pep;
	}
	
	/**
	 * stores <code>pep</code> for later access at discover time.  This class
	 * does not check listener status.
	 * 
	 * @param pep the PEP associated with the PDP whose address is 
	 * <code>address</code>
	 */
	public StaticPDPDescriptor(String address, IPEPDescriptor[] pep) {
	    addr = address;
	    // This constructor always gives a non-null list, which is empty when pep is null or empty.
	    this.pep = new ArrayList<IPEPDescriptor>(1);
	    if (pep != null && pep.length > 0) {
	        for (int i = 0; i < pep.length; i++)
	            this.pep.add(pep[i]);
	    }
	}
	
	public List<IPEPDescriptor> getPEP() throws PMLException {
	    return this.pep;
	}

	public String getAddress() {
		return addr;
	}
}
