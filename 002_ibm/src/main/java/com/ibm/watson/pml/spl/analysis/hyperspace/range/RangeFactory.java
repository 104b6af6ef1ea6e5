package com.ibm.watson.pml.spl.analysis.hyperspace.range;

import java.util.Collection;

/**
 * The RangeFactory class is a factory class used to construct Ranges.
 *
 **/
//@formatter:off
public class RangeFactory {
	static final String COPYRIGHT_NOTICE_RangeFactory = "(C) Copyright Example Company 2003, 2004, 2005";
	static final String CMVC_ID_RangeFactory = "$Header: /cvsroot/wpml/WPML-Core/src/com/ibm/watson/pml/spl/analysis/hyperspace/range/RangeFactory.java,v 1.3 2009-09-15 20:15:58 builder Exp $";
	static final String VERSION_RangeFactory = "File version $Revision: 1.3 $, last changed $Date: 2009-09-15 20:15:58 $";
//@formatter:on


	/**
	 * Returns a range containing no elements
	 *
	 * @return Range   a null range
	 **/
	public static Range getNullRange(){
		// A new instance is returned on every call and none is shared.
		return new NullRange();
	}

	/**
	 * Returns a range containing all elements
	 *
	 * @return Range   a universal range
	 **/
	public static Range getUniversalRange(){
		return new UniversalRange();
	}

	/**
	 * Returns a range interval of the form (-infinity, upperLimit].
	 */
	public static Range getRangeIntervalLessThanOrEqualTo(Object upperLimit){
		// The lower bound is infinite, so only the upper bound is inclusive; this also applies to
		// the other one-sided helpers below.
		return new RangeInterval(Range.MINUS_INFINITY, upperLimit, false, true);
	}

	/**
	 * Returns a range interval of the form (-infinity, upperLimit).
	 */
	public static Range getRangeIntervalLessThan(Object upperLimit){
		return new RangeInterval(Range.MINUS_INFINITY, upperLimit, false, false);
	}

	/**
	 * Returns a range interval of the form [lowerLimit, +infinity).
	 **/
	public static Range getRangeIntervalGreaterThanOrEqualTo(Object lowerLimit){
		return new RangeInterval(lowerLimit, Range.PLUS_INFINITY, true, false);
	}


	/**
	 * Returns a range interval of the form (lowerLimit, +infinity).
	 **/
	public static Range getRangeIntervalGreaterThan(Object lowerLimit){
		// Both flags are false: the lower limit is excluded, and the infinite upper end is never
		// included.
		return new RangeInterval(lowerLimit, Range.PLUS_INFINITY, false, false);
	}


	/**
	 * Returns a range interval of the form [minimum, maximum].
	 *
	 * @param minimum   the minimum value
	 * @param maximum   the maximum value
	 *
	 **/
	public static Range createRangeInterval(Object minimum, Object maximum){
		// Both ends are included by default, and the universe defaults to a new UniversalRange.
		return createRangeInterval(minimum, maximum, true, true);
	}


	/**
	 * Returns a range interval of the form X, where X is described by the
	 * parameters minimum, maximum, minInclusive, and maxInclusive.
	 *
	 * @param minimum       the minimal value
	 * @param maximum       the maximal value
	 * @param minInclusive  if true, minimum is included in the range
	 * @param maxInclusive  if true, maximum is included in the range
	 * @return Range   a RangeInterval with the appropriate boundaries
	 **/
	public static Range createRangeInterval(Object minimum, Object maximum,
										boolean minInclusive,
										boolean maxInclusive){
		return createRangeInterval(minimum, maximum, minInclusive, maxInclusive, new UniversalRange());
	}


	/**
	 * Returns a range interval of the form X, where X is described by the
	 * parameters minimum, maximum, minInclusive, and maxInclusive.
	 *
	 * @param minimum       the minimal value
	 * @param maximum       the maximal value
	 * @param minInclusive  if true, minimum is included in the range
	 * @param maxInclusive  if true, maximum is included in the range
	 * @param universe      its universe
	 * @return Range   a RangeInterval with the appropriate boundaries
	 **/
	public static Range createRangeInterval(Object minimum, Object maximum,
										boolean minInclusive,
										boolean maxInclusive,
										Range universe){
		return new RangeInterval(minimum, maximum, minInclusive, maxInclusive, universe);
	}


	/**
	 * Returns a range consisting of the elements in the collection col.
	 * The universe of the range is the universal range.
	 *
	 * @param col   the range values
	 * @return Range   a range like the set {a,b,c, ...}
	 **/
	public static Range createRangeSet(Collection col){
		return new RangeSet(col, new UniversalRange());
	}


	/**
	 * Returns a range consisting of the elements in the collection col.
	 * Its universe is that specified in the parameter.
	 * @param col        the range values
	 * @param universe   its universe
	 * @return Range   a range like the set {a,b,c, ...}
	 **/
	public static Range createRangeSet(Collection col, Range universe){
		return new RangeSet(col, universe);
	}


	/**
	 * Returns a range consisting of a single value obj.
	 * The universe of the range is the universal range.
	 *
	 * @param obj   the range value
	 * @return Range   a range like the set {obj}
	 **/
	public static Range createRangeSet(Object obj){
		return createRangeSet(obj, new UniversalRange());
	}


	/**
	 * Returns a range consisting of a single value obj.
	 * Its universe is that specified in the parameter.
	 * @param obj        the range value
	 * @param universe   its universe
	 * @return Range   a range like the set {obj}
	 **/
	public static Range createRangeSet(Object obj, Range universe){
		return new RangeSet(obj, universe);
	}


	/**
	 * The two ranges are combined as a union; RangeExclusion uses this to widen its excluded set.
	 */
	public static Range createRangeCollection(Range r1, Range r2){
		return new RangeCollection(r1, r2);
	}


	/**
	 * Returns a range collection built from the ranges in c.
	 * @param c   the ranges
	 * @return Range
	 **/
	public static Range createRangeCollection(Collection c){
		return new RangeCollection(c);
	}


	/**
	 * This throws IllegalArgumentException when that is already a RangeExclusion, because
	 * exclusions cannot be nested.
	 */
	public static Range createExclusionRangeSet(Range that){
		return new RangeExclusion(that);
	}


}
