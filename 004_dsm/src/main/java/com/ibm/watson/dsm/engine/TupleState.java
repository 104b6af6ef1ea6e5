/*
 * Holds a snapshot of an engine's tuple sets in four categories: input, transient, persistent and
 * transport. Each category is an array that is null when the supplied list was null or empty, so
 * the getters can return null. getAdditions compares this state with an older one and keeps only
 * the new tuples. getTuples finds a table by name across the categories.
 */
package com.ibm.watson.dsm.engine;

import com.ibm.watson.dsm.platform.tuples.ITuple;
import com.ibm.watson.dsm.platform.tuples.ITupleSet;
import com.ibm.watson.dsm.platform.tuples.ITupleSetDescriptor;
import com.ibm.watson.dsm.platform.tuples.TupleSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TupleState implements Serializable {

	private static final long serialVersionUID = 5473034596014223871L;

	protected final ITupleSet[] inputTuples;
	protected final ITupleSet[] transientTuples;
	protected final ITupleSet[] persistentTuples;
	protected final ITupleSet[] transportTuples;

	public TupleState(List<ITupleSet> inputTuples, List<ITupleSet> transientTuples, List<ITupleSet> persistentTuples, List<ITupleSet> transportTuples) {
		this.inputTuples = toArray(inputTuples);
		this.transientTuples = toArray(transientTuples);
		this.persistentTuples = toArray(persistentTuples);
		this.transportTuples = toArray(transportTuples);
	}
	
    @Override
    public String toString() {
        String s = "";
        s += toString("Input", inputTuples);
        s += "\n";
        s += toString("Transient", transientTuples);
        s += "\n";
        s += toString("Transport", transportTuples);
        s += "\n";
        s += toString("Persistent", persistentTuples);
        return s;
    }

    /**
     * A null category prints only its label line.
     */
    private String toString(String label, ITupleSet[] tuples) {
        String s = label + "\n";
        if (tuples == null) return s;
        for (ITupleSet tset : tuples) {
            s += tset.toString();
            s += "\n";
        }
        return s;
    }
	
	public ITupleSet[] getInputTuples() { return inputTuples; }
	public ITupleSet[] getTransientTuples() { return transientTuples; }
	public ITupleSet[] getPersistentTuples() { return persistentTuples; }
	public ITupleSet[] getTransportTuples() { return transportTuples; }
	
	/**
	 * Returns null rather than an empty array, so readers of these fields must check for null.
	 */
	static ITupleSet[] toArray(List<ITupleSet> tuples) {
		if (tuples == null || tuples.size() == 0)
			return null;    
		ITupleSet[] t = new ITupleSet[tuples.size()];
		t = tuples.toArray(t);
		return t;
	}

	/**
	 * Returns a new engine state that contains only the tuples added to this state
	 * relative to the supplied state
	 */
	public TupleState getAdditions(TupleState ts) {
		// Here ts is the earlier state and this is the later one. A set present in both keeps only
		// the tuples missing from the earlier set. A set only in this state is included whole. A
		// set only in ts is dropped.
		List<ITupleSet> inputTuples = getAdditions(ts.getInputTuples(), this.inputTuples);
		List<ITupleSet> transientTuples = getAdditions(ts.getTransientTuples(), this.transientTuples);
		List<ITupleSet> transportTuples = getAdditions(ts.getTransportTuples(), this.transportTuples);
		List<ITupleSet> persistentTuples = getAdditions(ts.getPersistentTuples(), this.persistentTuples);
		return new TupleState(inputTuples, transientTuples, persistentTuples, transportTuples);
	}
	
	/**
	 * Null arrays become empty ones so both loops can run. A matched pair always adds a set, even
	 * an empty one, because the two-set getAdditions never returns null.
	 */
	private List<ITupleSet> getAdditions(ITupleSet[] argSets, ITupleSet[] thisSets) {
		if (argSets == null)
			argSets = new ITupleSet[0];
		if (thisSets == null)
			thisSets = new ITupleSet[0];

		List<ITupleSet> additions = new ArrayList<ITupleSet>();

		for (ITupleSet set1 : argSets) {  
			ITupleSet set2 = getTupleSet(thisSets, set1.getDescriptor());
			if (set2 != null) {
				set2 = getAdditions(set1, set2);
				if (set2 != null)
					additions.add(set2);
			}
		}
		for (ITupleSet set2 : thisSets) {  
			ITupleSet set1 = getTupleSet(argSets, set2.getDescriptor()); 
			if (set1 == null)
				additions.add(set2);
		}

		return additions;
	}
		
	private ITupleSet getAdditions(ITupleSet set1, ITupleSet set2) {
		// The result reuses the earlier set's descriptor and is filled with tuples from the later
		// set that set1.contains does not report.
		ITupleSet ret = new TupleSet(set1.getDescriptor());
		for (ITuple t: set2) {
			if (!set1.contains(t, "TOC_INTERNAL_")) 
				ret.add(t);
		}
		return ret;
	}
	
	private ITupleSet getTupleSet(ITupleSet[] tupleSets, ITupleSetDescriptor descriptor) {
		for (ITupleSet set : tupleSets) {  
			// Matching uses case-sensitive descriptor names, unlike getTuples, which ignores case.
			if (set.getDescriptor().getName().equals(descriptor.getName()))
				return set;
		}
		return null;
	}

	/**
	 * Searches in the order input, transient, transport, persistent and returns the first match.
	 * For example, a name present in both input and persistent returns the input set. Returns null
	 * if no category has the table.
	 */
	public ITupleSet getTuples(String tableName) {
		ITupleSet tset = getTuples(inputTuples, tableName);
		if (tset != null)
			return tset;
		tset = getTuples(transientTuples, tableName);
		if (tset != null)
			return tset;
		tset = getTuples(transportTuples, tableName);
		if (tset != null)
			return tset;
		tset = getTuples(persistentTuples, tableName);
		return tset;
	}
	
	private static ITupleSet getTuples(ITupleSet[] tupleSets, String tableName) {
		if (tupleSets == null)
			return null;
		for (ITupleSet tset : tupleSets) {
			if (tset.getName().equalsIgnoreCase(tableName)) 
				return tset;
		}
		return null;
	}

}
