/*
 * Combines ranges of like kind: intervals with intervals and sets with sets. The pairwise interval
 * merge orders two intervals by minimum and joins them when they overlap or touch. The array form
 * sorts intervals by minimum and sweeps them through that pairwise merge. Sets are combined by
 * union. merge(RangeCollection) drives both: it splits a collection by member type, merges each
 * group, and flattens the results into a new RangeCollection, a NullRange or a UniversalRange.
 */
package com.ibm.watson.pml.spl.analysis.hyperspace.range;

import com.ibm.watson.pml.spl.policy.analysis.util.AnalysisLogger;

import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Logger;

public class Utilities {
	
	public static final String className = UniversalRange.class.getName();
	private static Logger logger = AnalysisLogger.getSPLLogger().getLogger();
	private final static String sourceClass = "UniversalRange"; 

	/*
	 * (ri1 == null && ri2 == null) -> exception
	 * (ri1 == null)                -> ri2
	 * (ri2 == null)                -> ri1
	 * (ri1 !null && ri2 !null)
	 * 1. ri2 contained by ri1      -> ri1
	 * 2. ri1 contained by ri2      -> ri2
	 * else
	 *  join overlapping or adjacent intervals, otherwise return both as a collection
	 */

	public static Range merge(RangeInterval ri1, RangeInterval ri2){
		String methodName = "merge(RangeInterval, RangeInterval)";

		logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);
		if ((ri1 == null) && (ri2 == null)){
			logger.severe(className+"->"+methodName+": "+"null argument");
			throw new IllegalArgumentException(className+"->"+methodName+": "+"null argument");
		}

		if (ri1 == null){
			return (RangeInterval)ri2.clone();
		}
		if (ri2 == null){
			return (RangeInterval)ri1.clone();
		}
		if (ri1.contains(ri2)){
			return (RangeInterval)ri1.clone();
		}
		if (ri2.contains(ri1)){
			return (RangeInterval)ri2.clone();
		}

		// The four branches below cover every pair of min inclusivities, so s and l are always
		// set. s gets the smaller minimum; on equal minimums an inclusive minimum goes to s, and
		// with equal inclusivity ri1 goes to s.
		RangeInterval s = null;
		RangeInterval l = null;
		if  ((!ri1.isMinInclusive()) && (!ri2.isMinInclusive())){
			if (RangeInterval.compare(ri1.getMinimum(), ri2.getMinimum()) <= 0){
				s = (RangeInterval)ri1.clone();
				l = (RangeInterval)ri2.clone();
			} else {
				s = (RangeInterval)ri2.clone();
				l = (RangeInterval)ri1.clone();
			}
		}

		if  ((!ri1.isMinInclusive()) && (ri2.isMinInclusive())){
			if (RangeInterval.compare(ri1.getMinimum(), ri2.getMinimum()) >= 0){
				s = (RangeInterval)ri2.clone();
				l = (RangeInterval)ri1.clone();
			} else {
				s = (RangeInterval)ri1.clone();
				l = (RangeInterval)ri2.clone();
			}
		}

		if  ((ri1.isMinInclusive()) && (!ri2.isMinInclusive())){
			if (RangeInterval.compare(ri1.getMinimum(), ri2.getMinimum()) <= 0){
				s = (RangeInterval)ri1.clone();
				l = (RangeInterval)ri2.clone();
			} else {
				s = (RangeInterval)ri2.clone();
				l = (RangeInterval)ri1.clone();
			}
		}

		if  ((ri1.isMinInclusive()) && (ri2.isMinInclusive())){
			if (RangeInterval.compare(ri1.getMinimum(), ri2.getMinimum()) <= 0){
				s = (RangeInterval)ri1.clone();
				l = (RangeInterval)ri2.clone();
			} else {
				s = (RangeInterval)ri2.clone();
				l = (RangeInterval)ri1.clone();
			}
		}

		// adjacent intervals join when exactly one side includes the shared bound
		if ((s.overlaps(l)) || 
				((RangeInterval.compare(s.getMaximum(), l.getMinimum()) == 0) && 
						((s.isMaxInclusive()) && (!l.isMinInclusive()) ||
								(!s.isMaxInclusive()) && (l.isMinInclusive())) 
				)
		) {
			// The joined interval runs from s's minimum to l's maximum, and each bound keeps the
			// inclusivity of the interval it came from. For example, [1,5] and (5,8) touch at 5
			// with exactly one side inclusive, so they become [1,8).
			boolean isMinInclusive = s.isMinInclusive();
			boolean isMaxInclusive = l.isMaxInclusive();

			Object min = s.getMinimum();
			Object max = l.getMaximum();

			// Equal ends yield a NullRange, and a join spanning MINUS_INFINITY to PLUS_INFINITY
			// yields a UniversalRange instead of an interval.
			if (min.equals(max)){
				return new NullRange();
			}

			if (min.equals(RangeInterval.MINUS_INFINITY) && 
					max.equals(RangeInterval.PLUS_INFINITY)){
				return new UniversalRange();
			}

			// The new interval gets a fresh UniversalRange as its universe.
			return new RangeInterval(min, max, isMinInclusive, isMaxInclusive, new UniversalRange());
		}
		logger.exiting(sourceClass, Thread.currentThread().getName() + " " + methodName);
		// Separate intervals such as [1,3] and (4,6) come back as a two-member collection of the
		// clones.
		return new RangeCollection(s, l);
	}

	public static Range merge(RangeSet rs1, RangeSet rs2){
		String methodName = "merge(RangeSet, RangeSet)";

		logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);
		if ((rs1 == null) && (rs2 == null)){
			logger.severe(className+"->"+methodName+": "+"null argument");
			throw new IllegalArgumentException(className+"->"+methodName+": "+"null argument");
		}

		if (rs1 == null){
			return (RangeSet)rs2.clone();
		}
		if (rs2 == null){
			return (RangeSet)rs1.clone();
		}
		// When one set holds the other, a clone of the larger one is the union.
		if (rs1.contains(rs2)){
			return (RangeSet)rs1.clone();
		}
		if (rs2.contains(rs1)){
			return (RangeSet)rs2.clone();
		}

		// Adds rs2's elements into a copy of rs1, so the caller's rs1 is not changed.
		rs1 = (RangeSet)rs1.clone();
		Iterator it = rs2.getSet().iterator();
		while (it.hasNext()){
			Object obj = it.next();
			// Elements already in the copy are skipped, so no element is added twice.
			if (!rs1.getSet().contains(obj)){
				rs1.add(obj);
			}
		}
		logger.exiting(sourceClass, Thread.currentThread().getName() + " " + methodName);
		return rs1;
	}

	public static Range merge(RangeInterval[] ris){
		String methodName = "merge(RangeInterval[])";

		logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);

		// Arrays of one or two skip the sort, and a single interval is returned itself rather than
		// cloned. merge(RangeCollection) passes only non-empty arrays.
		if (ris.length == 1){
			return ris[0];
		}
		if (ris.length == 2){
			return Utilities.merge(ris[0], ris[1]);
		}

		// Selection sort by minimum, where an inclusive minimum is placed ahead of an equal
		// exclusive one. Swaps store clones into the caller's array, replacing its entries while
		// the original interval objects are left as they were.
		for (int i = 0; i < ris.length; i++) {
			int m = i;

			for (int j = i+1; j < ris.length; j++){
				if (RangeInterval.compare(ris[j].getMinimum(), ris[m].getMinimum()) < 0){
					m = j;
				}
				if (RangeInterval.compare(ris[j].getMinimum(), ris[m].getMinimum()) == 0){
					if (ris[j].isMinInclusive()){
						if (!ris[m].isMinInclusive()){
							m = j;
						}
					}
				}
			}

			if (m != i) {
				RangeInterval temp1 = (RangeInterval)ris[m].clone();
				RangeInterval temp2 = (RangeInterval)ris[i].clone();
				ris[m] = temp2;
				ris[i] = temp1;
			}
		}

		Vector result = new Vector();
		// pointer holds the interval still growing. Each merge either extends it, or, when the
		// next interval is separate, moves the lower piece to result and continues from the upper.
		// For example, sorted [1,3], [2,5], (7,9): [1,3] and [2,5] give [1,5]; [1,5] and (7,9)
		// stay apart, so the result is [1,5] then (7,9).
		RangeInterval pointer = ris[0];

		for (int i = 1; i < ris.length; i++) {
			Range r = Utilities.merge(pointer, ris[i]);
			
			// A join that spans both infinities makes the whole merge universal.
			if (r instanceof UniversalRange){
				return new UniversalRange();
			}
			
			if (r instanceof RangeInterval){
				pointer = (RangeInterval)r;
			}
			
			if (r instanceof RangeCollection){
				// The collection's member order is not relied on; comparing minimums picks the
				// lower piece.
				RangeInterval[] ri = (RangeInterval[])((RangeCollection)r).ranges.toArray(new RangeInterval[0]);
				if (RangeInterval.compare(ri[0].getMinimum(), ri[1].getMinimum()) <= 0){
					result.add(ri[0]);
					pointer = ri[1];
				} else{
					result.add(ri[1]);
					pointer = ri[0];
				}
			}
		}
		// The last piece is added after the loop. Three or more inputs that are not universal
		// always produce a RangeCollection, even when everything joined into one interval.
		result.add(pointer);
		logger.exiting(sourceClass, Thread.currentThread().getName() + " " + methodName);
		return new RangeCollection(result);
	}

	public static Range merge(RangeSet[] rss){
		String methodName = "merge(RangeSet[])";

		logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);
		// One set is returned itself; two go straight to the pairwise union.
		if (rss.length == 1){
			return rss[0];
		}
		if (rss.length == 2){
			return Utilities.merge(rss[0], rss[1]);
		}

		// Each pairwise merge unions into a copy of pointer, which starts as rss[0], so no member
		// set is changed.
		RangeSet pointer = rss[0];
		
		// The sets are folded left to right, with each union becoming the next pointer.
		for (int i = 1; i < rss.length; i++){
			Range r = Utilities.merge(pointer, rss[i]);
			if (r instanceof UniversalRange){
				return new UniversalRange();
			}
			if (r instanceof RangeSet){
				pointer = (RangeSet)r;
			}
		}
		logger.exiting(sourceClass, Thread.currentThread().getName() + " " + methodName);
		return pointer;
	}

	public static Range merge(RangeCollection rc){
		String methodName = "merge(RangeCollection)";

		logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);
		// Members are split by type. A UniversalRange anywhere makes the result universal,
		// NullRange members are dropped, and any other type ends in UnsupportedOperationException.
		Vector ri = new Vector(); 
		Vector rs = new Vector();

		Iterator it = rc.ranges.iterator();
		while (it.hasNext()){
			Range r = (Range)it.next();
			if (r instanceof UniversalRange){
				return new UniversalRange();
			}
			if (r instanceof NullRange){
				continue;
			}
			if (r instanceof RangeInterval){
				ri.add(r);
				continue;
			}
			if (r instanceof RangeSet){
				rs.add(r);
				continue;
			}
			logger.severe(className+"->"+methodName+": "+"unsupported operation on "+ r.getClass().getName());
			throw new UnsupportedOperationException(className+"->"+methodName+": "+"unsupported operation on "+ r.getClass().getName());
		}

		Range rangeRIS = null;
		Range rangeRSS = null;

		Vector result = new Vector();

		// Intervals and sets are merged only within their own group, never with each other.
		if (!(ri.size() == 0)){
			RangeInterval[] ris = (RangeInterval[])ri.toArray(new RangeInterval[0]);
			rangeRIS = Utilities.merge(ris);
		}

		if (!(rs.size() == 0)){
			RangeSet[] rss = (RangeSet[])rs.toArray(new RangeSet[0]);
			rangeRSS = Utilities.merge(rss);
		}

		// Group results are flattened: a single interval or set is added directly, and a
		// collection's members are added one by one. A NullRange from the interval merge adds
		// nothing.
		if (rangeRIS != null){
			if (rangeRIS instanceof UniversalRange){
				return new UniversalRange();
			}
			if (rangeRIS instanceof RangeInterval){
				result.add(rangeRIS);
			}
			if (rangeRIS instanceof RangeCollection){
				RangeInterval[] ris = (RangeInterval[])((RangeCollection)rangeRIS).ranges.toArray(new RangeInterval[0]);
				for (int i = 0; i < ris.length; i++){
					result.add(ris[i]);
				}
			}
		}

		if (rangeRSS != null){
			if (rangeRSS instanceof UniversalRange){
				return new UniversalRange();
			}
			if (rangeRSS instanceof RangeSet){
				result.add(rangeRSS);
			}
			if (rangeRSS instanceof RangeCollection){
				RangeSet[] rss = (RangeSet[])((RangeCollection)rangeRSS).ranges.toArray(new RangeSet[0]);
				for (int i = 0; i < rss.length; i++){
					result.add(rss[i]);
				}
			}
		}

		// With nothing left, for example when every member is a NullRange, the result is a
		// NullRange. Otherwise intervals [1,3] and [2,6] with sets of 1,2 and 2,3 become a
		// collection of [1,6] and the set 1,2,3.
		if (result.size() == 0){
			return new NullRange();
		}
		logger.exiting(sourceClass, Thread.currentThread().getName() + " " + methodName);
		return new RangeCollection(result);
	}

}
