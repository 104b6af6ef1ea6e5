/*
 * Holds the data one source application returned for a query, together with the trigger that
 * produced it. Items are looked up by data name, and the static getBeans gathers the item of one
 * name from each result in a list.
 */
package com.ibm.watson.dsm.platform;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QueryResult<DESC extends ISharedDataDescriptor, DATA extends ISharedData<DESC>> implements IQueryResult<DESC, DATA> {

	protected IApplicationDescriptor source;
	protected List<DATA> results;
	private SharedDataNotificationTrigger trigger;
	
	@Override
	public SharedDataNotificationTrigger getTrigger() {
		return trigger;
	}
	
	/**
	 * Results lacking the name are skipped, so the returned list can be shorter than the input and
	 * holds at most one item per result.
	 */
	public static List<? extends ISharedData> getBeans(List<? extends IQueryResult> results, String dataName) {
		List<ISharedData> retVals = new ArrayList<ISharedData>();
		Iterator<? extends IQueryResult> iter = results.iterator();
		while (iter.hasNext()) {
			IQueryResult queryResult = iter.next();
			ISharedData sb = queryResult.getData(dataName);
			if (sb != null) {
				retVals.add(sb);
			}
		}
		return retVals;
	}
	
	protected QueryResult(IApplicationDescriptor appDesc, SharedDataNotificationTrigger trigger, List<DATA> results) {
		this.source = appDesc;
		this.trigger = trigger;
		// A null list is rejected here, so getData and getResults never see null; an empty list is
		// allowed.
		if (results == null)   
			throw new IllegalArgumentException("results can not be null");
		this.results = results;
	}

	@Override
	public List<DATA> getResults() {
		return results;
	}

	@Override
	public IApplicationDescriptor getSource() {
		return source;
	}

	@Override
	public DATA getData(String dataName) {
		// Linear scan that returns the first item whose name equals dataName, or null when none
		// match.
		for (Iterator<DATA> iter = results.iterator(); iter.hasNext();) {
			DATA data = iter.next();
			if (data.getName().equals(dataName))
				return data;
		}
		return null;
	}
	
	@Override
	public String toString() {
		return "Source: " + source + ", results=" + results;
	}
}
