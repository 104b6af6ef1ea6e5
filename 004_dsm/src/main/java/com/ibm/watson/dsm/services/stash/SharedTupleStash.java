/*
 * Stores and fetches tuple sets by name through a SharedTuplePlatform named after this class;
 * getData asks reachable peers for the named set and yields null when none holds it.
 */
package com.ibm.watson.dsm.services.stash;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.tuples.ITupleQuery;
import com.ibm.watson.dsm.platform.tuples.ITupleSet;
import com.ibm.watson.dsm.platform.tuples.ITupleSetDescriptor;
import com.ibm.watson.dsm.platform.tuples.ITupleStorage;
import com.ibm.watson.dsm.platform.tuples.SharedTuplePlatform;

public class SharedTupleStash extends AbstractSharedStash<ITupleSetDescriptor, ITupleSet, ITupleStorage, ITupleQuery> {

	public SharedTupleStash() {
		super( new SharedTuplePlatform(SharedTupleStash.class.getName()) );
	}

	public ITupleSet getData(String dataName) {
		ITupleSet sb = getSharedData(dataName);
		return sb;
	}
	
	public void putData(ITupleSet data) throws DSMException {
		// Wraps the one set in an array to fit the varargs putSharedData.
		putSharedData(  new ITupleSet[] { data } );
	}
	
}
