/*
 * Generic data storage for beans, plus an append that takes a name and raw serializable values
 * instead of ready-made beans.
 */
package com.ibm.watson.dsm.platform.beans;

import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.IDataStorage;

import java.io.Serializable;

public interface IBeanStorage extends IDataStorage<ISharedBeanDescriptor,ISharedBean> {
	boolean append(IApplicationDescriptor appDesc, String name, Serializable ... data);
}
