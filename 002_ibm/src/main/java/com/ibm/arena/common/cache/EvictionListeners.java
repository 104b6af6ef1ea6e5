/*
 * Keeps an ordered list of eviction listeners and hands each evicted key and value to every
 * registered listener, in the order they were added.
 */
package com.ibm.arena.common.cache;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Convenience class for event notification.
 */
class EvictionListeners {
     ArrayList evictionListeners;

     public EvictionListeners() {
          evictionListeners = new ArrayList();
     }

     public void add(IEvictionListener l) {
          evictionListeners.add(l);
     }

     protected void callListeners(Object key, Object obj) {
          for (Iterator iter = evictionListeners.iterator(); iter.hasNext();) {
               IEvictionListener l = (IEvictionListener) iter.next();

               l.evicting(key, obj);
          }
     }

     /**
      * ArrayList.remove drops only the first equal entry, so a listener added twice keeps one
      * registration.
      */
     public void remove(IEvictionListener l) {
          evictionListeners.remove(l);
     }
}
