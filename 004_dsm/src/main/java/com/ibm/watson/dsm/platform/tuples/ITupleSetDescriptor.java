package com.ibm.watson.dsm.platform.tuples;

import com.ibm.watson.dsm.platform.ISharedDataDescriptor;

import java.util.List;

/**
 * A descriptor (schema) of a set
 * @see IColumnDescriptor
 * 
 */
public interface ITupleSetDescriptor extends ISharedDataDescriptor {

	/**
	 * @return An immutable list of the tuple's columns
	 */
	public List<IColumnDescriptor> getColumns();
}
