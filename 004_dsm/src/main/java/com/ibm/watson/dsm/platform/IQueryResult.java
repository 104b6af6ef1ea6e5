package com.ibm.watson.dsm.platform;

import java.util.List;

/**
 * Results from one source application; getData looks up a single item by its data name.
 */
public interface IQueryResult<DESC extends ISharedDataDescriptor, DATA extends ISharedData<DESC>> {

	public IApplicationDescriptor getSource();
	public List<DATA> getResults();
	public DATA getData(String string);
	
	// The trigger is mainly significant for results of subscription queries
	public SharedDataNotificationTrigger getTrigger();

}
