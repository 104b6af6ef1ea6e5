package com.ibm.watson.dsm.platform.tuples;

import java.io.Serializable;

/**
 * A single value within a tuple
 * 
 */
public interface ITupleEntry extends Serializable {

	/**
	 * The string form is what Tuple.format substitutes.
	 */
	public String getValueAsString();
	public void setValue(String value);
	public TupleEntryType getType();
	public Object getValue();
}
