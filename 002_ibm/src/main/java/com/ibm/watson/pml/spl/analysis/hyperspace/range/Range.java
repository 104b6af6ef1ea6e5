/*
 * Abstract base for the range types of the hyperspace analysis. Each range keeps the universe it
 * belongs to, answers membership, containment and overlap, and builds new ranges by intersection
 * and subtraction; negate takes the complement as the universe minus the range. Subclasses must
 * supply value equality and hashing, which RangeCollection relies on when it stores ranges in hash
 * sets.
 */
package com.ibm.watson.pml.spl.analysis.hyperspace.range;

import com.ibm.watson.pml.spl.policy.analysis.util.AnalysisLogger;

import java.util.logging.Logger;

public abstract class Range implements Cloneable {
	public static final String className = Range.class.getName();
	
	private static Logger logger = AnalysisLogger.getSPLLogger().getLogger();
	private static final String sourceClass = "Range";
	
	
	/**
	 * Only a UniversalRange may leave this null; every other range carries the universe it is
	 * complemented against.
	 */
	protected Range universe;
	
	/**
	 * These are distinct Object instances, so under Object.equals each one is equal only to
	 * itself.
	 */
	protected static final Object PLUS_INFINITY = new Object();
	protected static final Object MINUS_INFINITY = new Object();

	
	
	protected Range(Range univ) {
		final String methodName = "Range(Range)";
		logger.entering(
				sourceClass,
				Thread.currentThread().getName() + " " + methodName);
		universe = univ;
		// A UniversalRange may be built with a null universe; any other subclass gets an
		// IllegalArgumentException.
		if (!( this instanceof UniversalRange) && universe == null) {
			logger.severe(className + "->" + methodName + ": "
					+ "null argument");
			throw new IllegalArgumentException(className + "->" + methodName
					+ ": " + "null argument");
		}
		logger.exiting(
				sourceClass,
				Thread.currentThread().getName() + " " + methodName);
	}

	protected Range() {
		final String methodName = "Range";		
		logger.entering(
				sourceClass,
				Thread.currentThread().getName() + " " + methodName);
				
		// This constructor takes the universe from RangeFactory, so it is refused to
		// UniversalRange, which must use the Range(Range) form.
		if (this instanceof UniversalRange) {
			logger.severe(className + "->" + methodName + ": "
					+ "invalid argument for range construction");
			throw new IllegalArgumentException(className + "->" + methodName
					+ ": " + "invalid argument for range construction");
		}
		
		universe = RangeFactory.getUniversalRange();

		logger.exiting(
				sourceClass,
				Thread.currentThread().getName() + " " + methodName);
	}
	
	public abstract boolean evaluate(Object variable);
	public abstract boolean contains(Range that);
	public abstract boolean overlaps(Range that);
	public abstract Range intersection(Range that);
	public abstract Range minus(Range that);

	public Range getUniverse() {
		return universe;
	}
	
	public Range negate() {
		return universe.minus(this);
	}
	
	public abstract boolean isEmpty();
	
	@Override
	public Object clone() {
		try {
			// Object.clone gives a shallow copy that shares the universe; because Range implements
			// Cloneable, the catch is not expected to run.
			return super.clone();
		}
		catch (CloneNotSupportedException e) {
			throw new RuntimeException(e.getMessage());
		}
	}
	
	@Override
	public abstract boolean equals(Object obj); 

	@Override
	public abstract int hashCode();
	
	/**
	 * This method will return a human readable description of a Range object. It
	 * will be used to help explain the results of some of the Range logic. 
	 * @return - message describing the Range object
	 */
	public abstract String getMessage();

}
