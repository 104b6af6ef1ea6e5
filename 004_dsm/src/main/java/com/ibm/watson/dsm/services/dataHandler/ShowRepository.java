/*
 * Builds a text listing of the access-info table. It queries primary rows (isPrimary = 1) and
 * secondary rows (isPrimary = 0) separately, sorts each set by the integer in column 1, and
 * appends column 0 of every row under a "Primary" or "Secondary" heading. It only reads the table.
 */
package com.ibm.watson.dsm.services.dataHandler;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.beans.ISharedBeanPlatform;
import com.ibm.watson.dsm.platform.tuples.IRWLockedTupleStorage;
import com.ibm.watson.dsm.platform.tuples.ITuple;
import com.ibm.watson.dsm.platform.tuples.ITupleSet;

import java.util.Collections;
import java.util.Comparator;

class ShowRepository {

	private ISharedBeanPlatform beanPlatform;
	private String              accessInfoTableName;
	private IRWLockedTupleStorage accessInfoStorage;
	private IApplicationDescriptor appDesc;
	
	public ShowRepository(ISharedBeanPlatform beanPlatform, String accessinfo_table_name, IRWLockedTupleStorage accessInfoStorage) {
		this.beanPlatform = beanPlatform;
		this.accessInfoTableName = accessinfo_table_name;
		this.accessInfoStorage = accessInfoStorage;
		this.appDesc = this.beanPlatform.getApplicationDescriptor();
	}

	/**
	 * Orders rows by the ascending integer value of column 1, parsed from its string form. For
	 * example, values 5, 2, 9 sort to 2, 5, 9. A non-numeric value throws NumberFormatException
	 * out of the sort.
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
	
	// return a string listing the DSM names of the primary and secondary copies, each ordered by ascending frequency
	public String getRepositoryListing() throws DSMException {
		ITupleSet primaryItems = this.accessInfoStorage.query(this.appDesc, this.accessInfoTableName, "SELECT * FROM "+this.accessInfoTableName+" WHERE isPrimary = 1");
		ITupleSet secondaryItems = this.accessInfoStorage.query(this.appDesc, this.accessInfoTableName, "SELECT * FROM "+this.accessInfoTableName+" WHERE isPrimary = 0");

		// Collections.sort is stable, so rows with equal column-1 values keep the order the query
		// returned them in.
		Collections.sort(primaryItems, new TupleComparator());
		Collections.sort(secondaryItems, new TupleComparator());

		StringBuilder sb = new StringBuilder();
		printTuples("Primary", primaryItems, sb);
		printTuples("Secondary", secondaryItems, sb);
		return sb.toString();
	}
    
	/**
	 * Appends a newline, the heading, a newline, then one column-0 value per line. An empty set
	 * yields only "\nPrimary\n" or "\nSecondary\n".
	 */
	private void printTuples(String str, ITupleSet psItems, StringBuilder sb) {
		sb.append("\n");
		sb.append(str);
		sb.append("\n");
		for(ITuple t: psItems) {
			String dsmName = t.get(0).getValueAsString();
			sb.append(dsmName);
			sb.append("\n");
		}
	}
	
}
