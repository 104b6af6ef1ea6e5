package com.ibm.arena.common.cache;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Basic implementation of Map interface, using soft references.
 */
public class SoftHashMap implements Map{
    /** The internal HashMap that will hold the SoftReference. */
    private final Map<Object,SoftValue> hash;
     /** The FIFO list of hard references, order of last access. */
     final private ReferenceList hardCache;

     /** Queue receiving the SoftValues whose referents were garbage collected. */
    private final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();

     public SoftHashMap() {
    	 this(false);
     }

     /**
      * Defaults to 100 hard references.
      */
     public SoftHashMap(boolean synkronized) {
    	 this(synkronized, 100);
     }

     /**
      * This constructor always picks the synchronized Hashtable.
      */
     public SoftHashMap(int hardSize) {
    	 this(true, hardSize);
     }

     /**
      * hardSize sets how many recent values stay strongly reachable and so cannot be collected.
      */
     public SoftHashMap(boolean synkronized, int hardSize) {
          this.hardCache = new ReferenceList(hardSize);

          if (synkronized) {
               // Hashtable rejects null keys and values in the map; HashMap accepts a null key.
               this.hash = new Hashtable<Object,SoftValue>();
          }
          else {
               this.hash = new HashMap<Object,SoftValue>();
          }
     }

     /**
      * Reports the hard reference capacity, not the number of entries.
      */
     public int cacheSize()
     {
          return this.hardCache.getMaxSize();
     }

     /**
      * get : gets the value associated with the key passed in (duh) and
      * refreshes its reference in the FIFO queue.
      */

     public Object get(Object key) {
          Object result = null;

          // We get the SoftReference represented by that key
          SoftValue ref = this.hash.get(key);
          if (ref != null) {
               // Locks on the reference so a concurrent get on the same entry sees a consistent
               // collected or live result.
               synchronized (ref) {
                    // From the SoftReference we get the value, which can be
                    // null if it was not in the map, or it was removed in
                    // the processQueue() method defined below
                    result = ref.get();
                    if (result == null) {
                         // If the value has been garbage collected, remove the
                         // entry from the HashMap.
                         this.hash.remove(key);
                    } else {
                         // We now add this object to the beginning of the hard
                         // reference queue. One reference can occur more than
                         // once, because lookups of the FIFO queue are slow, so
                         // we don't want to search through it each time to remove
                         // duplicates.
                         addHardReference(result);
                    }
               }
          }
          return result;
     }

     private void addHardReference(Object o)
     {
          // The ring is shared by all callers, so its index update must be serialized even when
          // the map is not synchronized.
          synchronized (this.hardCache) {
               this.hardCache.addMRU(o);
          }
     }

     /** We define our own subclass of SoftReference which contains not only the
      * value but also the key to make it easier to find the entry in the HashMap
      * after it's been garbage collected.
      */
     protected static class SoftValue extends SoftReference<Object> {
          /** The key - this is not in the SoftReference<Object>, but is needed to select from
           * the HashMap after it is gc'd.
           */
          protected final Object key;

          /**
           * Registering with the queue lets processQueue find the key once the value is collected.
           */
          private SoftValue(Object value, Object key, ReferenceQueue<Object> q) {
               super(value, q);
               this.key = key;
          }
     }

     /**
      * processQueue() is not run on a separate thread, but just before access
      * to the HashMap. It checks our ReferenceQueue if it contains a
      * SoftReference which has been gc'ed. If so, it removes it from the
      * HashMap.
      */
     private void processQueue() {
          SoftValue sv;
          // The key carried in SoftValue is what allows removal after the value itself is gone.
          while ((sv = (SoftValue)this.queue.poll()) != null) {
        	  if (this.hash.get(sv.key) == sv) {
        	       this.hash.remove(sv.key);
        	  }
        	  // Hook run after the entry is gone from the map; the referent is normally already
        	  // cleared here.
        	  processQueuedValue(sv);
          }
     }
     
     /**
      * Does nothing here; subclasses override it to react to collected entries.
      */
     protected void processQueuedValue(SoftValue sv)
     {
     }

     /** Puts a key/value pair into the cache. */

     public Object put(Object key, Object value) {
          // We check the queue first.
          processQueue();

          // We add the key/value pair to the HashMap, creating a SoftReference
          addHardReference(value);
          // Returns the previous value, or null if it was absent or already collected.
          SoftValue previous = this.hash.put(key, new SoftValue(value, key, this.queue));
          return previous == null ? null : previous.get();
     }

     /** Removes a key/value pair from the HashMap. */

     public Object remove(Object key) {
          // Returns the removed value; only one hard reference is cleared even if the value
          // was added to the ring several times.
          processQueue();
          Object o = this.hash.remove(key);
          Object value = null;
          if (o != null) {
	          value = ((SoftValue) o).get();
	          synchronized (this.hardCache) {
	          	// If the value was already collected, get() yields null and the search matches an
	          	// empty slot or nothing.
	          	this.hardCache.removeLRU(value);
	          }
          }
          return value;
     }

     // clean out the hard cache and the map.
     public void clear() {
          // The hard references are dropped first, then the queue is drained, and then the map is
          // emptied.
          synchronized (this.hardCache) {
               this.hardCache.clear();
          }
          processQueue();
          this.hash.clear();
     }

     /** 
      * Our own implementation of entrySet() which is unlikely to be used
      * in our application; we just populate the HashSet with a new (copied) 
      * value so the cost is not as high to implement our own rather than store
      * the entire set.
      */
     
     private static class MapEntry implements Map.Entry<Object,Object>
     {
     	private Object key;
     	private Object value;
     	
     	MapEntry(Object key, Object value)
     	{
     		this.key = key;
     		this.value = value;
     	}
     	
		public Object getKey()
		{
			return this.key;
		}
		
		public Object getValue()
		{
			return this.value;
		}
		
		/**
		 * Entries are snapshots, so writes through them are refused.
		 */
		public Object setValue(Object object)
		{
			throw new RuntimeException("method not supported");
		}
     }

	/**
	 * Returns a copied snapshot; values collected after processQueue appear as null.
	 */
	public Set entrySet() {
		processQueue(); // throw out garbage collected values first
        Set set = new HashSet(this.hash.size());
        for (Iterator iter = this.hash.entrySet().iterator(); iter.hasNext();) {
        	Map.Entry<Object,SoftValue> entry = (Map.Entry)iter.next();
        	SoftValue sv = entry.getValue();
        	// MapEntry does not override equals, so the HashSet keeps every entry.
        	set.add(new MapEntry(entry.getKey(), sv.get()));
        }
        
        return set;
	}

	/** 
	 * Our own implementation of keySet(). Since keys have a hard reference from the main
	 * Map implementation already, we can assume that a key is still valid even if the 'value'
	 * of the Soft Reference has been garbage collected!
	 */
	public Set keySet() {
		processQueue(); // throw out garbage collected values first
		Set set = new HashSet(this.hash.size());
		for (Iterator iter = this.hash.keySet().iterator();  iter.hasNext();) {
			Object o = iter.next();
			set.add(o);
		}
		
		return set;		
	}

	public boolean containsKey(Object key) {
	    processQueue(); // throw out garbage collected values first
		return this.hash.containsKey(key);
	}

	/**
	 * A null argument throws NullPointerException here, and values already collected never match.
	 */
	public boolean containsValue(Object value) {
	    processQueue(); // throw out garbage collected values first
		
		Collection<SoftValue> softValues = this.hash.values();
		for (Iterator<SoftValue> iter = softValues.iterator();  iter.hasNext();) {
			SoftValue sv = iter.next();
			if (value.equals(sv.get())) {
				return true;
			}
		}
		
		return false;
	}

	public boolean isEmpty() {
		processQueue(); // throw out garbage collected values first
		return this.hash.isEmpty();
	}

	/**
	 * Each pair goes through put, so every value also takes a hard reference slot.
	 */
	public void putAll(Map t) {
        for (Iterator iter = t.keySet().iterator();  iter.hasNext();) {
        	Object key = iter.next();
        	Object value = t.get(key);
        	
        	put(key, value);
        }
	}

	public int size() {
		processQueue(); // throw out garbage collected values first
		return this.hash.size();
	}

	/**
	 * Returns a copy; a value collected after processQueue appears as null.
	 */
	public Collection<Object> values() {
		processQueue(); // throw out garbage collected values first

		Collection<SoftValue> softValues = this.hash.values();
		Collection values = new ArrayList();
		for (Iterator<SoftValue> iter = softValues.iterator();  iter.hasNext();) {
			SoftValue sv = iter.next();
			values.add(sv.get());
		}
		
		return values;
	}
}
