/*
 * Models the range that holds every value: evaluate accepts any input, contains answers true for
 * any non-null range, and negate yields a NullRange. Intersection returns a clone of the other
 * range, and overlaps is true for any non-empty range. minus picks a type-specific subtraction by
 * the runtime class of its argument, and hands exclusions and collections back to their own
 * subtractFrom.
 */
package com.ibm.watson.pml.spl.analysis.hyperspace.range;

import com.ibm.watson.pml.spl.policy.analysis.util.AnalysisLogger;

import java.util.logging.Logger;

class UniversalRange extends Range {

	public static final String className = UniversalRange.class.getName();
	private static Logger logger = AnalysisLogger.getSPLLogger().getLogger();
	private final static String sourceClass = "UniversalRange"; 

	public UniversalRange() {
		// The superclass receives null, and the universe field is then pointed back at this
		// instance, so the range is its own universe.
		super(null);
		universe = this;
	}

	public boolean evaluate(Object variable) {
		return true;
	}

	
	private Range specialized_minus(UniversalRange that) {
		return new NullRange();
	}

	/**
	 * Subtracting an interval gives a RangeExclusion wrapping a clone of it. The clone gets a
	 * fresh UniversalRange as its universe, so the caller's interval keeps its own.
	 */
	private Range specialized_minus(RangeInterval r) {
		Range that = (Range)r.clone();
		that.universe = new UniversalRange();
		
		return new RangeExclusion(that);
	}

	private Range specialized_minus(RangeSet r) {
		
		Range that = (Range) r.clone();
		that.universe = new UniversalRange();
		
		// The exclusion is built from the clone prepared above with its universal universe.
		return new RangeExclusion(that);
		
	}
	

	/**
	 * Exclusions and collections compute the difference themselves through subtractFrom, with this
	 * range as the one subtracted from.
	 */
	private Range specialized_minus(RangeExclusion r) {
		return r.subtractFrom(this);
	}

	/**
	 * Removing nothing leaves the whole range, returned as a clone.
	 */
	private Range specialized_minus(NullRange r) {
		return (Range)clone();
	}

	private Range specialized_minus(RangeCollection r) {
		return r.subtractFrom(this);
	}

	public Range minus(Range that) {
		String methodName = "minus(Range)";

		logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);
		if (that == null){
			logger.severe(className+"->"+methodName+": "+"null argument");
			throw new IllegalArgumentException(className+"->"+methodName+": "+"null argument");
		}

		// RangeCollection is tested first. An argument matching none of the six types ends in
		// UnsupportedOperationException.
		if (that instanceof RangeCollection){
			return specialized_minus((RangeCollection)that);
		}

		if (that instanceof UniversalRange){
			return specialized_minus((UniversalRange)that);
		}
		if (that instanceof RangeSet){
			return specialized_minus((RangeSet)that);
		}
		if (that instanceof RangeInterval){
			return specialized_minus((RangeInterval)that);
		}
		if (that instanceof NullRange){
			return specialized_minus((NullRange)that);
		}
		if (that instanceof RangeExclusion){
			return specialized_minus((RangeExclusion)that);
		}
		logger.severe(className+"->"+methodName+": "+"cannot perform operation on "+ this.getClass().getName()+" and "+that.getClass().getName());
		throw new UnsupportedOperationException(className+"->"+methodName+": "+"cannot perform operation on "+ this.getClass().getName()+" and "+that.getClass().getName());
	}

	public Range negate() {
		return new NullRange();
	}

	public boolean overlaps(Range that) {
		String methodName = "overlaps(Range)";

		logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);
		if (that == null){
			logger.severe(className+"->"+methodName+": "+"null argument");
			throw new IllegalArgumentException(className+"->"+methodName+": "+"null argument");
		}

		boolean rc = false;

		// An empty range shares no value with the universe; every non-empty one does.
		if (that.isEmpty()){
			rc = false;
		}
		else{
			rc = true;
		}
		logger.exiting(sourceClass, Thread.currentThread().getName() + " " + methodName);
		return rc;
	}

	public boolean contains(Range that) {
		String methodName = "contains(Range)";

		logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);

		if (that == null){
			logger.severe(className+"->"+methodName+": "+"null argument");
			throw new IllegalArgumentException(className+"->"+methodName+": "+"null argument");
		}

		logger.exiting(sourceClass, Thread.currentThread().getName() + " " + methodName);
		return true;
	}

	public boolean equals(Object obj) {
		// A RangeCollection is merged first, so a collection that collapses to the universe, such
		// as one holding a UniversalRange, compares equal.
		if (obj instanceof RangeCollection){
			obj = Utilities.merge((RangeCollection)obj);
		}
		return obj instanceof UniversalRange;
	}

	public Range intersection(Range that) {
		String methodName = "intersection(Range)";

		logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);
		if (that == null){
			logger.severe(className+"->"+methodName+": "+"null argument");
			throw new IllegalArgumentException(className+"->"+methodName+": "+"null argument");
		}

		// Intersecting with everything leaves the other range as it is, returned as a clone.
		Range r = (Range)that.clone();
		logger.exiting(sourceClass, Thread.currentThread().getName() + " " + methodName);
		return r;
	}

	public int hashCode() {
		return 1;
	}

	public boolean isEmpty() {
		return false;
	}

	public String toString() {
		return "Universal Range";
	}

	public String getMessage() {
		return "Universal Range";
	}

}
