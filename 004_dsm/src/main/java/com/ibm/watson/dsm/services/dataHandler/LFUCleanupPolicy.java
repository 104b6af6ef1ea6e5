package com.ibm.watson.dsm.services.dataHandler;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.beans.ISharedBeanPlatform;
import com.ibm.watson.dsm.platform.tuples.IRWLockedTupleStorage;
import com.ibm.watson.dsm.platform.tuples.ITuple;
import com.ibm.watson.dsm.platform.tuples.ITupleSet;
import com.ibm.watson.dsm.platform.tuples.TupleSet;

import java.util.Collections;
import java.util.Comparator;

/**
 * Cleanup policy that drops the least frequently used secondary copies first and never touches
 * primary copies.
 */
public class LFUCleanupPolicy extends AbstractRepositoryCleanupPolicy {

	private ISharedBeanPlatform beanPlatform;
	private String              accessInfoTableName;
	private IRWLockedTupleStorage accessInfoStorage;
	private IApplicationDescriptor appDesc;

	public LFUCleanupPolicy(ISharedBeanPlatform beanPlatform, String accessinfo_table_name, IRWLockedTupleStorage accessInfoStorage) {
		this.beanPlatform = beanPlatform;
		this.accessInfoTableName = accessinfo_table_name;
		this.accessInfoStorage = accessInfoStorage;
		this.appDesc = this.beanPlatform.getApplicationDescriptor();
	}

	/**
	 * Orders access-info rows by the integer in column 1, ascending, so the least frequently used
	 * rows sort first; a non-numeric value there throws NumberFormatException.
	 */
	private class TupleComparator implements Comparator<Object> {
		@Override
		public int compare(Object o1, Object o2) {
			ITuple t1 = (ITuple)o1;
			ITuple t2 = (ITuple)o2;
			int f1 = Integer.parseInt(t1.get(1).getValueAsString());
			int f2 = Integer.parseInt(t2.get(1).getValueAsString());
			if(f1 > f2) return 1;
			if(f1 < f2) return -1;
			return 0;
		}
	}
	
	/**
	 * Removes up to removeCount secondary rows, lowest frequency first, and returns how many rows were
	 * handed to delete; if there are fewer secondary rows than removeCount, all of them are removed.
	 */
	private synchronized int cleanupLFU(int removeCount) throws DSMException {
		// cleanup LFU (Least-Frequently Used): remove a certain number of tuples with least frequency

		// primary copies cannot be removed
		// only secondary copies can be removed

		// note this method is synchronized internally to prevent multiple cleanup processes within a node
		// but it can still be run simultaneously on different nodes, which gives a negligibly small chance
		// for the same object to be removed from the whole system (in case we have more than 1 secondary copy)

		// get all the secondary copies
		accessInfoStorage.readLock();
		ITupleSet secondaryItems;
		try {
			secondaryItems = accessInfoStorage.query(appDesc, accessInfoTableName, "SELECT * FROM "+accessInfoTableName+" WHERE isPrimary = 0");
		} finally {
			accessInfoStorage.readUnlock();
		}

		// Sorting after the read lock is released means a concurrent update between the query and
		// the delete is not seen here.
		Collections.sort(secondaryItems, new TupleComparator());

		ITupleSet tuplesToRemove = new TupleSet(secondaryItems.getDescriptor());
		// With removeCount 0 the loop does nothing and an empty set is deleted, so the method
		// returns 0.
		for(int i = 0; i < removeCount && i < secondaryItems.size(); i ++) {
			tuplesToRemove.add((ITuple)secondaryItems.get(i));

			// need to unshare the data as well
			String dsmName = secondaryItems.get(i).get(0).getValueAsString();
			// Both the data bean and the directory bean are unshared for each removed name, so
			// neither stays shared after the access row is gone.
			this.beanPlatform.unshareBeanData(DataSharingBeanName.getDataBeanName(dsmName));
			this.beanPlatform.unshareBeanData(DataSharingBeanName.getDirDataName(dsmName));
		}

		System.out.println("The following items will be removed...");
		System.out.println(tuplesToRemove);
		System.out.println("");
		
		accessInfoStorage.delete(appDesc, tuplesToRemove);

		return tuplesToRemove.size();
	}

	@Override
	public int execute(int maxCount, int currentCount) throws DSMException {

		// For example, maxCount 100 and currentCount 103 gives removeCount 3.
		int removeCount = (currentCount - maxCount);
		// allowing delta = 0 here
		if(removeCount < 0) 
			throw new DSMException("Error: Cleanup should not be executed.");

		// execute cleanup
		return cleanupLFU(removeCount);
	}

}
