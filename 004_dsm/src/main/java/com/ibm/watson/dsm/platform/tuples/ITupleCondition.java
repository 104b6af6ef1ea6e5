package com.ibm.watson.dsm.platform.tuples;

import com.ibm.watson.dsm.platform.IDataCondition;

/**
 * The condition of an ITuplePlatformNotification
 * 
 */
public interface ITupleCondition extends
	IDataCondition<ITupleSetDescriptor, ITupleSet, ITupleQuery, ITupleQueryResult> {

}
