/*
 * Narrows the generic shared data platform to tuple sets. It adds calls that append or remove a
 * whole tuple set, each returning a flag and able to fail with DSMException.
 */
package com.ibm.watson.dsm.platform.tuples;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.ISharedDataPlatform;

/**
 * A shared data platform holding tuple sets
 * 
 */
public interface ISharedTuplePlatform extends ISharedDataPlatform<ITupleSetDescriptor, ITupleSet, ITupleStorage,
														ITupleQuery, ITupleQueryResult, ITupleCondition, ITupleAction> {

	public boolean 									appendTuples(ITupleSet tupleSet) throws DSMException;
	public boolean 									removeTuples(ITupleSet tupleSet) throws DSMException;
	@Override
	public boolean 									isMonitoringEnabled();
}
