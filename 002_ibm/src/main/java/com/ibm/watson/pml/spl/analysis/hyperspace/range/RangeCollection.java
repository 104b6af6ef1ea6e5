/*
 * Represents the union of several ranges that share one universe, stored as a hash set of member
 * ranges. Both public constructors replace nested collections with their members and reject
 * members whose universes differ. contains, overlaps, intersection and minus dispatch on the
 * argument's runtime class: RangeCollection, UniversalRange and NullRange get dedicated helpers,
 * RangeSet, RangeInterval and RangeExclusion are handled member by member, and any other class
 * raises UnsupportedOperationException. Intersection and minus results become a NullRange, a
 * single range or a new collection, depending on how many non-empty parts remain.
 */
package com.ibm.watson.pml.spl.analysis.hyperspace.range;

import com.ibm.watson.pml.spl.policy.analysis.util.AnalysisLogger;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Logger;

public class RangeCollection extends Range {
	public static final String className = RangeCollection.class.getName();
	
	private static Logger logger = AnalysisLogger.getSPLLogger().getLogger();
	
	private static final String sourceClass = "RangeCollection";
	
	/**
	 * Members are compared with their own equals and hashCode, so equal members collapse into one
	 * entry.
	 */
	protected Set ranges;
	
	
	public RangeCollection(Range r1, Range r2) {
		super(r1.universe);
		final String methodName = "RangeCollection(Range, Range)";
		logger.entering(
				sourceClass,
				Thread.currentThread().getName() + " " + methodName);
		
		// Both ranges must live in the same universe, checked with the universes' own equals; r1
		// and r2 must be non-null.
		if (!(r2.universe.equals(r1.universe))) {
			logger.severe(className + "->" + methodName + ": "
					+ "RangeCollection creation with ranges of unequal universes");
			throw new IllegalArgumentException(className + "->" + methodName
					+ ": " + "RangeCollection creation with ranges of unequal universes");
		}
		
		ranges = new HashSet(2);
		
		// A universal member absorbs everything else, so the set then holds just one fresh
		// UniversalRange; otherwise a NullRange in r1, or else in r2, is left out and only the
		// other argument's ranges are kept.
		if (r1 instanceof UniversalRange || r2 instanceof UniversalRange) {
			ranges.add(new UniversalRange());
		}
		else if (r1 instanceof NullRange) {
			if (r2 instanceof RangeCollection)
				ranges.addAll(((RangeCollection)r2).ranges);
			else
				ranges.add(r2);
		}

		else if (r2 instanceof NullRange) {
			if (r1 instanceof RangeCollection)
				ranges.addAll(((RangeCollection)r1).ranges);
			else
				ranges.add(r1);
		}
		
		else {
			// Collections are unpacked so the set stays flat: for example {a, b} joined with c
			// gives members a, b and c, and a member equal to one already present is stored once.
			if (r1 instanceof RangeCollection) {
				ranges.addAll(((RangeCollection)r1).ranges);
			}
			else {
				ranges.add(r1);
			}
			if (r2 instanceof RangeCollection) {
				ranges.addAll(((RangeCollection)r2).ranges);
			}
			else {
				ranges.add(r2);
			}
			logger.exiting(
					sourceClass,
					Thread.currentThread().getName() + " " + methodName);
			return;
		}
	}
	
	public RangeCollection(Collection c) {
		// The universe starts as a fresh UniversalRange and is replaced below by the members'
		// common universe; an empty collection keeps the fresh one.
		super(new UniversalRange());
		final String methodName = "RangeCollection(Collection)";
		logger.entering(
				sourceClass,
				Thread.currentThread().getName() + " " + methodName);
		
		// The set starts as a copy of c; nested collections found in the loop are then removed and
		// replaced by their members. Every element must be a Range, or the cast throws
		// ClassCastException.
		ranges = new HashSet(c);
		Range u_check = null;
		
		for (Iterator iter = c.iterator(); iter.hasNext();) {
			Range element = (Range)iter.next();
			// The first element's universe becomes the reference that every later element must
			// equal.
			if (u_check == null)
				u_check = element.universe;
			else if (!u_check.equals(element.universe)) {
				logger.severe(className + "->" + methodName + ": "
						+ "rangeCollection creation with ranges of unequal universes");
				throw new IllegalArgumentException(className + "->" + methodName
						+ ": " + "rangeCollection creation with ranges of unequal universes");
			}

			if (element instanceof RangeCollection) {
				ranges.remove(element);
				ranges.addAll(((RangeCollection) element).ranges);
			}
		}
		if (u_check != null)
			universe = u_check;

		logger.exiting(
				sourceClass,
				Thread.currentThread().getName() + " " + methodName);
	}
	
    public boolean evaluate(Object variable) {
        // A value lies in the union when any member accepts it; an empty collection accepts
        // nothing.
        for (Iterator iter = ranges.iterator(); iter.hasNext();) {
            Range element = (Range)iter.next();
            if (element.evaluate(variable))
                return true;
        }
        return false;
    }

	
	/**
	 * A collection contains another when it contains each of that's members, each checked through
	 * contains.
	 */
	private boolean specialized_contains(RangeCollection that) {
		for (Iterator iter = that.ranges.iterator(); iter.hasNext();) {
			Range element = (Range)iter.next();
			if (!contains(element))
				return false;
		}
		return true;
	}
	
	/**
	 * RangeSet and NullRange decide containment themselves through isContainedIn, with this
	 * collection as the container.
	 */
	private boolean specialized_contains(RangeSet that) {
		return that.isContainedIn(this);
	}
	
	private boolean specialized_contains(NullRange that) {
		return that.isContainedIn(this);
	}
	
	public boolean contains(Range that) {
		final String methodName = "contains(Range)";
		logger.entering(
				sourceClass,
				Thread.currentThread().getName() + " " + methodName);

		if (that == null) {
			logger.severe(className + "->" + methodName + ": "
					+ "invalid argument");
			throw new IllegalArgumentException(className + "->" + methodName
					+ ": " + "invalid argument");
		}

		if (that instanceof RangeCollection)
			return specialized_contains((RangeCollection)that);
		if (that instanceof RangeSet)
			return specialized_contains((RangeSet)that);
		if (that instanceof NullRange)
			return specialized_contains((NullRange)that);
		if (that instanceof UniversalRange ||
				that instanceof RangeExclusion ||
				that instanceof RangeInterval) {
			// The argument may be covered only by several members together, so a clone is cut
			// down: a member holding the whole remainder ends the search, each overlapping member
			// is subtracted, and the answer is whether anything is left. If the argument is split
			// between members A and B, neither holds it alone, but once A is subtracted, B
			// contains the rest.
			Range remainingThat = (Range)that.clone();
			for (Iterator iter = ranges.iterator(); iter.hasNext();) {
				Range element = (Range)iter.next();
				if (element.contains(remainingThat))
					return true;
				if (element.overlaps(remainingThat))
				remainingThat = remainingThat.minus(element);
			}
			return remainingThat.isEmpty();
		}
		else {
			logger.severe(className + "->" + methodName + ": "
					+ "cannot perform operation on " + this.getClass().getName() 
					+ " and " + that.getClass().getName());
			throw new UnsupportedOperationException(className + "->" + methodName
					+ ": " + "unsupported operation");
		}
	}
	
	/**
	 * Two collections overlap when some pair of members, one from each, overlaps.
	 */
	private boolean specialized_overlaps(RangeCollection that) {
		for (Iterator iter = that.ranges.iterator(); iter.hasNext();) {
			Range element = (Range)iter.next();
			for (Iterator iter2 = ranges.iterator(); iter2.hasNext();) {
				Range element2 = (Range)iter2.next();
				if (element2.overlaps(element))
					return true;
			}
		}    
		return false;
	}

	/**
	 * UniversalRange and NullRange answer overlap themselves, with this collection as the
	 * argument.
	 */
	private boolean specialized_overlaps(NullRange that) {
		return that.overlaps(this);
	}

	private boolean specialized_overlaps(UniversalRange that) {
		return that.overlaps(this);
	}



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

		if (that instanceof RangeCollection)
			return specialized_overlaps((RangeCollection)that);
		if (that instanceof UniversalRange)
			return specialized_overlaps((UniversalRange)that);
		if (that instanceof NullRange)
			return specialized_overlaps((NullRange)that);
		if (that instanceof RangeSet ||
				that instanceof RangeInterval ||
				that instanceof RangeExclusion) {
			// Overlap holds as soon as one member overlaps the argument; an empty collection
			// overlaps nothing.
			for (Iterator iter = ranges.iterator(); iter.hasNext();) {
				Range element = (Range)iter.next();
				if (element.overlaps(that))
					return true;
			}    
			return false;
		}
		else {
			logger.severe(className + "->" + methodName + ": "
					+ "cannot perform operation on " + this.getClass().getName() 
					+ " and " + that.getClass().getName());
			throw new UnsupportedOperationException(className + "->" + methodName
					+ ": " + "unsupported operation");
		}
	}

	/**
	 * Each member of that is intersected with each member of this, and only non-empty pieces are
	 * kept.
	 */
	private Range specialized_intersection(RangeCollection that) {
		HashSet set = new HashSet();
		for (Iterator iter = that.ranges.iterator(); iter.hasNext();) {
			Range element = (Range)iter.next();
			for (Iterator iter2 = ranges.iterator(); iter2.hasNext();) {
				Range element2 = (Range)iter2.next();
				Range common = element2.intersection(element);
				if (!common.isEmpty())
					set.add(common);
			}
		}
		
		// Several pieces become a new collection, one piece is returned on its own, and none gives
		// a NullRange; for example {a, b} with {c}, where only a intersected with c is non-empty,
		// returns that single range.
		if (set.size() > 1)
			return new RangeCollection(set);
		if (set.size() == 1)
			return (Range)set.toArray()[0];
		return new NullRange();
	}

	private Range specialized_intersection(UniversalRange that) {
		return that.intersection(this);
	}
	
	private Range specialized_intersection(NullRange that) {
		return that.intersection(this);
	}

	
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

		if (that instanceof RangeCollection)
			return specialized_intersection((RangeCollection)that);
		if (that instanceof UniversalRange)
			return specialized_intersection((UniversalRange)that);
		if (that instanceof NullRange)
			return specialized_intersection((NullRange)that);
		if (that instanceof RangeSet ||
				that instanceof RangeInterval ||
				that instanceof RangeExclusion) {
			// Each member is intersected with that, empty pieces are dropped, and the survivors
			// are sorted into a NullRange, one range or a new collection as above.
			HashSet set = new HashSet();
			for (Iterator iter = ranges.iterator(); iter.hasNext();) {
				Range element = (Range)iter.next();
				Range common = element.intersection(that);
				if (!common.isEmpty())
					set.add(common);
			}
			if (set.size() > 1)
				return new RangeCollection(set);
			if (set.size() == 1)
				return (Range)set.toArray()[0];
			return new NullRange();
		}
		else {
			logger.severe(className + "->" + methodName + ": "
					+ "cannot perform operation on " + this.getClass().getName() 
					+ " and " + that.getClass().getName());
			throw new UnsupportedOperationException(className + "->" + methodName
					+ ": " + "unsupported operation");
		}
	}

	private Range specialized_minus(RangeCollection that) {
		// Subtracts that's members one at a time; after any step the answer may be another Range
		// subclass, so each later minus call dispatches on the class it has become.
		Range answer = this;
		for (Iterator iter = that.ranges.iterator(); iter.hasNext();) {
			Range element = (Range)iter.next();
			answer = answer.minus(element);
		}
		return answer;
	}

	private Range specialized_minus(UniversalRange that) {
		that.isEmpty();
		// Removing the whole universe leaves nothing, whatever this collection holds.
		return new NullRange();
	}
	
	private Range specialized_minus(NullRange that) {
		that.isEmpty();
		// Removing the empty range changes nothing; the clone has its own member set, so adding or
		// removing members later affects only one of the two collections.
		return (Range)this.clone();
	}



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

		if (that instanceof RangeCollection)
			return specialized_minus((RangeCollection)that);
		if (that instanceof UniversalRange)
			return specialized_minus((UniversalRange)that);
		if (that instanceof NullRange)
			return specialized_minus((NullRange)that);
		if (that instanceof RangeSet ||
				that instanceof RangeInterval ||
				that instanceof RangeExclusion) {
			// Each member has that removed, and non-empty leftovers are sorted into a NullRange, a
			// single range or a new collection.
			HashSet set = new HashSet();
			for (Iterator iter = ranges.iterator(); iter.hasNext();) {
				Range element = (Range)iter.next();
				Range left = element.minus(that);
				if (!left.isEmpty())
					set.add(left);
			}
			if (set.size() > 1)
				return new RangeCollection(set);
			if (set.size() == 1)
				return (Range)set.toArray()[0];
			return new NullRange();
		}
		else {
			logger.severe(className + methodName + ": "
					+ "cannot perform operation on " + this.getClass().getName() 
					+ " and " + that.getClass().getName());
			throw new UnsupportedOperationException(className + methodName
					+ ": " + "unsupported operation");
		}
	}

	public boolean isContainedIn(Range that) {
		// True when that contains every member; an empty collection is contained in anything.
		for (Iterator iter = ranges.iterator(); iter.hasNext();) {
			Range element = (Range)iter.next();
			if (!that.contains(element))
				return false;
		}
		return true;
	}
	
	protected Range subtractFrom(Range that) {
		// Computes that minus the union by removing the members from a clone of that one after
		// another; with no members the clone comes back unchanged.
		Range remainingThat = (Range)that.clone();
		for (Iterator iter = ranges.iterator(); iter.hasNext();) {
			Range element = (Range)iter.next();
			remainingThat = remainingThat.minus(element);
		}
		return remainingThat;
	}
	
    public Range negate() {
    	//subtract each member of the collection from the universe in turn
		Range answer = universe;
		// For an empty collection the universe object itself is returned, not a copy.
		for (Iterator iter = ranges.iterator(); iter.hasNext();) {
			Range element = (Range)iter.next();
			answer = answer.minus(element);
		}
		return answer;
    }

	
	public Object clone() {
		// The shallow copy would share the member set, so a new HashSet is made; the member ranges
		// themselves are still shared.
		RangeCollection result = (RangeCollection)super.clone();
		result.ranges = new HashSet(ranges);
		return result;
	}

	private RangeCollection() {
		super(new UniversalRange());
	}
	
	public boolean equals(Object obj) {
		if (!(obj instanceof RangeCollection))
			return false;
		RangeCollection that = (RangeCollection)obj;
		
		// Equal when both universe and member set match; hashCode below combines the same two
		// fields with XOR, which keeps it consistent with equals.
		if (that.universe.equals(universe) && that.ranges.equals(ranges)) 
				return true;
		return false;
	}
	
	public int hashCode() {
		return universe.hashCode() ^ ranges.hashCode();
	}

	public boolean isEmpty() {
		// A collection is empty when it has no members or every member is itself empty, so a
		// collection of NullRanges counts as empty.
		if (ranges.isEmpty())
			return true;
		for (Iterator iter = ranges.iterator(); iter.hasNext();) {
			Range element = (Range)iter.next();
			if (!element.isEmpty())
				return false;
		}
		return true;
	}
	
	public Iterator iterator() {
		// The iterator runs over the live member set, so removing through it changes this
		// collection.
		return ranges.iterator();
	}

	public String toString() {
		return "Range Collection = " + ranges.toString();
	}
	
	/**
	 * This method will return a human readable description of a Range object. It
	 * will be used to help explain the results of some of the Range logic. 
	 * @return - message describing the Range object
	 */
	public String getMessage() {
		return "Range Collection = " + ranges.toString();
	}
}
