/*
 * Represents the complement of one wrapped range within that range's universe, so a value is a
 * member exactly when the wrapped range's evaluate rejects it. The constructor takes the universe
 * from the wrapped range and refuses a second exclusion, which keeps negation one level deep. Each
 * set operation (intersection, minus, overlaps, contains) rejects a null argument and then
 * dispatches on the argument's runtime class. It either calls a private specialized method or
 * hands the work back to the argument's own method, and it throws UnsupportedOperationException
 * for any other class. When the universe is not a UniversalRange, several methods first rewrite
 * the exclusion as universe minus excluded range and work on that ordinary range.
 */
package com.ibm.watson.pml.spl.analysis.hyperspace.range;

import com.ibm.watson.pml.spl.policy.analysis.util.AnalysisLogger;

import java.util.logging.Logger;

/**
 *
 *   The RangeExclusion class implements a set complement operation.
 *   Note that the universe of the complementary range is the universe of
 *   the excluded range.
 *
 */

public class RangeExclusion extends Range {

	public static final String className = RangeExclusion.class.getName();
	private static Logger logger = 
                  AnalysisLogger.getSPLLogger().getLogger();
	private static final String sourceClass = "RangeExclusion";

	/**
	 * The range whose complement this object denotes. It is assigned only in the constructor and
	 * is never itself a RangeExclusion.
	 */
	private Range excluded_range;


	/**
	 * The universe is read from the argument before any check, so a null argument fails there with
	 * a NullPointerException. A nested exclusion is logged as severe and rejected with
	 * IllegalArgumentException.
	 */
	public RangeExclusion(Range that){
		super(that.universe);
		String methodName = "ExclusionRangeSet(Range)";
		logger.entering(sourceClass, Thread.currentThread().getName() +" "+ methodName);
		if ( that instanceof RangeExclusion ){
			logger.severe(className + "->" + methodName + ": " + "nesting of exclusion sets is not permitted.");
			throw new IllegalArgumentException(className + "->" + methodName + ": " + "nesting of exclusion sets is not permitted." );
		}
		this.excluded_range = that;
		logger.exiting(sourceClass, Thread.currentThread().getName() +" "+ methodName);
	}


	/**
	 * Membership is the plain negation of the wrapped test, and no universe check is made here.
	 */
	public boolean evaluate(Object variable){
		return !excluded_range.evaluate(variable);

	}


	/**
	 * Uses the rule that (not A) and (not B) equals not (A or B): both excluded ranges are
	 * combined into one RangeCollection and wrapped in a new exclusion.
	 */
	private Range specialized_intersection(RangeExclusion that){
		Range rc = new RangeCollection(this.excluded_range, that.excluded_range);
		return new RangeExclusion(rc);
	}



	private Range specialized_intersection(UniversalRange that){
		return that.intersection(this);
	}



	/**
	 * The interval must lie inside this universe. The result is the interval with the excluded
	 * part removed; for example, not [0,5] intersected with [3,10] becomes [3,10].minus([0,5]),
	 * the part of [3,10] above 5.
	 */
	private Range specialized_intersection(RangeInterval that){
		String methodName = "specialized_intersection(RangeInterval)";
		logger.entering(sourceClass, Thread.currentThread().getName() +" "+ methodName);
	Range r;
		if (!universe.contains(that)){
			logger.severe(className + "->" + methodName + ": " + "incomptible universes in computing intersections of two ranges." );
			throw new IllegalArgumentException(className + "->" + methodName + ": " + "incomptible universes in computing intersections of two ranges." );
		}
		r = that.minus(excluded_range);
		logger.exiting(sourceClass, Thread.currentThread().getName() +" "+ methodName);
		return r;
	}

	/**
	 * UniversalRange, RangeInterval and RangeExclusion go to specialized methods, which return
	 * without logging the exit. NullRange, RangeCollection and RangeSet are answered by the
	 * argument's own intersection with this as its argument.
	 */
	public Range intersection(Range that){
		String methodName = "intersection(Range)";
		logger.entering(sourceClass, Thread.currentThread().getName() +" "+ methodName);
		Range r;
		if (that == null){
			logger.severe(className + "->" + methodName + ": " + "attempt to perform a range operation by using a null object." );
			throw new IllegalArgumentException(className + "->" + methodName + ": " + "attempt to perform a range operation by using a null object." );
		}
		if ( that instanceof UniversalRange ) return specialized_intersection((UniversalRange)that);
		if ( that instanceof RangeInterval ) return specialized_intersection((RangeInterval) that);
		if ( that instanceof RangeExclusion ) return specialized_intersection((RangeExclusion)that);
		if ( that instanceof NullRange || that instanceof RangeCollection || that instanceof RangeSet) {
			r = that.intersection(this);
			logger.exiting(sourceClass, Thread.currentThread().getName() +" "+ methodName);
			return r;
		}
		logger.severe(className + "->" + methodName + ": " + "cannot perform operation on " +
								  this.getClass().getName() + " and " + that.getClass().getName() +
						  ".");
		throw new UnsupportedOperationException(className + "->" + methodName + ": " + "unsupported operation");
	}




	/**
	 * (not A) minus (not B) equals (not A) and B, which is B minus A. For example, not {1,2} minus
	 * not {2,3,4} gives {2,3,4} minus {1,2}, which is {3,4}. Unlike the interval case, the
	 * universes must be equal, not merely nested.
	 */
	private Range specialized_minus(RangeExclusion range){
		String methodName = "specialized_minus(ExclusionRangeSet)";
		logger.entering(sourceClass, Thread.currentThread().getName() +" "+ methodName);
		RangeExclusion r = (RangeExclusion)range;
		if ( !this.universe.equals(r.universe) ){
			logger.severe(className + "->" + methodName + ": " + "checking containment in ExclusionRangeSets with incompatible universes." );
			throw new IllegalArgumentException(className + "->" + methodName + ": " + "checking containment in ExclusionRangeSets with incompatible universes." );
		}
		Range rc = r.excluded_range.minus(this.excluded_range);
		logger.exiting(sourceClass, Thread.currentThread().getName() +" "+ methodName);
		return rc;
	}


	/**
	 * Removing everything leaves nothing, so a NullRange is returned whatever this excludes.
	 */
	private Range specialized_minus(UniversalRange range){
		range.isEmpty();//result unused
		return new NullRange();
	}


	/**
	 * Removing an empty range changes nothing, so a clone of this is returned.
	 */
	private Range specialized_minus(NullRange range){
		range.isEmpty();//result unused
		return (Range)this.clone();
	}


	public Range minus(Range range){
		String methodName = "minus(Range)";
		logger.entering(sourceClass, Thread.currentThread().getName() +" "+ methodName);
		Range r;
		if ( range == null ){
			logger.severe(className + "->" + methodName + ": " +"attempt to perform a range operation by using a null object.");
			throw new IllegalArgumentException(className + "->" + methodName + ": " +"attempt to perform a range operation by using a null object." );
		}
		if ( range instanceof UniversalRange )
			return specialized_minus((UniversalRange) range);
		if ( range instanceof NullRange )
			return specialized_minus((NullRange) range);
		if ( range instanceof RangeExclusion )
			return specialized_minus((RangeExclusion) range);
		// For a set, interval or collection, (not A) minus B equals not (A or B). The argument is
		// therefore added to the excluded parts unless it is empty or already inside the excluded
		// range; in those two cases a clone of this is returned. For example, not [0,5] minus {7}
		// becomes the exclusion of the collection of [0,5] and {7}.
		if ( range instanceof RangeSet || range instanceof RangeInterval ||
			 range instanceof RangeCollection){
			if (range.isEmpty()) return (Range)this.clone();
			if (excluded_range.contains(range)) return (Range)this.clone();
			Range excluded_sets = RangeFactory.createRangeCollection(excluded_range, range);
			r = new RangeExclusion( excluded_sets );
			logger.exiting(sourceClass, Thread.currentThread().getName() +" "+ methodName);
			return r;
		}
		logger.severe(className + "->" + methodName + ": " +"cannot perform operation on " +
								  this.getClass().getName() + " and " + range.getClass().getName() +
						  ".");
		throw new UnsupportedOperationException(className + "->" + methodName + ": " + "cannot perform operation on ");
	}



	/**
	 * Over a UniversalRange universe, the result is false when either excluded range is a
	 * UniversalRange, since that complement is empty, or when excluded_range.contains(that) holds;
	 * it is true otherwise. Over any other universe, this is first rewritten as universe minus
	 * excluded range, and that ordinary range is asked about the overlap.
	 */
	private boolean specialized_overlaps(RangeExclusion that){
		String methodName = "specialized_overlaps(ExclusionRangeSet )";
		logger.entering(sourceClass, Thread.currentThread().getName() +" "+ methodName);
		if ( !this.universe.equals(that.universe)){
			logger.severe(className + "->" + methodName + ": " +"checking containment in ExclusionRangeSets with incompatible universes." );
			throw new IllegalArgumentException(className + "->" + methodName + ": " + "checking containment in ExclusionRangeSets with incompatible universes." );
		}
		if (universe instanceof UniversalRange){
			if ( (excluded_range instanceof UniversalRange) ||
				 (that.excluded_range instanceof UniversalRange) ||
				 excluded_range.contains(that)
			) return false;
			else return true;
		} else {
			Range simplifiedThis = universe.minus(excluded_range);
			return simplifiedThis.overlaps(that);
		}
	}


	private boolean specialized_overlaps(UniversalRange that){
		return that.overlaps(this);
	}


	private boolean specialized_overlaps(NullRange that){
		return that.overlaps(this);
	}


	/**
	 * An interval meets the complement unless the excluded range covers all of it. For example,
	 * with not [0,5], the interval [2,4] gives false and [4,8] gives true. The universes must be
	 * equal.
	 */
	private boolean specialized_overlaps(RangeInterval that){
		String methodName = "specialized_overlaps(RangeInterval )";
		logger.entering(sourceClass, Thread.currentThread().getName() +" "+ methodName);
		boolean rc;
		if ( !this.universe.equals(that.universe)){
			logger.severe(className + "->" + methodName + ": " +"checking overlap between two Ranges with incompatible universes" );
			throw new IllegalArgumentException(className + "->" + methodName + ": " + "checking overlap between two Ranges with incompatible universes" );
		}
		rc = !this.excluded_range.contains(that);
		logger.exiting(sourceClass, Thread.currentThread().getName() +" "+ methodName);
		return rc;
	}


	/**
	 * Intervals, universal, null and exclusion ranges use specialized methods. Collections and
	 * sets answer with their own overlaps on this, and any other class is unsupported.
	 */
	public boolean overlaps(Range that){
		String methodName = "overlaps(Range)";
		logger.entering(sourceClass, Thread.currentThread().getName() +" "+ methodName);
		boolean r;

		if (that ==null){
			logger.severe(className + "->" + methodName + ": " +"attempt to perform a range operation by using a null object." );
			throw new IllegalArgumentException(className + "->" + methodName + ": " + "attempt to perform a range operation by using a null object." );
		}
		if (that instanceof UniversalRange) return specialized_overlaps((UniversalRange)that);
		if (that instanceof RangeInterval) return specialized_overlaps((RangeInterval)that);
		if (that instanceof NullRange) return specialized_overlaps((NullRange)that);
		if (that instanceof RangeExclusion) return specialized_overlaps((RangeExclusion)that);
		if (that instanceof RangeCollection || that instanceof RangeSet) {
			r = that.overlaps(this);
			return r;
		}
		logger.severe(className + "->" + methodName + ": " + "cannot perform operation on " +
								  this.getClass().getName() + " and " + that.getClass().getName() +
						  ".");
		throw new UnsupportedOperationException(className + "->" + methodName + ": " + "unsupported operation");
	}



	/**
	 * Another exclusion is asked whether it contains this; otherwise the universes must match.
	 * Over a UniversalRange universe, the result is true only if this is empty (excluded range
	 * equals the universe) or the target is a UniversalRange; a RangeCollection target throws, and
	 * any other target gives false. Over other universes, the target is asked whether it contains
	 * universe minus excluded range.
	 */
	protected boolean isContainedIn(Range that){
		String methodName = "isContainedIn(Range)";
		logger.entering(sourceClass, Thread.currentThread().getName() +" "+ methodName);
		if ( that instanceof RangeExclusion ){
			return that.contains(this);
		}
		if ( !this.universe.equals(that.universe)){
			logger.severe(className + "->" + methodName + ": "  +"checking containment in ExclusionRangeSets with incompatible universes." );
			throw new IllegalArgumentException(className + "->" + methodName + ": " + "checking containment in ExclusionRangeSets with incompatible universes." );
		}

		if (universe instanceof UniversalRange){
			if (excluded_range.equals(universe)) return true;
			if (that instanceof UniversalRange) return true;
			if (that instanceof RangeCollection){
				logger.severe(className + "->" + methodName + ": "  +"isContainedIn method not implemented for a RangeCollection." );
				throw new IllegalArgumentException(className + "->" + methodName + ": " + "isContainedIn method not implemented for a RangeCollection." );
			}
			return false;
		} else {
			Range simplifiedThis = universe.minus(excluded_range);
			return that.contains(simplifiedThis);
		}


	}


	/**
	 * The interval must be disjoint from the excluded range and inside the universe. For example,
	 * with not [0,5], the interval [6,9] is contained but [4,9] is not.
	 */
	private boolean specialized_contains(RangeInterval that){

		if ( !excluded_range.overlaps(that) && universe.contains(that)) return true;
		return false;
	}



	/**
	 * Collections, sets and null ranges answer the question themselves through their isContainedIn
	 * with this as the argument.
	 */
	private boolean specialized_contains(RangeCollection that){
		return that.isContainedIn(this);
	}

	private boolean specialized_contains(RangeSet that){
		return that.isContainedIn(this);
	}


	private boolean specialized_contains(NullRange that){
		return that.isContainedIn(this);
	}


	/**
	 * The whole universal range fits only when nothing is excluded and the universe itself holds
	 * it.
	 */
	private boolean specialized_contains(UniversalRange that){
		if (! excluded_range.isEmpty()) return false;
		return universe.contains(that);
	}



	/**
	 * not A contains not B exactly when B contains A. For example, not {1} contains not {1,2}
	 * because {1,2} contains {1}.
	 */
	private boolean specialized_contains(RangeExclusion that){
		String methodName = "specialized_contains(ExclusionRangeSet)";
		logger.entering(sourceClass, Thread.currentThread().getName() +" "+ methodName);
		RangeExclusion r = (RangeExclusion)that;
		if ( !this.universe.equals(that.universe)){
			logger.severe(className + "->" + methodName + ": " +"checking containment in ExclusionRangeSets with incompatible universes" );
			throw new IllegalArgumentException(className + "->" + methodName + ": " + "checking containment in ExclusionRangeSets with incompatible universes" );
		}
		return r.excluded_range.contains(this.excluded_range);
	}


	/**
	 * Each known range class goes to its specialized method; a null or unknown argument throws.
	 */
	public boolean contains(Range that){
		String methodName = "contains(Range)";
		logger.entering(sourceClass, Thread.currentThread().getName() +" "+ methodName);
		if ( that == null ){
			logger.severe(className + "->" + methodName + ": " +"attempt to perform a range operation by using a null object." );
			throw new IllegalArgumentException(className + "->" + methodName + ": " + "attempt to perform a range operation by using a null object." );
		}
		if (that instanceof RangeCollection) return specialized_contains((RangeCollection)that);
		if (that instanceof UniversalRange) return specialized_contains((UniversalRange)that);
		if (that instanceof RangeSet) return specialized_contains((RangeSet)that);
		if (that instanceof RangeInterval) return specialized_contains((RangeInterval)that);
		if (that instanceof NullRange) return specialized_contains((NullRange)that);
		if (that instanceof RangeExclusion) return specialized_contains((RangeExclusion)that);
		logger.severe(className + "->" + methodName + ": " +"cannot perform operation on " +
								  this.getClass().getName() + " and " + that.getClass().getName() +
						  "." );
		throw new UnsupportedOperationException(className + "->" + methodName + ": " + "unsupported operation");
	}



	/**
	 * The complement of a complement is the wrapped range, which is returned as the field itself
	 * rather than a new object.
	 */
	public Range negate(){
		return excluded_range;
	}



	/**
	 * Equality is structural: the excluded ranges and the universes must both be equal by equals.
	 * A range of another class never equals an exclusion, even if it holds the same values.
	 */
	public boolean equals(Object obj){
		if (obj instanceof RangeExclusion){
			RangeExclusion r = (RangeExclusion)obj;
			if (this.excluded_range.equals(r.excluded_range) &&
				this.universe.equals(r.universe)) return true;
			else return false;
		} else return false;
	}

	/**
	 * Built from the same two fields that equals compares, so equal exclusions hash alike; the bit
	 * inversion separates the hash from a plain xor of the two.
	 */
	public int hashCode(){
		return ~excluded_range.hashCode() ^ universe.hashCode();
	}



	/**
	 * With an excluded range that prints as X, the text is " { Not  X}".
	 */
	public String toString(){
		String result = " { Not  ";
		result = result + excluded_range.toString();
		result = result + "}";
		return result;
	}

	/**
	 * Produces the same text as toString.
	 */
	public String getMessage(){
		String result = " { Not  ";
		result = result + excluded_range.toString();
		result = result + "}";
		return result;
	}


	/**
	 * Over a UniversalRange universe, the exclusion is empty only when it excludes a range equal
	 * to that universe. Otherwise, the emptiness of universe minus excluded range is reported.
	 */
	public boolean isEmpty() {
		if (universe instanceof UniversalRange){
			return universe.equals(excluded_range);
		} else return ((universe.minus(excluded_range)).isEmpty());
	}


	protected Range getExcluded_range(){
		return excluded_range;
	}


	/**
	 * Computes that minus this as the parts of that outside this universe, combined with the parts
	 * of that inside the excluded range. For example, [0,10] minus not [2,3] gives [0,10] minus
	 * the universe, together with [0,10] intersected with [2,3].
	 */
	protected Range subtractFrom(Range that) {
		Range r1 = that.minus(universe);
		Range r2 = that.intersection(excluded_range);
		return new RangeCollection(r1, r2);
	}



}
