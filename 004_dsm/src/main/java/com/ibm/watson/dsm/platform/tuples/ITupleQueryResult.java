package com.ibm.watson.dsm.platform.tuples;

import com.ibm.watson.dsm.platform.IQueryResult;

/**
 * The result of a query over tuple sets
 * 
 */
public interface ITupleQueryResult extends IQueryResult<ITupleSetDescriptor, ITupleSet> {

}
