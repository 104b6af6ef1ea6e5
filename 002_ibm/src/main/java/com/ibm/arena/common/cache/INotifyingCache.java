package com.ibm.arena.common.cache;

import java.util.Iterator;

/**
 * Cache functionality, plus event notification when entries are evicted.
 */
public interface INotifyingCache {
	int cacheSize();
	
	/**
	 * Returns the previous value stored under key, as Map.put does.
	 */
	Object put(Object key, Object value);

	Object get(Object key);

	Object remove(Object key);
	
	Iterator keys();
	
	Iterator elements();
	
	void clear();
	
	/**
	 * Listeners are told of entries dropped by garbage collection, not of explicit removes.
	 */
	void addEvictionListener(IEvictionListener l);
	void removeEvictionListener(IEvictionListener l);
}
