package com.ibm.watson.dsm.engine.internal;

import com.ibm.watson.dsm.platform.tuples.ITupleSet;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The NamedTuples class represents a set of TupleSets, indexed by a name.
 *
 */
public class NamedTuples extends HashMap<String, ITupleSet> implements Map<String, ITupleSet> {
    private static final long serialVersionUID = 8191227476007670809L;

    /**
     * Merges every key of t into this map through the three-argument append, with no excluded
     * columns.
     */
    public void append(NamedTuples t) {
        Iterator<String> keyIter = t.keySet().iterator();
        while (keyIter.hasNext()) {
            String tKey = keyIter.next();
            ITupleSet tValue = t.get(tKey);
            append(tKey, tValue);
        }
    }

    /**
     * Append a tuple set to this object (the existing tuple set under the key may be modified).
     * @param excludeColumns if provided it is a list of column names that should not be included in the
     * equivalence test. Note that regardless of whether present or not, they are still added to the set
     */
    public void append(String key, ITupleSet tuples, String... excludeColumns) {
        ITupleSet keyValue = get(key);
        // A new key stores the caller's set itself, so later appends under that key modify the
        // caller's object.
        if (keyValue == null) put(key, tuples);
        else {
            // Tuples already present under the key, compared without the excluded columns, are
            // dropped first so addAll does not duplicate them.
            tuples = tuples.removeTuples(keyValue, excludeColumns);
            keyValue.addAll(tuples);
        }
    }

    /**
     * Remove all the tuples matching the toDelete parameter
     *
     */
    public void removeTuples(NamedTuples toDelete) {
        Iterator<String> keyIter = toDelete.keySet().iterator();
        while (keyIter.hasNext()) {
            String deleteKey = keyIter.next();
            ITupleSet thisTuples = get(deleteKey);
            if (thisTuples != null) {
                ITupleSet deleteTuples = toDelete.get(deleteKey);
                ITupleSet t = thisTuples.removeTuples(deleteTuples);
                put(deleteKey, t);
            }
        }
    }
}
