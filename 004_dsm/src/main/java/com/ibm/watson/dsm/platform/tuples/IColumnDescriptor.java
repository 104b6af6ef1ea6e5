package com.ibm.watson.dsm.platform.tuples;

import java.io.Serializable;

/**
 * Describes a column of a tuple set
 * 
 */
public interface IColumnDescriptor extends Serializable {

	/**
	 * @return The unique column name
	 */
	public String getName();

	/**
	 * @return The data type of the values in the column
	 */
	public TupleEntryType getType();

	/**
	 * @return A positive value if the column is used to store elements of an array
	 * @return -1 if the column stores a single value
	 * @return -2 if the column can store arrays of any size
	 */
	public int getArrayLength();

}
