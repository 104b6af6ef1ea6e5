/*
 * Adds eviction notices to the soft-reference map. When SoftHashMap drains a collected entry from
 * its queue, the processQueuedValue hook passes that entry's key and value to the registered
 * listeners.
 */
package com.ibm.arena.common.cache;

import java.util.Iterator;

/**
 * Basic implementation of INotifyingCache interface, using soft references.
 */
public class SoftNotifyingCache extends SoftHashMap implements INotifyingCache
{
    EvictionListeners evictionListeners;

	public SoftNotifyingCache()
	{
		this(100);
	}
	
	public SoftNotifyingCache(int hardSize)
	{
		// SoftHashMap(int) turns on synchronization, so this constructor always builds a
		// Hashtable-backed map.
		super(hardSize);
		this.evictionListeners = new EvictionListeners();
	}

	public SoftNotifyingCache(boolean synkronized, int hardSize)
	{
		super(synkronized, hardSize);
		this.evictionListeners = new EvictionListeners();
	}

	public int cacheSize ()
	{
		return super.cacheSize();
	}
	
	/**
	 * SoftHashMap.processQueue calls this once for each queued entry, after removing the map entry
	 * if it still pointed to this reference.
	 */
	protected void processQueuedValue(SoftValue sv)
	{
		this.evictionListeners.callListeners(sv.key, sv.get());
	}

	/**
	 * Iterates over the copy that keySet builds, so later changes to the cache do not affect it.
	 */
	public Iterator keys()
	{
		return keySet().iterator();
	}

	public Iterator elements()
	{
		return entrySet().iterator();
	}
	
	public void removeEvictionListener(IEvictionListener l) {
		this.evictionListeners.remove(l);
	}

	public void addEvictionListener(IEvictionListener l) {
		this.evictionListeners.add(l);
	}
}
