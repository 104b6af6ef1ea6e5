/*
 * Shared data item with a bean descriptor that carries a serializable payload.
 */
package com.ibm.watson.dsm.platform.beans;

import com.ibm.watson.dsm.platform.ISharedData;

import java.io.Serializable;

public interface ISharedBean  extends ISharedData<ISharedBeanDescriptor> {
	Serializable getBean();
}
