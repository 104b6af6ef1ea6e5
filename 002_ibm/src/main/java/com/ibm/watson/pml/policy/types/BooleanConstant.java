/*
 * Holds one boolean read through booleanValue; the shared TRUE and FALSE instances let callers
 * reuse fixed values.
 */
package com.ibm.watson.pml.policy.types;

public class BooleanConstant {

	public static final BooleanConstant TRUE=new BooleanConstant(true);
	public static final BooleanConstant FALSE=new BooleanConstant(false);
	protected boolean value;

	public BooleanConstant(boolean v) {
		value=v;
	}

	public boolean booleanValue() {
		return value;
	}

}
