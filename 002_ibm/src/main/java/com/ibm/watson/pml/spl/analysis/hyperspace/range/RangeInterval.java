/*
 * Models one interval of values, with open, closed or half-open ends and either end optionally at
 * the shared MINUS_INFINITY or PLUS_INFINITY markers, and implements the Range operations
 * evaluate, overlaps, contains, intersection, minus and isEmpty for it. All ordering goes through
 * the static compare. It checks the infinity markers by identity, then hands off to Calendar,
 * Comparable, equals or hash codes. Interval-against-interval cases are solved here by comparing
 * the four pairs of endpoints. For other Range kinds, the public methods either pass the question
 * to the other operand or route it to a type-specific private overload. isEmpty also treats two
 * open ends as empty when they are adjacent discrete values, and the other operations rely on that
 * to spot empty pieces built from exclusive bounds.
 */
package com.ibm.watson.pml.spl.analysis.hyperspace.range;

import com.ibm.watson.pml.spl.policy.analysis.util.AnalysisLogger;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * This class represents a single interval  
 * The interval may be closed, open or semi-open, and it may be specified so that
 * one or both its ends are infinite. 
 * Both ends are set by the user, and must be so that min ≤ max. 
 * If the user sets the minimum to minus infinity and the maximum to plus infinity,
 * an IllegalArgumentException is thrown.
 *
 * This class is immutable.
 */
public class RangeInterval extends Range {

	/**
	 * Fully qualified name used as the prefix of the log and exception messages below.
	 */
	public final static String className = RangeInterval.class
			.getName();
	private static Logger logger = AnalysisLogger.getSPLLogger()
			.getLogger();

	/**
	 * Short name passed to logger.entering and logger.exiting, unlike className, which prefixes
	 * messages.
	 */
	private final static String sourceClass = "RangeInterval";

	/**
	 * After construction neither bound is null, because the setters replace a null argument with
	 * MINUS_INFINITY or PLUS_INFINITY; the infinities are recognised throughout by identity (==),
	 * not by equals.
	 */
	private Object minimum, maximum;
	/**
	 * The setters force an inclusive flag to false at an infinite end. The constructor clears both
	 * flags when the bounds are equal and either end was asked to be exclusive, so a one-value
	 * interval is either the closed point [a, a] or reported empty.
	 */
	private boolean minInclusive = true;
	private boolean maxInclusive = true;




	// -------------------------------------------------------------------------
	// -------------------------- Constructors & factory methods  --------------------------
	// -------------------------------------------------------------------------
	/**
	 * This constructor creates an interval that
	 * contains the specified range of values
	 * 
	 * @param minimumValue - the smallest value that will be accepted by the
	 *            interval
	 * @param maximumValue - the largest value that will be accepted by the
	 *            interval
	 */
	public RangeInterval(Object minimumValue, Object maximumValue) {
		// Defaults to closed ends and a fresh UniversalRange as the universe.
		this (minimumValue, maximumValue, true, true, new UniversalRange());
	}

	/**
	 * This constructor creates an interval that
	 * contains the specified range of values
	 * 
	 * @param minimumValue - the smallest value that will be accepted by the
	 *            interval
	 * @param maximumValue - the largest value that will be accepted by the
	 *            interval
	 */
	public RangeInterval(Object minimumValue, Object maximumValue, boolean minIsInclusive, boolean maxIsInclusive) {
		this (minimumValue, maximumValue, minIsInclusive, maxIsInclusive, new UniversalRange());
	}

	public RangeInterval(Object minimumValue, Object maximumValue, boolean minIsInclusive, boolean maxIsInclusive, Range Universe) {
		super(Universe);

		final String methodName = "RangeInterval(Object, Object, boolean, boolean, Range)";
		logger.entering(sourceClass,  Thread.currentThread().getName() + " " +  methodName);

		// The bounds must be stored before the inclusive flags, because setMinInclusive and
		// setMaxInclusive test the stored minimum and maximum for the infinity markers.
		setMinimum (minimumValue);
		setMaximum (maximumValue);
		setMinInclusive (minIsInclusive);
		setMaxInclusive (maxIsInclusive);		

		// Checks the arguments as passed: the condition holds only when minimumValue is
		// MINUS_INFINITY and maximumValue is PLUS_INFINITY.
		if (!((minimumValue!=MINUS_INFINITY) || (maximumValue!=PLUS_INFINITY))) {
			logger.severe(className+"->"+methodName+"minimum and maximum both cannot be set to infinities.");
			throw new IllegalArgumentException(className+"->"+methodName + "minimum and maximum both cannot be set to infinities.");
		}

		// compare orders the infinities correctly, so, for example, min 5 and max 3 give 1 and the
		// constructor throws, while (MINUS_INFINITY, 3) gives -1 and is accepted.
		int minmax = compare(this.minimum, this.maximum);
		if (minmax>0) {
			logger.severe(className+"->"+methodName+"minimum is greater than maximum.");
			throw new IllegalArgumentException(className+"->"+methodName + "minimum is greater than maximum.");
		}

		// Example: RangeInterval(4, 4, true, false) ends with both flags false, and isEmpty then
		// reports true through its equal-bounds branch.
		if ((minmax==0) && (!(minIsInclusive) || !(maxIsInclusive))) {
			minInclusive = false;
			maxInclusive = false;

		}
		logger.exiting(sourceClass,  Thread.currentThread().getName() + " " + methodName);
	}

	/**
	 * Re-runs full validation on that's bounds, flags and universe; the bound objects and universe
	 * are shared by reference, not copied.
	 */
	public RangeInterval(RangeInterval that) {
		this (that.minimum, that.maximum, that.minInclusive, that.maxInclusive, that.universe); 
	}


	private void setMinimum (Object minimumValue) {

		final String methodName = "setMinimum(Object)";
		logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);

		// A null minimum means the interval is unbounded below.
		if (minimumValue==null) {
			minimumValue = MINUS_INFINITY;
		}

		// A bound that the universe does not accept is rejected with IllegalArgumentException
		// before it is stored.
		if (!universe.evaluate (minimumValue)) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.severe(className+"->"+methodName+"minimum is not in Universe");
			}
			throw new IllegalArgumentException (className+"->"+methodName +"minimum is not in Universe");
		}

		minimum = minimumValue;

		logger.exiting(sourceClass, Thread.currentThread().getName() + " " + methodName);

	}
	public Object getMinimum() {
		return this.minimum;
	}

	private void setMaximum(Object maximumValue) {
		final String methodName = "setMaximum(Object)";
		logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);

		// A null maximum means the interval is unbounded above.
		if (maximumValue==null) {
			maximumValue = PLUS_INFINITY;
		}

		if (!universe.evaluate (maximumValue)) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.severe(className + "->" + methodName + ": "+"maximum is not in Universe");
			}
			throw new IllegalArgumentException (className + "->" + methodName  + ": " +"maximum is not in Universe");
		}


		maximum = maximumValue;

		logger.exiting(sourceClass, Thread.currentThread().getName() + " " + methodName);
	}
	public Object getMaximum() {
		return this.maximum;
	}

	/**
	 * An infinite end cannot be included, whatever the caller requested.
	 */
	private void setMinInclusive(boolean minIsInclusive) {
		if (MINUS_INFINITY==minimum) {
			minInclusive = false;
		} else {
			minInclusive = minIsInclusive;    			
		}
	}

	public boolean isMinInclusive() {
		return minInclusive;
	}

	private void setMaxInclusive (boolean maxIsInclusive) {
		if (PLUS_INFINITY==maximum) {
			maxInclusive = false;
		} else {
			maxInclusive = maxIsInclusive;
		}
	}

	public boolean isMaxInclusive() {
		return maxInclusive;
	}




	/**
	 * Tests membership by comparing v with each finite bound, using a strict or non-strict test
	 * according to that end's inclusive flag; an infinite end imposes no test. v is always the
	 * second argument, so compare(maximum, v) >= 0 means v ≤ maximum. Example: for (2, 5], v = 5
	 * passes because compare(5, 5) is 0 and the test is >= 0, while v = 2 fails because compare(2,
	 * 2) is 0 and the test is < 0.
	 */
	@Override
	public boolean evaluate (Object v) {

		final String methodName = "evaluate(Object)";
		logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);

		// Null is rejected explicitly here, because compare would throw later with a less specific
		// message.
		if (v==null) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.severe(className + "->" + methodName + ": "+"null argument");
			}
			throw new IllegalArgumentException (className + "->" + methodName + ": "+"null argument");
		}

		// With both ends unbounded, any non-null value is a member.
		if ((minimum==MINUS_INFINITY) && (PLUS_INFINITY==maximum)) {
			return true;
		}

		// Unbounded below: only the maximum is checked.
		if (MINUS_INFINITY==minimum) {
			if (maxInclusive) {
				if (compare (maximum, v)>=0) {
					return true;
				} else {
					return false;
				}
			} else {
				if (compare (maximum, v)>0) {
					return true;
				} else {
					return false;
				}
			}
		}

		// Unbounded above: only the minimum is checked.
		if (PLUS_INFINITY==maximum) {
			if (minInclusive) {
				if (compare (minimum, v)<=0) {
					return true;
				} else {
					return false;
				}
			} else {
				if (compare (minimum, v)<0) {
					return true;
				} else {
					return false;
				}
			}
		}

		// Both ends are finite from here on; the four flag combinations are handled in turn,
		// ending with the fully open case.
		if (minInclusive) {
			if (maxInclusive) {
				if (compare (minimum, v)<=0 && (compare (maximum, v)>=0)) {
					return true;
				} else {
					return false;
				}
			} else {
				if (compare (minimum, v)<=0 && compare (maximum, v)>0) {
					return true;
				} else {
					return false;
				}    				
			}			
		}

		if (maxInclusive) {
			if (compare (minimum, v)<0 && compare (maximum, v)>=0) {
				return true;
			} else {
				return false;
			}			
		}


		if (compare (minimum, v)<0 && compare (maximum, v)>0) {
			return true;
		} else {
			return false;
		}


	}

	/**
	 * Compares each bound of this with each bound of that. When this starts where that ends, or
	 * ends where that starts, the two touch at one point and share it only if both touching ends
	 * are inclusive. Otherwise the candidate common part runs from the later minimum to the
	 * earlier maximum, with the flags of the bounds chosen, and is tested with isEmpty. That way,
	 * adjacent discrete bounds such as integers (3, 4) count as no overlap.
	 */
	private boolean specialized_overlaps (RangeInterval that) {

		int minmin = compare (this.minimum, that.minimum);
		int minmax = compare (this.minimum, that.maximum);
		int maxmin = compare (this.maximum, that.minimum);
		int maxmax = compare (this.maximum, that.maximum);

		// this lies entirely to the right of that.
		if (minmax>0) {
			return false;
		}

		if (minmax==0) {
			if (this.minInclusive && that.maxInclusive) {
				return true;
			} else {
				return false;
			}
		}

		// this lies entirely to the left of that.
		if (maxmin<0) {
			return false;
		}

		// Example: this = [1, 3] and that = (3, 5] meet at 3, but that excludes it, so the result
		// is false.
		if (maxmin==0) {
			if (this.maxInclusive && that.minInclusive) {
				return true;
			} else {
				return false;
			}
		}

		RangeInterval common_interval;
		// this starts first; if it also ends later (maxmax > 0), then that lies inside this, and
		// the answer is only whether that is non-empty.
		if (minmin <0) {
			if (maxmax>0) {
				return (!(that.isEmpty()));
			} else if (maxmax<0) {
				common_interval = new RangeInterval (that.minimum, this.maximum, that.minInclusive, this.maxInclusive);
				if (common_interval.isEmpty()) {
					return false;
				} else {
					return true;
				}
			} else {
				// Equal maxima: the shared maximum belongs to the common part only when both
				// intervals include it.
				common_interval = new RangeInterval 
						(that.minimum, this.maximum, that.minInclusive, that.maxInclusive && this.maxInclusive);
				if (common_interval.isEmpty()) {
					return false;
				} else {
					return true;
				}
			}
		} else if (minmin >0) {
			if (maxmax<0) {
				return (!(this.isEmpty()));
			} else if (maxmax>0) {
				common_interval = new RangeInterval (this.minimum, that.maximum, this.minInclusive, that.maxInclusive);
				if (common_interval.isEmpty()) {
					return false;
				} else {
					return true;
				}
			} else {
				common_interval = new RangeInterval
						(this.minimum, that.maximum, this.minInclusive, that.maxInclusive && this.maxInclusive);
				if (common_interval.isEmpty()) {
					return false;
				} else {
					return true;
				}
			}
		} else {
			//minmin = 0
			if (maxmax==0) {
				// Identical bounds: each shared end is included only if both intervals include it.
				common_interval = new RangeInterval (this.minimum, this.maximum, 
						this.minInclusive&&that.minInclusive, this.maxInclusive&&that.maxInclusive);
				if (common_interval.isEmpty()) {
					return false;
				} else {
					return true;
				}


			} else if (maxmax<0){
				common_interval = new RangeInterval (this.minimum, this.maximum, 
						this.minInclusive&&that.minInclusive, this.maxInclusive);
				if (common_interval.isEmpty()) {
					return false;
				} else {
					return true;
				}
			} else {
				//maxmax>0
				common_interval = new RangeInterval (this.minimum, that.maximum, 
						this.minInclusive&&that.minInclusive, that.maxInclusive);
				if (common_interval.isEmpty()) {
					return false;
				} else {
					return true;
				}   			    			
			}
		}
	}


	/**
	 * An interval against another interval is answered here. For the other known Range kinds the
	 * question is passed to that with the operands swapped, since overlap is symmetric; an unknown
	 * subclass raises UnsupportedOperationException.
	 */
	@Override
	public boolean overlaps (Range that) {

		final String methodName = "overlaps(Range)";
		logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);

		if (that == null) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.severe(className + "->" + methodName + ": "+"null argument");
			}
			throw new IllegalArgumentException (className + "->" + methodName + ": "+"null argument");
		}

		if (that instanceof RangeInterval) {
			return specialized_overlaps ((RangeInterval) that);
		} else if (that instanceof RangeCollection) {
			return that.overlaps (this);
		} else if (that instanceof RangeSet) {
			return that.overlaps (this);
		} else if (that instanceof RangeExclusion) {
			return that.overlaps (this);
		} else if (that instanceof NullRange) {
			return that.overlaps (this);
		} else if (that instanceof UniversalRange) {
			return that.overlaps (this);
		} else {
			throw new UnsupportedOperationException (className+"->"+methodName + ": "+ "cannot perform operation on "+ getClass().getName()+" and "+that.getClass().getName());
		}

	}


	/**
	 * Decides whether every value of that lies in this. Where an end of that reaches past the
	 * matching end of this, it builds the leftover piece of that beyond this's bound, with this's
	 * inclusive flag inverted, and accepts only if that piece is empty. That way, discrete
	 * adjacency counts as containment: integers [1, 5] contain (0, 5], because the left leftover
	 * (0, 1) is empty.
	 */
	private boolean specialized_contains (RangeInterval that) {

		int minmin = compare (this.minimum, that.minimum);
		int minmax = compare (this.minimum, that.maximum);
		int maxmin = compare (this.maximum, that.minimum);
		int maxmax = compare (this.maximum, that.maximum);

		// this starts after that ends, so no value of that can be covered.
		if (minmax>0) {
			return false;
		}

		// this's minimum equals that's maximum. If that includes the point, this must include it
		// too, and the rest of that, rebuilt with an open right end, must be empty; otherwise
		// containment holds only when that is empty.
		if (minmax==0) {
			if (that.maxInclusive) {
				if (this.minInclusive == false) {
					return false;
				}
				RangeInterval left_interval = new RangeInterval (that.minimum, that.maximum, that.minInclusive, false);
				return left_interval.isEmpty();
			} else {
				return that.isEmpty();
			}
		}

		if (maxmin<0) {
			return false;
		}

		// Mirror case: this's maximum equals that's minimum.
		if (maxmin==0) {
			if (that.minInclusive) {
				if (this.maxInclusive==false) {
					return (false);
				}
				RangeInterval right_interval = new RangeInterval (that.minimum, that.maximum, false, that.maxInclusive);
				return right_interval.isEmpty();
			} else {
				return that.isEmpty();
			}
		}

		// this starts strictly before that, so only the right ends matter.
		if (minmin<0) {
			if (maxmax>0) {
				return true;
			} 
			if (maxmax<0) {
				// Example on integers: this = [0, 4] and that = [1, 5) leave the piece (4, 5),
				// which is empty, so the result is true; with this = [0, 4) the piece is [4, 5)
				// and the result is false.
				RangeInterval right_interval = new RangeInterval (this.maximum, that.maximum, !(this.maxInclusive), that.maxInclusive);
				return right_interval.isEmpty();
			} 
			// Equal maxima: containment fails only when that includes the shared maximum and this
			// does not.
			if (that.maxInclusive && !(this.maxInclusive)) {
				return false;
			} 
			return true;
		}

		if (minmin>0) {
			// that starts before this; the part of that left of this's minimum must be empty
			// before the right end is checked.
			RangeInterval left_interval = new RangeInterval (that.minimum, this.minimum, that.minInclusive, !(this.minInclusive));
			if (!(left_interval.isEmpty())) {
				return false;
			}
			if (maxmax<0) {
				RangeInterval right_interval = new RangeInterval (this.maximum, that.maximum, !(this.maxInclusive), that.maxInclusive);
				return right_interval.isEmpty();
			}
			if (maxmax>0) {
				return true;
			} else {
				if (that.maxInclusive && !(this.maxInclusive)) {
					return false;
				} else {
					return true;
				}
			}
		}

		//minmin ==0
		if (that.minInclusive && !(this.minInclusive)) {
			// Equal minima, but that includes the shared minimum and this does not.
			return false;
		}
		if (maxmax==0) {
			if (that.maxInclusive && !(this.maxInclusive)) {
				return false;
			} else {
				return true;
			}
		}
		if (maxmax<0) {
			RangeInterval right_interval = new RangeInterval (this.maximum, that.maximum, !(this.maxInclusive), that.maxInclusive);
			return right_interval.isEmpty();
		}
		//maxmax>0
		return true;    
	}


	/**
	 * A set, collection, null range or exclusion decides for itself whether it lies inside this,
	 * through isContainedIn.
	 */
	private boolean specialized_contains (RangeCollection that) {
		return (that.isContainedIn(this));
	}

	private boolean specialized_contains (RangeSet that) {
		return (that.isContainedIn(this));
	}

	private boolean specialized_contains (NullRange that) {
		return (that.isContainedIn(this));

	}    

	/**
	 * An interval is reported as not containing the universal range.
	 */
	private boolean specialized_contains (UniversalRange that) {
		that.isEmpty();
		return false;
	}


	private boolean specialized_contains (RangeExclusion that) {
		return (that.isContainedIn(this));
	}


	/**
	 * Dispatches on the runtime type of that to the matching private overload; types outside the
	 * six known kinds are rejected with UnsupportedOperationException.
	 */
	@Override
	public boolean contains (Range that) {

		final String methodName = "contains(Range)";
		logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);

		if (that instanceof RangeCollection) {
			return specialized_contains ((RangeCollection) that);
		} else if (that instanceof UniversalRange) {
			return specialized_contains ((UniversalRange) that);
		} else if (that instanceof RangeSet) {
			return specialized_contains ((RangeSet) that);
		} else if (that instanceof RangeInterval) {
			return specialized_contains ((RangeInterval) that);
		} else if (that instanceof NullRange) {
			return specialized_contains ((NullRange) that);			
		} else if (that instanceof RangeExclusion) {
			return specialized_contains ((RangeExclusion) that);			
		} else {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.severe(className + "->" + methodName + ": "+ "cannot perform operation on "+ getClass().getName()+" and "+that.getClass().getName());
			}
			throw new UnsupportedOperationException(className + "->" + methodName + ": "+ "unsupported operation");
		}

	}



	/**
	 * Takes the later minimum and the earlier maximum, ANDing the inclusive flags where the two
	 * bounds tie. It returns NullRange if the result is inverted, or is a single point without
	 * both ends included. cmax compares in the opposite order to cmin, so cmax < 0 selects
	 * that.maximum as the smaller value. Example: [1, 5) ∩ [3, 9] gives cmin = -1, so the minimum
	 * is 3 inclusive, and cmax = 1, so the maximum is 5 exclusive: [3, 5).
	 */
	private Range specialized_intersection (RangeInterval that) {

		Object resultMin, resultMax;
		boolean resultMinInclusive, resultMaxInclusive;

		int cmin = compare (this.minimum, that.minimum);
		int cmax = compare (that.maximum, this.maximum);
		if (cmin < 0) {
			resultMin = that.minimum;
			resultMinInclusive = that.minInclusive;
		} else if (cmin > 0) {
			resultMin = this.minimum;
			resultMinInclusive = this.minInclusive;
		} else {
			//cmin==0
			resultMin = that.minimum;
			resultMinInclusive = this.minInclusive&&that.minInclusive;
		}


		if (cmax < 0) {
			resultMax = that.maximum;   			
			resultMaxInclusive = that.maxInclusive;
		} else if (cmax > 0) {
			resultMax = this.maximum;
			resultMaxInclusive = this.maxInclusive;
		} else {
			//cmax == 0
			resultMax = that.maximum;
			resultMaxInclusive = this.maxInclusive && that.maxInclusive;   			
		}

		// isEmpty is not consulted here, so a discretely empty result such as integers (3, 4)
		// comes back as a RangeInterval whose isEmpty is true, not as NullRange.
		int resultMinMax = compare (resultMin, resultMax);
		if (resultMinMax > 0 ) {
			return new NullRange ();
		} else if (resultMinMax == 0) {
			if (!(resultMinInclusive && resultMaxInclusive)) {
				return new NullRange ();
			} else {
				// Both flags are necessarily true in this branch; the result is the closed point,
				// with the universe narrowed to the intersection of both universes.
				return new RangeInterval (resultMin, resultMax, true, true, this.universe.intersection(that.universe));
			}
		} else {
			return new RangeInterval (resultMin, resultMax, resultMinInclusive, resultMaxInclusive, this.universe.intersection(that.universe));
		}

	}

	/**
	 * An interval against another interval is computed here; for the other known kinds the call is
	 * passed to that with the operands swapped, and any other type throws
	 * UnsupportedOperationException.
	 */
	@Override
	public Range intersection (Range that) {

		final String methodName = "intersection(Range)";
		logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);

		if (that == null) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.severe(className + "->" + methodName + ": "+"null argument");
			}
			throw new IllegalArgumentException (className + "->" + methodName + ": "+"null argument");
		}

		if (that instanceof RangeInterval) {
			return specialized_intersection ((RangeInterval) that);    		
		} else if (that instanceof RangeCollection) {
			return that.intersection (this);
		} else if (that instanceof RangeSet) {
			return that.intersection (this);
		} else if (that instanceof RangeExclusion) {
			return that.intersection (this);
		} else if (that instanceof UniversalRange) {
			return that.intersection (this);
		} else if (that instanceof NullRange) {
			return that.intersection (this);
		}
		if (logger.isLoggable(Level.SEVERE)) {
			logger.severe(className + "->" + methodName + ": "+ "cannot perform operation on "+ getClass().getName()+" and "+that.getClass().getName());
		}
		throw new UnsupportedOperationException(className + "->" + methodName + ": "+ "cannot perform operation on "+ getClass().getName()+" and "+that.getClass().getName());


	}


	private Range specialized_minus (RangeCollection that) {
		return that.subtractFrom (this);
	}

	/**
	 * Removes that from this. It returns a copy of this when they are disjoint, and a copy with
	 * one end made exclusive when they share only an end point. Otherwise it builds up to two
	 * pieces: r1 is the part of this left of that, and r2 is the part right of it, each taking the
	 * inverted inclusive flag of that's boundary. Example: [0, 10] minus [3, 5) gives r1 = [0, 3)
	 * and r2 = [5, 10], returned together as a RangeCollection.
	 */
	private Range specialized_minus (RangeInterval that) {

		final String methodName =  "specialized_minus(RangeInterval)";
		logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);

		if (that == null) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.severe(className + "->" + methodName + ": "+"null argument");
			}
			throw new IllegalArgumentException (className + "->" + methodName + ": "+"null argument");
		}

		// Removing an empty interval leaves this unchanged.
		if (that.isEmpty()) {
			return new RangeInterval(this);
		}

		// that ends before this starts.
		int maxmin = compare (that.maximum, this.minimum);
		if (maxmin < 0) {
			return new RangeInterval(this);
		}

		int minmax = compare (that.minimum, this.maximum);
		if (minmax > 0) {
			return new RangeInterval(this);
		}

		// that ends exactly at this's minimum. Only that point can be removed, and only if both
		// intervals include it; a this that is the single point becomes NullRange.
		if (maxmin == 0) {
			if (that.maxInclusive && this.minInclusive) {

				if ((compare(minimum, maximum))==0) {
					return new NullRange();
				} else {

					return new RangeInterval (this.minimum, this.maximum, false, this.maxInclusive, universe);
				}
			}
			return new RangeInterval(this);
		}

		// Mirror case: that starts exactly at this's maximum.
		if (minmax == 0) {

			if (this.maxInclusive && that.minInclusive) {
				if ((compare(minimum, maximum))==0) {
					return new NullRange();
				} else {
					return new RangeInterval (this.minimum, this.maximum, this.minInclusive, false, universe);
				}
			}
			return new RangeInterval(this);

		}

		RangeInterval r1, r2;
		int minmin = compare (that.minimum, this.minimum);	
		r1 = r2 = null;
		// Equal minima: the shared minimum survives as the point [min, min] only when this
		// includes it and that does not.
		if (minmin==0) {
			if (this.minInclusive && !(that.minInclusive)) {
				r1 = new RangeInterval (this.minimum, this.minimum, true, true, universe);
			}
		}
		else if (minmin>0) {
			r1 = new RangeInterval (this.minimum, that.minimum, this.minInclusive, ! that.minInclusive, universe);
		}

		int maxmax = compare (that.maximum, this.maximum);
		// Equal maxima: the shared maximum survives as a single point under the same rule.
		if (maxmax==0) {
			if (this.maxInclusive && !(that.maxInclusive)) {
				r2 = new RangeInterval (this.maximum, this.maximum, true, true, universe);   			
			}
		}
		else if (maxmax<0) {
			r2 = new RangeInterval (that.maximum, this.maximum, ! that.maxInclusive, this.maxInclusive, universe);   			
		}
		// Neither piece exists, so that covers all of this.
		if ((r1==null) && (r2==null)) {
			return (new NullRange());
		} 
		if (r1==null) {
			return r2;   			
		}

		if (r2==null) {
			return r1;
		}
		return (new RangeCollection (r1, r2));


	}

	/**
	 * Subtracting the universal range leaves nothing.
	 */
	private Range specialized_minus (UniversalRange that) {
		that.isEmpty();
		return (new NullRange());
	}

	/**
	 * Subtracting the null range leaves this unchanged.
	 */
	private Range specialized_minus (NullRange that) {
		that.isEmpty();
		return ((Range) this.clone());
	}

	/**
	 * Walks the set's elements in sorted order, skipping those outside this, and cuts this at each
	 * one. The part from the running minimum up to the element, with the element excluded, is
	 * kept, and the element becomes the new exclusive minimum. Example: [0, 10] minus {3, 7}
	 * yields [0, 3), (3, 7) and (7, 10].
	 */
	private Range specialized_minus (RangeSet rangeSet) {

		final String methodName = "specialized_minus(RangeSet)";
		logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);

		if (rangeSet.isEmpty()) {
			return ((Range)(this.clone()));
		}

		Object[] entries;
		try {
			// Sorting compares the elements with each other, so a ClassCastException from
			// incomparable elements is turned into IllegalArgumentException.
			entries = rangeSet.sortedList();
		} catch (ClassCastException e) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.severe(className + "->" + methodName + ": "+ "the passed set contains elements that cannot be compared," + " and yet an attempt is made to subtract them from an interval.");
			}
			throw new IllegalArgumentException (className + "->" + methodName + ": "+ "the passed set contains elements that cannot be compared," + " and yet an attempt is made to subtract them from an interval.");
		}

		Object min = this.minimum;
		Object max = this.maximum;

		boolean minIncluded = this.minInclusive;
		boolean maxIncluded = this.maxInclusive;

		// Pieces are collected in a HashSet, so they are stored through RangeInterval's equals and
		// hashCode and carry no order.
		Collection v= new HashSet ();

		for (int i = 0; i < entries.length; i++) {
			Object element;
			element = entries [i];

			if (!(this.evaluate (element))) {
				continue;
			}

			//At this point, we know that the element is in this. 
			if (compare (element, min) == 0) {
				minIncluded = false;
				continue;
			}
			int elementmax = compare (element, max);

			// An element equal to the maximum only removes that end. The walk stops there because
			// the remaining sorted elements are not smaller.
			if (elementmax == 0) {
				maxIncluded = false;
				break;
			}
			if (elementmax >= 0) {
				break;
			}
			//At this point, we know that the element lies strictly inside the remaining interval,
			//since the call to this.evaluate above returned true.
			//We also know that the element is not the minimum of the interval since we have already
			//ensured the comparison to be non zero above.
			//Therefore, the part left of the element is kept and the element becomes the new minimum.
			final RangeInterval intvl = new RangeInterval 
					(min, element, minIncluded, false, this.universe);
			minIncluded = false;
			min = element;
			if (!(intvl.isEmpty())) {    				
				v.add (intvl);
			}
		} 

		// The last piece runs from the final cut to the maximum. When they coincide, it survives
		// only as a closed point with both ends still included.
		if (compare(min, max) !=0) {
			RangeInterval intvl = new RangeInterval (min, max, minIncluded, maxIncluded, this.universe);
			if (!(intvl.isEmpty())) {
				v.add (intvl);
			}
		} else if (minIncluded && maxIncluded) {
			RangeInterval intvl = new RangeInterval (min, min, true, true, this.universe);
			v.add (intvl);
		}



		// The result is a RangeCollection for several pieces, the single piece itself for one, and
		// NullRange when nothing is left.
		if (v.size() >1) {
			return new RangeCollection (v);
		} else if (v.size() ==1) {
			return  (Range) (v.toArray())[0];
		} else {
			return new NullRange();
		}

	}


	/**
	 * The exclusion computes the difference itself through subtractFrom.
	 */
	private Range specialized_minus (RangeExclusion that) {
		return that.subtractFrom(this);
	}

	/**
	 * Rejects null, then dispatches on the runtime type of that to the matching private overload;
	 * unknown subclasses throw UnsupportedOperationException.
	 */
	@Override
	public Range minus (Range that) {

		final String methodName = "minus(Range)";
		logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);

		if (that == null) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.severe(className + "->" + methodName + ": "+"null argument");
			}
			throw new IllegalArgumentException (className + "->" + methodName + ": "+"null argument");
		}

		if (that instanceof RangeCollection) {
			return specialized_minus ((RangeCollection) that);
		} else if (that instanceof UniversalRange) {
			return specialized_minus ((UniversalRange) that);
		} else if (that instanceof RangeSet) {
			return specialized_minus ((RangeSet) that);
		} else if (that instanceof RangeInterval) {
			return specialized_minus ((RangeInterval) that);
		} else if (that instanceof NullRange) {
			return specialized_minus ((NullRange) that);			
		} else if (that instanceof RangeExclusion) {
			return specialized_minus ((RangeExclusion) that);			
		} else {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.severe(className + "->"+methodName + ": "+ "cannot perform operation on "+ getClass().getName()+" and "+that.getClass().getName());
			}
			throw new UnsupportedOperationException(className + "->"+methodName + ": "+ "cannot perform operation on "+ getClass().getName()+" and "+that.getClass().getName());
		}    	

	}


	/**
	 * Renders bracket notation such as "[1, 5)" or "(-Inf, 3]"; an infinite end prints with a
	 * round bracket because its flag is forced false.
	 */
	@Override
	public String toString() {
		String minimumString = null;
		if (minimum == MINUS_INFINITY) {
			minimumString = "-Inf";
		} else {
			minimumString = minimum.toString();
		}
		String maximumString = null;
		if (maximum == PLUS_INFINITY) {
			maximumString = "+Inf";
		} else {
			maximumString = maximum.toString();
		}
		String result = (minInclusive?"[":"(")+minimumString+", "+maximumString+(maxInclusive?"]":")");
		return result;
	}

	/**
	 * Produces the same text as toString.
	 */
	@Override
	public String getMessage() {
		String minimumString = null;
		if (minimum == MINUS_INFINITY) {
			minimumString = "-Inf";
		} else {
			minimumString = minimum.toString();
		}
		String maximumString = null;
		if (maximum == PLUS_INFINITY) {
			maximumString = "+Inf";
		} else {
			maximumString = maximum.toString();
		}
		String result = (minInclusive?"[":"(")+minimumString+", "+maximumString+(maxInclusive?"]":")");
		return result;    	
	}

	/**
	 * Two intervals are equal when their universes are equal and each contains the other. Because
	 * containment uses isEmpty, bounds that cover the same discrete values compare equal: integers
	 * [1, 3] and (0, 4) are equal.
	 */
	@Override
	public boolean equals (Object o) {

		if (!(o instanceof RangeInterval)) {
			return false;
		}

		RangeInterval r = (RangeInterval) o;
		if (!(universe.equals(r.universe))) {
			return false;
		}

		if (!(this.contains(r))) {
			return false;
		}

		if (!(r.contains(this))) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		// Equality is by content, so the hash uses only the universe, which equal intervals share.
		return (universe.hashCode());
	}


	/**
	 * This is a naive Comparator implementation for per use in this class. The main concern 
	 * with this implementation is that it assumes that one and two are instances of the same 
	 * class.
	 * 
	 * @param one First Object to compare
	 * @param two Second Object to compare
	 * @return +1 if one>two, -1 if one&lt;two, 0 if one==two. These are returned by honoring 
	 * the respective Comparable interfaces of one and two if they exist. If one does not exist, 
	 * then -1 is returned if one.hashCode()&lt;two.hashCode(), and 1 otherwise.
	 */
	protected static int compare (Object one, Object two) {

		// The infinity markers are checked first, by identity, so they order correctly against any
		// value: compare(MINUS_INFINITY, 7) is -1 and compare(7, PLUS_INFINITY) is -1. Callers use
		// only the sign of the result, since compareTo may return any magnitude.
		final String methodName = "compare(Object, Object)";
		logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);

		// Null cannot be ordered, so it is rejected here; the setters' null-to-infinity conversion
		// keeps null out of stored bounds.
		if (one==null || two==null) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.severe(className + "->" + methodName + ": "+ "do not know how to compare a null value to another Object in RangeInterval.");				
			}
			throw new IllegalArgumentException (className + "->" + methodName + ": "+ "do not know how to compare a null value to another Object in RangeInterval.");
		}

		if (one==MINUS_INFINITY) {
			if (two==MINUS_INFINITY) {
				return 0;
			}
			return -1;
		}
		if (two==MINUS_INFINITY) {
			return 1;
		}

		if (one==PLUS_INFINITY) {
			if (two==PLUS_INFINITY) {
				return 0;
			}
			return 1;
		}
		if (two==PLUS_INFINITY) {
			return -1;
		}		

		// Calendars are ordered by before, equals and after. If none holds, for example equal
		// instants with different calendar settings, control falls through to Calendar's
		// compareTo.
		if ((one instanceof Calendar) && (two instanceof Calendar)) {
			if (((Calendar) one).before ((Calendar) two)) {
				return -1;
			}
			if (((Calendar) one).equals ((Calendar) two)) {
				return 0;
			}
			if (((Calendar) one).after ((Calendar) two)) {
				return 1;
			}
		}

		// Mixed Comparable types, such as Integer against Long, can throw ClassCastException from
		// compareTo.
		if ((one instanceof Comparable) && (two instanceof Comparable)) {
			return ((Comparable) one).compareTo (two);
		}

		if (one.equals(two)) {
			return 0;
		}

		// Objects that are neither comparable nor equal are ordered by their hash codes.
		if (one.hashCode()<two.hashCode()) {
			return -1;
		}
		return 1;
	}

	/**
	 * An interval is empty when it is inverted, or is a point without both ends included. It is
	 * also empty when both ends are open and finite and no value lies between them. For Double,
	 * Float, BigDecimal, Date and Calendar that last test returns false. For integer types,
	 * BigInteger, Character, String and Discrete it means the maximum is the successor of the
	 * minimum. Example: integers (3, 4) are empty, while (3, 5) is not.
	 */
	@Override
	public boolean isEmpty() {

		int minmax = compare(this.minimum, this.maximum);

		if (minmax > 0) {
			return true;
		}

		if (minmax == 0) {
			if (minInclusive && maxInclusive) {
				return false;
			} else {
				return true;
			}
		}

		// With min < max and one end included, that end's value is a member.
		if (minInclusive || maxInclusive) {
			return false;
		}

		//We know from the above code that minInclusive and maxInclusive are false, 
		// yet one of minimum and maximum is not equal to infinity.
		//So we check that case first

		if (this.minimum == MINUS_INFINITY) {
			return false;
		}

		if (this.minimum == PLUS_INFINITY) {
			return true;
		}

		if (this.maximum == MINUS_INFINITY) {
			return true;
		}

		if (this.maximum == PLUS_INFINITY) {
			return false;
		}		

		//We know for sure that both this.minimum and this.maximum are real objects now 
		// and not infinities.
		//We will infer what types they belong to.

		Class common_class = inferElementClass (minimum, maximum);   		

		if (common_class.equals (Double.class) ||
				common_class.equals (BigDecimal.class)||
				common_class.equals (Float.class)||				
				common_class.equals (Date.class)||
				common_class.equals (Calendar.class)) {
			return false;
		}

		final long min, max;
		// All fixed-width integer types are compared through longValue; a difference of exactly 1
		// means the two open ends are adjacent integers.
		if (common_class.equals (Integer.class)||
				common_class.equals (Short.class)||
				common_class.equals (Byte.class)||
				common_class.equals (Long.class)) {

			min = ((Number) this.minimum).longValue();
			max = ((Number) this.maximum).longValue();

			long diff = max - min;
			if (diff == 1) {
				return true;
			}
			return false;
		}

		if (common_class.equals(BigInteger.class)) {
			BigInteger diff = ((BigInteger) this.maximum).subtract ((BigInteger) this.minimum);   			
			return (diff.equals(BigInteger.ONE));
		}

		if (common_class.equals(Character.class)) {

			int diff = ((Character) this.maximum).charValue() - ((Character) this.minimum).charValue();
			if (diff==1) {
				return true;
			}
			return false;
		}

		if (common_class.equals(String.class)) {

			String maxString = (String) this.maximum;
			String minString = (String) this.minimum;

			int maxLength = maxString.length();
			int minLength = minString.length();

			int lengthdiff = maxLength-minLength;   			

			if (lengthdiff == 0) {
				// For equal-length strings the interval is empty when only the last character
				// differs by one, e.g. ("ab", "ac") exclusive on both ends has nothing between.
				// This compares the prefixes before the last character.
				if (maxString.substring(0, maxLength-1).equals(minString.substring(0, minLength-1))) {
					if (((int) maxString.charAt(maxLength-1))-((int) minString.charAt(minLength-1)) ==1) {
						return true;
					}
				}
				return false;
			}

			// A one-longer maximum counts as adjacent only when the minimum ends in
			// Character.MAX_VALUE and the maximum ends in character zero. A minimum shorter than
			// two characters has no such prefix and is not adjacent.
			if (lengthdiff==1) {

				if (minLength < 2 || !(maxString.substring(0, maxLength-3).equals(minString.substring(0, minLength-2)))) {
					return false;
				}

				if (((int) minString.charAt(minLength-1)) != Character.MAX_VALUE) {
					return false;
				}

				if (((int) maxString.charAt(maxLength-1)) != 0) {
					return false;
				}
				return true;
			}
			return false;
		}

		// Any class implementing Discrete supplies its own successor through getNext.
		if (Discrete.class.isAssignableFrom (common_class)) {
			return ((Discrete) this.minimum).getNext().equals (this.maximum);
		}

		// Any other type is treated as having values between distinct bounds.
		return false;

	}

	/**
	 * Picks the class that selects isEmpty's adjacency rule. It uses the finite bound's class when
	 * the other bound is infinite, and the class of one bound when the other is an instance of it.
	 * Otherwise it returns the nearest common superclass, found by walking the maximum's
	 * superclass chain against the collected superclasses of the minimum. Example: Integer and
	 * Long give Number, which isEmpty does not list.
	 */
	private static Class inferElementClass (Object minimumElement, Object maximumElement) {

		final String methodName = "inferElementClass(Object, Object)";
		logger.entering (sourceClass, Thread.currentThread().getName() + " " +  methodName);

		final Class impliedClass;

		// Both bounds being infinity markers leaves no element class to infer.
		if (((minimumElement==MINUS_INFINITY) || (minimumElement==PLUS_INFINITY)) &&
				((maximumElement==MINUS_INFINITY) || (maximumElement==PLUS_INFINITY))) {
			if (true) {logger.severe (className+"->"+methodName+": "+"both boundaries are set to INFINITY." + " degenerate interval.");}
			throw new IllegalArgumentException (className+"->"+methodName+": "+"both boundaries are set to INFINITY." + " degenerate interval.");
		}

		if ((minimumElement==MINUS_INFINITY) || (minimumElement==PLUS_INFINITY)) {
			impliedClass = maximumElement.getClass();
			return impliedClass;
		}

		if ((maximumElement==MINUS_INFINITY) || (maximumElement==PLUS_INFINITY)) {
			impliedClass = minimumElement.getClass();
			return impliedClass;
		}

		// If the maximum is an instance of the minimum's class, whether the same class or a
		// subclass, the minimum's class is used.
		if (minimumElement.getClass().isInstance (maximumElement)) {
			impliedClass = minimumElement.getClass();
			return impliedClass;
		}

		if (maximumElement.getClass().isInstance (minimumElement)) {
			impliedClass = maximumElement.getClass();
			return impliedClass;
		}

		// Find the closest superclass of the maximum's class that is also a superclass of the minimum's class.
		final HashSet minimumSuperClasses = new HashSet();
		Class superClass, minimumClass;
		minimumClass = minimumElement.getClass();
		while (minimumClass!=null) {
			superClass = minimumClass.getSuperclass();
			minimumSuperClasses.add (superClass);
			minimumClass = superClass;
		}

		Class maximumSuperClass = maximumElement.getClass().getSuperclass();
		while (true) {
			if (minimumSuperClasses.contains (maximumSuperClass)) {
				impliedClass = maximumSuperClass;
				break;
			}
			maximumSuperClass = maximumSuperClass.getSuperclass();
		}
		return impliedClass;
	}

}
