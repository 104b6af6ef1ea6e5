package com.ibm.watson.dsm.platform.tuples;

import java.io.Serializable;
import java.util.List;

/**
 * A single tuple (row) made of entries
 * 
 */
public interface ITuple extends List<ITupleEntry>, Serializable {

	/**
	 * The format string follows MessageFormat, with {0}, {1} and so on standing for the entries in
	 * order.
	 */
	public String format(String format);
}
