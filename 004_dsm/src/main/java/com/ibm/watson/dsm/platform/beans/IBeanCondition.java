/*
 * Binds the generic data condition to bean types, bean queries and bean results.
 */
package com.ibm.watson.dsm.platform.beans;

import com.ibm.watson.dsm.platform.IDataCondition;

public interface IBeanCondition extends IDataCondition<ISharedBeanDescriptor,ISharedBean,IBeanQuery,IBeanQueryResult> {

}
