/*
 * Bean query result that can also return a named bean's payload.
 */
package com.ibm.watson.dsm.platform.beans;

import com.ibm.watson.dsm.platform.IQueryResult;

import java.io.Serializable;

public interface IBeanQueryResult extends IQueryResult<ISharedBeanDescriptor,ISharedBean> {
	Serializable getBean(String name);
}
