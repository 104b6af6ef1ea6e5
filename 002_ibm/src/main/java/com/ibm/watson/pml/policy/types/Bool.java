package com.ibm.watson.pml.policy.types;

/**
 * A boolean that can be modified.
 */
public class Bool extends BooleanConstant {

	/**
	 * Unlike BooleanConstant, the value can change after construction through the setters below.
	 */
	public Bool(boolean v) {
		super(v);
	}

	public void setTrue() {
		value=true;
	}

	public void setFalse() {
		value=false;
	}

	public void setValue(boolean v) {
		value=v;
	}

}
