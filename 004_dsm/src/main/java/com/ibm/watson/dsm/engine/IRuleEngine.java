/*
 * Contract for a rule engine that accepts tuples for a named application or as whole tuple sets.
 * It exposes its tables, descriptors and current TupleState, and runs between start and stop.
 * After each evaluation it notifies registered IEvaluationListener objects, passing back the tag
 * given at registration.
 */
package com.ibm.watson.dsm.engine;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.tuples.IReadOnlyTupleStorage;
import com.ibm.watson.dsm.platform.tuples.ITuple;
import com.ibm.watson.dsm.platform.tuples.ITupleSet;
import com.ibm.watson.dsm.platform.tuples.ITupleSetDescriptor;

import java.util.Collection;
import java.util.List;

public interface IRuleEngine {
    
    final static int TUPLE_KEY_INDEX = 0;

	public abstract void addTuples(String appName, ITuple... tuples) throws DSMException;
	
	public abstract void addTuples(ITupleSet... tupleSets) throws DSMException;
	
    public abstract ITupleSet getTuples(String tableName) throws DSMException;

	public abstract List<ITupleSetDescriptor> getTransportDescriptors();
	public abstract List<ITupleSetDescriptor> getInputDescriptors();
	
	public Collection<ITupleSet> getTargetedTransportTuples(String address);
	
	/**
	 * Returns a snapshot that groups the input, transient, persistent and transport sets.
	 * TupleState.getAdditions can compare two such snapshots.
	 */
	public abstract TupleState getTupleState() throws DSMException;
	
	public abstract void start() throws DSMException;
	
	public abstract void stop() throws DSMException;
	
	public abstract boolean isStarted();
	
	public abstract IReadOnlyTupleStorage getReadOnlyTupleStorage();

	public abstract IApplicationDescriptor getApplicationDescriptor();

	// tags can be used (e.g. by an app) to record ids or other meta-data that can be passed back to the listener 
	public abstract boolean addListener(IEvaluationListener listener, Object tag);
	public abstract boolean removeListener(IEvaluationListener listener, Object tag);
	
}
