package com.ibm.watson.dsm.platform;

import java.util.List;

/**
 * Decides whether an action fires; getQuery supplies the query whose remote results are passed to
 * isSatisfied.
 */
public interface IDataCondition<DESC extends ISharedDataDescriptor, DATA extends ISharedData<DESC>, QUERY extends IDataQuery<DESC, DATA>, QUERYRESULT extends IQueryResult<DESC, DATA>> {
	
	/*
	 * Whether action should be invoked based on local application data and remote query results
	 */
	public boolean isSatisfied(List<DATA> localData, List<QUERYRESULT> remoteData);

	/*
	 * Whether condition required local and remote data sets together or individually. Note callers may evaluate at local and
	 * remote levels, so best to be conservative.
	 */
	public boolean isAggregate();

	public QUERY getQuery();
}
