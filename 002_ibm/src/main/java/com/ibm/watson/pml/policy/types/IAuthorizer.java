package com.ibm.watson.pml.policy.types;

/**
 * Interface to tell a policy PEP whether the action is authorized or not.
 */
public interface IAuthorizer {

	/**
	 * The enforcement point receives the decision through one of these two calls.
	 */
	public void allow();
	
	public void disallow();
	
}
