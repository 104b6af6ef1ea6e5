package com.ibm.watson.pml.pdp;

/**
 * Produce a true (ALLOW) result iff
 * NO condition evaluates to false AND
 * at least one condition evaluates to true
 */
public class StrictAuthorizer extends LogicalAuthorizer
	implements IAuthorizingCombiner
{
	private static final long serialVersionUID = -1875876661753142117L;
	
	/**
	 * The first flag passed to the parent requires that no condition be false, and dflt is the
	 * default result.
	 */
	public StrictAuthorizer(boolean dflt) { super(true, dflt); }
}
