/*
 * Fixes the storage query base's type parameters to shared-bean descriptors and shared beans,
 * adding no behavior.
 */
package com.ibm.watson.dsm.platform.beans;

import com.ibm.watson.dsm.platform.AbstractStorageQuery;

public abstract class AbstractBeanQuery extends AbstractStorageQuery<ISharedBeanDescriptor, ISharedBean> {
	private static final long serialVersionUID = -581505957919820521L;
}
