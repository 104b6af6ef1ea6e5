/*
 * Query result over shared beans, carrying the application descriptor and notification trigger,
 * with a lookup that returns a named entry's payload.
 */
package com.ibm.watson.dsm.platform.beans;

import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.QueryResult;
import com.ibm.watson.dsm.platform.SharedDataNotificationTrigger;

import java.io.Serializable;
import java.util.List;

public class BeanQueryResult extends QueryResult<ISharedBeanDescriptor,ISharedBean> implements IBeanQueryResult {

	public BeanQueryResult(IApplicationDescriptor appDesc, SharedDataNotificationTrigger trigger, List<ISharedBean> results) {
		super(appDesc,trigger,results);
	}

	@Override
	public Serializable getBean(String name) {
		// Gives null when no entry has that name, and also when the entry's payload is null.
		ISharedBean sb = getData(name);
		if(sb == null) {
			return null;
		}
		return sb.getBean();
	}
}
