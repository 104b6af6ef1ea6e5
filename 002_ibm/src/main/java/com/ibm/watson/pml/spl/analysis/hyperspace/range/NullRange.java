/*
 * Models the empty range: it matches no value, is empty, overlaps nothing, and intersecting with
 * it or subtracting from it gives a new NullRange. contains, intersection, minus and overlaps each
 * reject a null argument with a logged IllegalArgumentException and trace entry and exit on the
 * shared SPL logger. All NullRange instances are equal and share hash code 0.
 */
package com.ibm.watson.pml.spl.analysis.hyperspace.range;

import com.ibm.watson.pml.spl.policy.analysis.util.AnalysisLogger;

import java.util.logging.Logger;

class NullRange extends Range {
	public static final String className = NullHyperSpace.class.getName();
	
	private static Logger logger = AnalysisLogger.getSPLLogger().getLogger();
	private static final String sourceClass = "NullHyperSpace";
	
	/**
	 * The universe is a fresh UniversalRange, which meets the Range(Range) constructor's demand
	 * for a non-null universe.
	 */
	public NullRange() {
		super(new UniversalRange());
	}

	@Override
	public boolean evaluate(Object variable) {
		// No value lies in the empty range, whatever the argument, including null.
		return false;
	}

	@Override
	public boolean contains(Range that) {
		final String methodName = "contains(HyperSpace)";
		logger.entering(
				sourceClass,
				Thread.currentThread().getName() + " " + methodName);

		if (that == null) {
			logger.severe(className + "->" + methodName + ": "
					+ "null argument");
			throw new IllegalArgumentException(className + "->" + methodName
					+ ": " + "null argument");
		}

		boolean rc = false;

		//no ranges, should be always true
		if (that.isEmpty()) {
			rc = true;
		}

		//no ranges, should be always false
		else {
			rc = false;
		}

		logger.exiting(
				sourceClass,
				Thread.currentThread().getName() + " " + methodName);
		return rc;
	}

	@Override
	public Range intersection(Range that) {
		final String methodName = "intersection(Range)";
		logger.entering(
				sourceClass,
				Thread.currentThread().getName() + " " + methodName);

		if (that == null) {
			logger.severe(className + "->" + methodName + ": "
					+ "null argument");
			throw new IllegalArgumentException(className + "->" + methodName
					+ ": " + "null argument");
		}

		// The argument's contents do not matter: a fresh NullRange is returned, never this
		// instance.
		Range rc =  new NullRange();

		logger.exiting(
				sourceClass,
				Thread.currentThread().getName() + " " + methodName);
		return rc;
	}

	@Override
	public Range minus(Range that) {
		final String methodName = "minus(Range)";
		logger.entering(
				sourceClass,
				Thread.currentThread().getName() + " " + methodName);

		if (that == null) {
			logger.severe(className + "->" + methodName + ": "
					+ "null argument");
			throw new IllegalArgumentException(className + "->" + methodName
					+ ": " + "null argument");
		}

		Range rc = new NullRange();

		logger.exiting(
				sourceClass,
				Thread.currentThread().getName() + " " + methodName);
		return rc;
	}

	@Override
	public boolean overlaps(Range that) {
		final String methodName = "overlaps(Range)";
		logger.entering(
				sourceClass,
				Thread.currentThread().getName() + " " + methodName);
		
		if (that == null) {
			logger.severe(className + "->" + methodName + ": "
					+ "null argument");
			throw new IllegalArgumentException(className + "->" + methodName
					+ ": " + "null argument");
		}
		
		logger.exiting(
				sourceClass,
				Thread.currentThread().getName() + " " + methodName);
		return false; //no intersection possible with a null object
	}

	@Override
	public boolean equals(Object obj) {
		// Equality is by type alone, and the constant hash code below keeps hashCode consistent
		// with it.
		return (obj instanceof NullRange);
	}

	@Override
	public int hashCode() {
		return 0;
	}

	@Override
	public boolean isEmpty() {
		return true;
	}

	@Override
	public String toString() {
		return "Null Range";
	}

	@Override
	public String getMessage() {
		return "Null Range";
	}

	/**
	 * Answers true only when that is empty; RangeCollection.contains reaches this for a NullRange
	 * argument, so a collection contains a NullRange exactly when it is itself empty.
	 */
	protected boolean isContainedIn(Range that) {
		if (that.isEmpty())
			return true;
		return false;
	}
	

}
