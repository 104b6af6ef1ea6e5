/*
 * A serializable list of tuples that is also shared data with a schema descriptor. Removal,
 * duplicate removal and membership each take column names that select what is compared, while
 * equals takes columns to leave out.
 */
package com.ibm.watson.dsm.platform.tuples;

import com.ibm.watson.dsm.platform.ISharedData;

import java.io.Serializable;
import java.util.List;

/**
 * A set of tuples (rows)
 * 
 */
public interface ITupleSet extends List<ITuple>, Serializable, ISharedData<ITupleSetDescriptor> {

	public ITupleSetDescriptor getDescriptor();
	public ITupleSet removeTuples(ITupleSet tuples, String... columns);
	public ITupleSet removeDuplicates(String... columns);
	public boolean contains(ITuple tuple, String... columns);
	public boolean equals(ITupleSet tuples, String...excludedColumns);
}
