/*
 * Adds write operations to read-only tuple storage. It can delete a table's rows that match a
 * tuple set, create a table from SQL and insert through an SQL statement, and each can fail with
 * DSMException.
 */
package com.ibm.watson.dsm.platform.tuples;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.IDataStorage;

/**
 * Read and write access to stored tuple sets
 * 
 */
public interface ITupleStorage extends IDataStorage<ITupleSetDescriptor, ITupleSet>, IReadOnlyTupleStorage {

	public void delete(String tableName, ITupleSet where, String... mappings) throws DSMException;
	public void createStorage(IApplicationDescriptor appDesc, String tableName, String sql) throws DSMException;
	public void insert(IApplicationDescriptor appDesc, String tableName, String sql) throws DSMException;
}
