package com.ibm.watson.pml.manager.internal;

import java.util.List;

/**
 * Factory interface class to return an <code>IClusteredPolicyManager</code> for a list of PDPs.
 * 
 *
 */
public interface IPolicyManagerFactory {

	/**
	 * Return a new IClusteredPolicyManager for the given PDPs.
	 * 
	 * @param pdp the list of PDPs for which a IClusteredPolicyManager is desired.
	 * 
	 * @return an IClusteredPolicyManager for the specified PDPs
	 */
	public IClusteredPolicyManager newPolicyManager(List<IPDPDescriptor> pdp);
}
