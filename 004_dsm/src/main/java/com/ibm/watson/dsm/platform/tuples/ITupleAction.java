package com.ibm.watson.dsm.platform.tuples;

import com.ibm.watson.dsm.platform.IDataAction;

/**
 * The action of an ITuplePlatformNotification
 * 
 */
public interface ITupleAction extends
	IDataAction<ITupleSetDescriptor, ITupleSet, ITupleStorage, ITupleQueryResult> {

}
