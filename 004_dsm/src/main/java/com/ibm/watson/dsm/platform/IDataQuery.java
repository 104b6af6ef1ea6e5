package com.ibm.watson.dsm.platform;

import com.ibm.watson.dsm.DSMException;

import java.io.Serializable;
import java.util.List;

/**
 * Queries are Serializable so they can be sent to peers and evaluated there against the peer's
 * storage.
 */
public interface IDataQuery<DESC extends ISharedDataDescriptor, DATA extends ISharedData<DESC>> extends Serializable {

	/*
	 * Return true if the specified object will match the query. The condition may be stateful, so this method may cause state to change.
	 * The platform parameter may be provided to accommodate restricted query sets for certain platform specific data. The usage of the platform parameter is undefined 
	 * and platform specific.
	 */
	public boolean isQueryMatch(DATA candidateObject, ISharedDataPlatform platform, Object userData) throws DSMException;
	
	/*
	 * Query for values in the storage managed by the specified platform. It is the caller's responsibility to set in the platform it wishes to query from.
	 */
	public List<DATA> query(ISharedDataPlatform platform, Object userData) throws DSMException;
	
}
