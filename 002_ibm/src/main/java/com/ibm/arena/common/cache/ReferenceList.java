package com.ibm.arena.common.cache;

/**
 * Helper class for simulating a fixed list of object references. Used for maintaining a hard
 * reference to cached objects.
 */
class ReferenceList
{
     final Object[] references;
     int index = 0;

     public ReferenceList(int maxSize)
     {
          references = new Object[maxSize];
     }

     public int getMaxSize()
     {
          return references.length;
     }
     
     /**
      * Scans at most once around the ring, starting at the next slot to be overwritten, and clears
      * only the first slot holding o by identity.
      */
     public void removeLRU(Object o)
     {
          int size = references.length;
          int j = index;
          for (int i = 0;  i < size;  i++) {
          	if (references[j] == o) {
          		references[j] = null;
          		return;
          	}
          	
          	// otherwise, look at the next one, wrapping around...
          	if (++j >= size) j = 0;
          }
     }

     /**
      * Overwrites the oldest slot, so with maxSize 3 the fourth add replaces the first; a maxSize
      * of 0 makes this throw.
      */
     public void addMRU(Object o)
     {
          references[index] = o;

          index++;
          if (index >= references.length) {
               index = 0;
          }
     }
     
     /**
      * Resetting index makes the next add start at slot 0.
      */
     public void clear()
     {
     	for (int i = 0;  i < references.length;  i++) {
     		references[i] = null;
     	}
     	
     	index = 0;
     }
}
