/*
 * Binds the generic data query to bean descriptors and shared beans.
 */
package com.ibm.watson.dsm.platform.beans;

import com.ibm.watson.dsm.platform.IDataQuery;

public interface IBeanQuery extends IDataQuery<ISharedBeanDescriptor,ISharedBean> {

}
