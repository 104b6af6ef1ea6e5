/*
 * Keeps shared beans in memory, with one name-to-bean map per application descriptor inside an
 * outer HashMap. getApplicationMap creates an application's map the first time any data method
 * touches that descriptor. The data methods are synchronized on the instance. The connection flag
 * is one boolean shared by all descriptors, and none of the data methods checks it.
 */
package com.ibm.watson.dsm.platform.beans;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BeanStorage implements IBeanStorage {

	/**
	 * Keyed by descriptor, so descriptor equality decides which callers share a bean map.
	 */
	Map<IApplicationDescriptor, Map<String,ISharedBean>> beanStorage = new HashMap<>();
	boolean isConnected = false;
	
	
	@Override
	public void connect(IApplicationDescriptor desc) throws DSMException {
		isConnected = true;
	}

	@Override
	public void disconnect(IApplicationDescriptor desc) throws DSMException {
		isConnected = false;
	}

	@Override
	public boolean isConnected(IApplicationDescriptor desc) {
		return isConnected;
	}

	@Override
	public synchronized ISharedBean getByName(IApplicationDescriptor appDesc, String name) {
		Map<String,ISharedBean> beanMap = getApplicationMap(appDesc);
		return beanMap.get(name);
	}

	@Override
	public synchronized boolean append(IApplicationDescriptor appDesc, ISharedBean... data) {
		Map<String,ISharedBean> beanMap = getApplicationMap(appDesc);
		for(int i=0; i<data.length; i++) {
			// A later bean with the same name replaces an earlier one, in the map and within the
			// same call.
			beanMap.put(data[i].getName(), data[i]);
		}
		return true;
	}

	@Override
	public synchronized boolean append(IApplicationDescriptor appDesc, String name, Serializable... data) {
		Map<String,ISharedBean> beanMap = getApplicationMap(appDesc);
		for(int i=0; i<data.length; i++) {
			// Every value is stored under the same name, so only the last one stays: append(d,
			// "x", a, b) leaves b.
			beanMap.put(name, new SharedBean(appDesc,name,data[i]));
		}
		return true;
	}

	@Override
	public synchronized boolean delete(IApplicationDescriptor appDesc, ISharedBean... data) {
		Map<String,ISharedBean> beanMap = getApplicationMap(appDesc);
		for(int i=0; i<data.length; i++) {
			// Removal goes by name only, so a stored bean with that name is dropped even if it is
			// a different object from the one passed.
			beanMap.remove(data[i].getName());
		}
		return true;
	}
	
	/**
	 * Not synchronized itself; every caller in this class is synchronized, so the lock is already
	 * held when it runs.
	 */
	private Map<String,ISharedBean> getApplicationMap(IApplicationDescriptor appDesc) {
		Map<String,ISharedBean> map = beanStorage.get(appDesc);
		if(map == null) {
			map = new HashMap<String,ISharedBean>();
			beanStorage.put(appDesc, map);
		}
		return map;
	}

	@Override
	public synchronized List<String> getDataNames(IApplicationDescriptor appDesc) {
		Map<String,ISharedBean> beanMap = getApplicationMap(appDesc);
		// Copies the key set into a new list, so changes to the returned list do not reach
		// storage.
		List<String> names = new ArrayList<String>();
		names.addAll(beanMap.keySet());
		return names;
	}

	@Override
	public synchronized boolean clear(IApplicationDescriptor appDesc, String... name) throws DSMException {
		Map<String,ISharedBean> beanMap = getApplicationMap(appDesc);
		boolean r = true;
		for(int i=0; beanMap != null && i<name.length; i++) {
			// remove every name, even after one was missing
			r = (beanMap.remove(name[i]) != null) && r;
		}
		return r;
	}

	@Override
	public synchronized boolean clear(IApplicationDescriptor appDesc) throws DSMException {
		// For a descriptor with no map, one is created here and then removed below, so the call
		// still returns true.
		Map<String,ISharedBean> beanMap = getApplicationMap(appDesc);
		if(beanMap != null) {
			beanMap.clear();
		}
		// Drops the map of appDesc only.
		beanStorage.remove(appDesc);
		return true;
	}

}
