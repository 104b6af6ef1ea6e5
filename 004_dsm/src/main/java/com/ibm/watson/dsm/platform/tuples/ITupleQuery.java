package com.ibm.watson.dsm.platform.tuples;

import com.ibm.watson.dsm.platform.IDataQuery;

/**
 * Typed query with an SQL query and a list of versions/data names
 * 
 */
public interface ITupleQuery extends IDataQuery<ITupleSetDescriptor, ITupleSet> {

	
}
