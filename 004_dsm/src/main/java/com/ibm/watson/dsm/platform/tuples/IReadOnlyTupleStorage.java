/*
 * Declares read-only access to the tuple sets kept for an application. It lists table names,
 * fetches a table's schema, runs an SQL query whose result is given a name, and reads a whole
 * table.
 */
package com.ibm.watson.dsm.platform.tuples;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.IReadOnlyDataStorage;

import java.util.List;

/**
 * Read access to stored tuple sets
 * 
 */
public interface IReadOnlyTupleStorage extends IReadOnlyDataStorage<ITupleSetDescriptor, ITupleSet> {

	public List<String> getTableNames(IApplicationDescriptor appDesc);
	public ITupleSetDescriptor getDescriptor(IApplicationDescriptor appDesc, String tableName);
	public ITupleSet query(IApplicationDescriptor appDesc, String resultName, String sql) throws DSMException;
	public ITupleSet queryAll(IApplicationDescriptor appDesc, String tableName) throws DSMException;
}
