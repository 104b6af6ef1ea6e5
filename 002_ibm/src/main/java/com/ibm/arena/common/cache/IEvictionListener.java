package com.ibm.arena.common.cache;

/**
 * Functional interface for receiving events when an object is evicted from the cache.
 */
public interface IEvictionListener {
     /**
      * Called while the cache processes its reference queue; obj may already be null because the
      * referent was collected.
      */
     void evicting(Object key, Object obj);
}
