package com.ibm.watson.dsm.platform;

import java.util.List;

/**
 * Callback run with the local data and the remote query results, plus the caller's opaque
 * userData.
 */
public interface IDataAction<DESC extends ISharedDataDescriptor, DATA extends ISharedData<DESC>, STORAGE extends IDataStorage<DESC, DATA>, QUERYRESULT extends IQueryResult<DESC, DATA>> {

	/*
	 * Perform an action based on local application data and remote query results
	 */
	public void action(List<DATA> localData, List<QUERYRESULT> remoteData, Object userData);

}
