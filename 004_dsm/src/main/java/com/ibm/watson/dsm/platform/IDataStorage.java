package com.ibm.watson.dsm.platform;

import com.ibm.watson.dsm.DSMException;

/**
 * Mutable storage keyed by application; every write names the application whose pool it changes,
 * and each returns whether it succeeded.
 */
public interface IDataStorage<DESC extends ISharedDataDescriptor, DATA extends ISharedData<DESC>>  extends IReadOnlyDataStorage<DESC,DATA> {

	/**
	 * Add one or more objects to the data pool for the specified application 
	 * 
	 * @return true if the operation succeeded.
	 */
	public boolean append(IApplicationDescriptor app, DATA... values) throws DSMException;
	

	/**
	 * Delete the given objects from the data pool for the specified application
	 * 
	 * @return true if the operation succeeded.
	 */
	public boolean delete(IApplicationDescriptor app, DATA... queryMatch) throws DSMException;

	/**
	 * Clear the objects with the given data names from the data pool for the specified application
	 * 
	 * @return true if the operation succeeded.
	 */
	public boolean clear(IApplicationDescriptor app, String... dataNameFilter) throws DSMException;

	/**
	 * Clear all objects from the data pool for the specified application
	 * 
	 * @return true if the operation succeeded.
	 */
	public boolean clear(IApplicationDescriptor app) throws DSMException;

}
