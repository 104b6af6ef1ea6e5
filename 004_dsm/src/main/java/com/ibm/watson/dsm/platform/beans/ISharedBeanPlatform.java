/*
 * Shared data platform for beans. It adds calls that share, unshare and read a serializable object
 * by name, so callers need not build descriptors or bean wrappers themselves.
 */
package com.ibm.watson.dsm.platform.beans;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.ISharedDataPlatform;

import java.io.Serializable;

public interface ISharedBeanPlatform extends ISharedDataPlatform<ISharedBeanDescriptor, ISharedBean, IBeanStorage, IBeanQuery, IBeanQueryResult, IBeanCondition, IBeanAction> {

	boolean shareBeanData(String name, Serializable obj) throws DSMException;
	
	boolean unshareBeanData(String name) throws DSMException;
	
	Serializable getSharedBean(String name) throws DSMException;
	
}
