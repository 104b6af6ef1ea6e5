/*
 * Binds the generic data action to bean types, bean storage and bean query results.
 */
package com.ibm.watson.dsm.platform.beans;

import com.ibm.watson.dsm.platform.IDataAction;

public interface IBeanAction extends IDataAction<ISharedBeanDescriptor,ISharedBean,IBeanStorage,IBeanQueryResult> {
	
}
