package com.ibm.watson.dsm.services.stash;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.beans.IBeanQuery;
import com.ibm.watson.dsm.platform.beans.IBeanStorage;
import com.ibm.watson.dsm.platform.beans.ISharedBean;
import com.ibm.watson.dsm.platform.beans.ISharedBeanDescriptor;
import com.ibm.watson.dsm.platform.beans.SharedBean;
import com.ibm.watson.dsm.platform.beans.SharedBeanPlatform;

import java.io.Serializable;

/**
 * A Shared Bean Stash provides access to a shared DB that contains named 
 * shared {@link ISharedBean} objects, offering named serializable objects across the DSM service. 
 */
public class SharedBeanStash extends AbstractSharedStash<ISharedBeanDescriptor, ISharedBean, IBeanStorage, IBeanQuery> {

	public SharedBeanStash() {
		// The class name serves as the platform name, so only stashes using the same name share
		// data.
		super( new SharedBeanPlatform(SharedBeanStash.class.getName()) );
	}

	/**
	 * Returns null both when nothing is found and when the stored bean is null.
	 */
	public Serializable getData(String dataName) {
		ISharedBean sb = getSharedData(dataName);
		if (sb == null) {
			return null;
		} else {
			return sb.getBean();
		}
	}
	
	public void putData(String dataName, Serializable data) throws DSMException {
		putSharedData( new SharedBean(sharedPlatform.getApplicationDescriptor(), dataName, data) );
	}
	
}
