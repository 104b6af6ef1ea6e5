package com.ibm.watson.pml.spl.analysis.hyperspace.range;

import com.ibm.watson.pml.spl.policy.analysis.util.AnalysisLogger;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * A Cartesian product of many ranges, used in policy analysis.
 * 
 */
public class HyperCube extends HyperSpace {
	
	public static final String className = HyperCube.class.getName();

	// Define logger 
	private static Logger logger = AnalysisLogger.getSPLLogger().getLogger();

	/**
	 * Short class name used in trace and error messages; some messages use the fully qualified
	 * className instead.
	 */
	private static final String sourceClass =
		"HyperCube";
	   
/**
 * HyperCube is defined as the Cartesian product of ranges for the dimensions.
 * The hashtable maps dimensions to Range objects.
 */	
private Hashtable setOfRanges = new Hashtable();

/**
 * Creates a hypercube without any dimension.
 */
protected HyperCube () {
	super();
}
/**
 * Constructor with single dimension.
 * @param dimension the name of the single dimension
 * @param range the range for that dimension
 */
public HyperCube (Object dimension, Range range) {
	this.add(dimension, range);
}

/**
 * Constructor with parallel arrays.
 * @param dimensions an array containing the dimensions
 * @param ranges the corresponding ranges for each dimension 
 * @exception IllegalArgumentException if the lengths of the two arrays differ
 */
public HyperCube (Object[] dimensions, Range[] ranges) throws Exception {
	super();

	String methodName = "HyperCube(Object[], Range[])";

	logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);
	// Dimensions and ranges are paired by index, so arrays of different lengths are rejected
	// before anything is added.
	if (dimensions.length != ranges.length) {
	    logger.severe(sourceClass + "->" + methodName + ": " + "error: " +
	    	"Number of dimensions must be the same as that of ranges.");
	    throw new java.lang.IllegalArgumentException(
			 "illegal argument: dimensions and ranges have different lengths.");
	}
	for (int i = 0; i< dimensions.length; i++) {
		this.add(dimensions[i], ranges[i]);
	}
	logger.exiting(sourceClass, Thread.currentThread().getName() + " " + methodName);
}
/**
 * Add a new dimension into the hypercube.
 * @param dimension the name of the new dimension
 * @param range the set of values applicable to the dimension
 * Overlapping additions are allowed.
 */
private void add (Object dimension, Range range) {
	// Adding a dimension that already exists keeps both ranges by wrapping them in a
	// RangeCollection instead of replacing the old range.
	if (setOfRanges.containsKey(dimension)) {
	    Range value = (Range)setOfRanges.get(dimension); 
		RangeCollection rc = new RangeCollection(value, (Range)range.clone());
		setOfRanges.put(dimension, rc);
	} else {
		// Ranges are stored as clones, so later changes to the caller's Range object do not change
		// this cube.
		setOfRanges.put(dimension, range.clone());
	}
}

private void remove (Object dimension) {
	setOfRanges.remove(dimension);
}
/**
 * Returns the dimension of this space.
 * @return the dimension
 */
public int getDimension () {
	return setOfRanges.size();
}

/**
 * Check whether this hypercube contains (or is the same as) another hypercube, 
 * a hypercube collection, a null hyperspace, or a universal hyperspace.
 * @param that the other hyperspace to be compared to
 * @return boolean the result
 * @exception IllegalArgumentException if the parameter is null
 * @exception java.lang.UnsupportedOperationException if the other operand is not
 * HyperCube, HyperCubeCollection, NullHyperSpace, or UniversalHyperSpace
 */
public boolean contains (HyperSpace that) {
	String methodName = "contains(HyperSpace)";
	// Trace it to the log file.
	logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);
	if (that == null) {
		logger.severe(className + "->" + methodName + ": " +
			"error: " +
			"Argument passed to the contains operation should not be null.");
		throw new java.lang.IllegalArgumentException("argument is null.");
	}

	if (that instanceof HyperCube) {
		return specialized_contains((HyperCube)that);
	} else if (that instanceof HyperCubeCollection) {
		return specialized_contains((HyperCubeCollection)that);
	} else if (that instanceof NullHyperSpace) {
		return specialized_contains((NullHyperSpace)that);
	} else if (that instanceof UniversalHyperSpace) {
		return specialized_contains((UniversalHyperSpace)that);
	} else {
		logger.severe(sourceClass + "->" + methodName + ": " +	
				"unsupported operation.");
		throw new java.lang.UnsupportedOperationException(sourceClass + "->" + methodName +
						": " + "unsupported operation.");
	}
}
/**
 * Check whether a universal HyperSpace is a subset of a HyperCube.  Only true
 * if each HyperCube dimension is UniversalRange as well.
 * @param that the UniversalHyperSpace to be checked
 * @return Boolean if the universal hyperspace implies the hypercube 
 */
private boolean specialized_contains (UniversalHyperSpace that) {

	// The result of isEmpty() is not used here.
	boolean answer = that.isEmpty();
    
	// Every dimension constrained by this cube must be universal, since the universal space has
	// all values in every dimension.
	Enumeration allKeys = setOfRanges.keys();
	while (allKeys.hasMoreElements()) {
		Object dimension = allKeys.nextElement();
		Range this_range = (Range)setOfRanges.get(dimension);
		if (!(this_range instanceof UniversalRange)) return false;
	}
	return true;
}

/**
 * Check whether a null HyperSpace is a subset of a HyperCube.
 * @param that the NullHyperSpace to be checked
 * @return boolean if the null hyperspace implies the hypercube 
 */
private boolean specialized_contains (NullHyperSpace that) {
	
	// The result of isEmpty() is not used here.
	boolean answer = that.isEmpty();
	
	// Any HyperSpace contains a NullHyperSpace
	return true;
}

/**
 * Check whether a simple HyperCube is contained in this HyperCube.
 * @param that the other HyperCube to be checked
 * @return boolean the result
 */
private boolean specialized_contains (HyperCube that) {
	// this contains that iff each dimension of this contains the corresponding
	// dimension of that; a dimension missing in that is universal, so this
	// must be universal there as well.
	
	Enumeration allKeys = this.setOfRanges.keys();
	while (allKeys.hasMoreElements()) {
		Object dimension = allKeys.nextElement();
		Range this_range = (Range)this.setOfRanges.get(dimension);
		Range that_range = (Range)that.setOfRanges.get(dimension);
		// A dimension absent in that cube is unconstrained there, so this cube can hold it only
		// with a universal range.
		if (that_range == null) {
			if (!(this_range instanceof UniversalRange)) return false;
		} else {
			if (!this_range.contains(that_range)) return false;
		}
	}
	return true;
}

/**
 * Ask the hypercube collection whether it is contained in this hypercube.
 * @param that the HyperCubeCollection to be checked
 * @return boolean the result
 */
private boolean specialized_contains (HyperCubeCollection that) {
	return that.iscontainedIn(this);
}

/**
 * Check whether another hyperspace overlaps this one.
 * For HyperCubeCollection, NullHyperSpace and UniversalHyperSpace the check
 * is delegated to the other operand, since overlapping is commutative.
 * @param that the other HyperSpace to be checked
 * @return boolean the result
 * @exception IllegalArgumentException if the parameter is null
 * @exception java.lang.UnsupportedOperationException if the other operand is not 
 * HyperCube, NullHyperSpace, HyperCubeCollection, or UniversalHyperSpace
 */
public boolean overlaps (HyperSpace that) {
    String methodName = "overlaps(HyperSpace)";
	// Trace it to the log file.
	logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);
    if (that == null) {
       logger.severe(className + "->" + methodName + ": " +
		"Argument passed to the overlap operation should not be null."); 
		throw new java.lang.IllegalArgumentException(className + 
			"->" + methodName + ": " +
			"Argument passed to the overlap operation should not be null.");
    }
    // These types are asked in the other direction so that each pairing is implemented once, in
    // the other class.
    if (that instanceof HyperCubeCollection || that instanceof NullHyperSpace ||
    		that instanceof UniversalHyperSpace) {
       return that.overlaps(this);
    }
    if (that instanceof HyperCube) return specialized_overlaps((HyperCube)that);
    logger.severe(className  + "->" + methodName + ": " +
			 "unsupported operation.");
    throw new java.lang.UnsupportedOperationException(className  + "->" + methodName +
						  ": " + "unsupported operation.");
}

/**
 * Check whether another HyperCube overlaps this one.
 * @param that the other HyperCube to be checked
 * @return boolean the result
 */
private boolean specialized_overlaps (HyperCube that) {
	if (that.isEmpty() || this.isEmpty()) return false;
	Enumeration allKeys = this.setOfRanges.keys();
	while (allKeys.hasMoreElements()) {
		Object dimension = allKeys.nextElement();
		Range this_range = (Range)this.setOfRanges.get(dimension);
		Range that_range = (Range)that.setOfRanges.get(dimension);
        		
   	// An empty range in this cube makes it overlap nothing, even when the other cube leaves that
   	// dimension unconstrained.
   	if (this_range instanceof NullRange) return false;
   	// A dimension missing in the other cube is universal there and overlaps any range that is not
   	// empty.
   	if (that_range != null && !this_range.overlaps(that_range)) return false;
	}
	return true;
}

/**
 * Calculate the intersection of this hypercube and another hyperspace.
 * For HyperCubeCollection, NullHyperSpace and UniversalHyperSpace the
 * calculation is delegated to the other operand, since intersection is commutative.
 * @param that to the other HyperSpace to be checked
 * @return the result of inteserction as an HyperSpace
 * @exception IllegalArgumentException if the parameter is null
 * @exception java.lang.UnsupportedOperationException if the other operand is not 
 * HyperCube, NullHyperSpace, HyperCubeCollection, or UniversalHyperSpace
 */
public HyperSpace intersection (HyperSpace that) {
	String methodName = "intersection(HyperSpace)";
	// Trace it to the log file.
	logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);
    if (that == null) {
      logger.severe(className + "->" + methodName + ": " +
		    "null argument");
		throw new java.lang.IllegalArgumentException(className + 
			"->" + methodName + ": " + "null argument");
    }
    
	if (that instanceof HyperCube) return specialized_intersection((HyperCube)that);
	if (that instanceof HyperCubeCollection || that instanceof NullHyperSpace ||
			that instanceof UniversalHyperSpace) {
		return that.intersection(this);
	}

    logger.severe(className + "->" + methodName + ": " +
		    "unsupported operation");
	throw new java.lang.UnsupportedOperationException(className + 
	"->" + methodName + ": " + "unsupported operation");
}

/**
 * Calculate the intersection this hypercube and another.
 * @param that the other HyperCube to be checked
 * @return the result of intersection as a HyperCube object, or a null
 * hyperspace if some dimension has an empty intersection
 */
private HyperSpace specialized_intersection (HyperCube that) {
	HyperCube result = new HyperCube();
	Enumeration allKeys = this.setOfRanges.keys();
	while (allKeys.hasMoreElements()) {
		Object dimension = allKeys.nextElement();
		Range this_range = (Range)this.setOfRanges.get(dimension);
		Range that_range = (Range)that.setOfRanges.get(dimension);
		if (that_range == null) {
			// A universal range adds no constraint, so it is left out of the result; a missing
			// dimension already means universal.
			if (!(this_range instanceof UniversalRange)) 
			  result.add(dimension, (Range)this_range.clone());
		} else {
			Range t = this_range.intersection(that_range);
			// One empty dimension empties the whole intersection, so evaluation stops early with
			// the null hyperspace.
			if (t.isEmpty()) return getNullHyperSpace();
			result.add(dimension, t);
		}
	}
	// Dimensions only the other cube constrains are copied as they are, since this cube is
	// universal in them.
	allKeys = that.setOfRanges.keys();
	while (allKeys.hasMoreElements()) {
		Object dimension = allKeys.nextElement();
		Range this_range = (Range)this.setOfRanges.get(dimension);
		Range that_range = (Range)that.setOfRanges.get(dimension);
	  
		if (this_range == null) {
			result.add(dimension, (Range)that_range.clone());
		}
	}
	return result;
} 

/**
 * Calculate the difference between this hypercube and another.
 * @param that the other HyperSpace (HyperCube, HyperCubeCollection, NullHyperSpace
 * or UniversalHyperSpace)to be checked
 * @return the result of difference operation as a HyperSpace object
 * @exception IllegalArgumentException if the parameter is null.
 * @exception java.lang.UnsupportedOperationException if the other operand is not 
 * HyperCube, NullHyperSpace, HyperCubeCollection, or UniversalHyperSpace
 */
public HyperSpace minus (HyperSpace that) {
	String methodName = "minus(HyperSpace)";
	// Trace it to the log file.
	logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);
    if (that == null) {
	throw new java.lang.IllegalArgumentException(
	"Attempt to perform a HyperSpace operation by using a null object.");
    }
	if (that instanceof HyperCube) return specialized_minus((HyperCube)that);

	if (that instanceof HyperCubeCollection) return specialized_minus((HyperCubeCollection)that);
	
	if (that instanceof NullHyperSpace) return specialized_minus((NullHyperSpace)that);
	
	if (that instanceof UniversalHyperSpace) return specialized_minus((UniversalHyperSpace)that);
    logger.severe(className  + "->" + methodName + ": " +
			 "unsupported operations");
	throw new java.lang.UnsupportedOperationException(className + "->" + 
		methodName + ": " + "unsupported operations");
}

/**
 * Calculate the difference of this hypercube and the universalhyperspace.
 * @param that the other UniversalHyperSpace to be checked
 * @return the result of difference as HyperSpace. It will be a NullHyperSpace since no point 
 * can be outside a UniversalHyperSpace.
 */
private HyperSpace specialized_minus (UniversalHyperSpace that) {	
	// The result of isEmpty() is not used here.
	boolean answer = that.isEmpty();
	return getNullHyperSpace();
}

/**
 * Calculate the difference of this hypercube and the nullhyperspace.
 * @param that the other NullHyperSpace to be checked
 * @return the result of difference as HyperCube. It should be this hypercube 
 * since an empty space doesn't have any point to be subtracted.
 */
private HyperSpace specialized_minus (NullHyperSpace that) {
	boolean answer = that.isEmpty();
	return (HyperSpace)this.clone();
}

/**
 * Calculate the difference of this hypercube and another hypercube.
 * @param that the HyperCube to be subtracted
 * @return the result of difference as HyperSpace; empty parts are dropped
 */
private HyperSpace specialized_minus (HyperCube that) {
	// Without overlap nothing is removed, so a copy of this cube is returned unchanged and the
	// dimension-by-dimension split is skipped.
	if (!this.overlaps(that)) return (HyperCube)this.clone();
	new HashSet(this.setOfRanges.keySet());
	HashSet thatKeys = new HashSet(that.setOfRanges.keySet());
	thatKeys = new HashSet(that.setOfRanges.keySet());
	// The split walks only the dimensions of the subtracted cube; dimensions it lacks are
	// universal there and remove nothing from this cube.
	Object[] thatKeysArray = thatKeys.toArray();
	// The recursion starts at index 0 and needs at least one key; a subtracted cube with no
	// dimensions is universal and leaves nothing.
	if (thatKeysArray.length == 0) return getNullHyperSpace();
	HyperSpace result = recursive_class_minus(thatKeysArray, 0, that);
	// Splitting yields pieces whose range in some dimension may come out empty, so those pieces
	// are dropped before the collection is returned.
	if (result instanceof HyperCubeCollection) {
		// Keep only the non-empty hypercubes of the result.
		HyperCubeCollection temp = (HyperCubeCollection)result;
		Vector cubes = new Vector();
		Iterator iter = temp.iterator();
		while (iter.hasNext()) {
			HyperCube element = (HyperCube)iter.next();
			if (!element.isEmpty()) cubes.add(element);
		}
		return new HyperCubeCollection(cubes);
	}
	if (result.isEmpty()) return getNullHyperSpace();
	return result;
}

/**
 * Calculate the difference of this hypercube and a hypercube collection.
 * @param that the HyperCubeCollection to be subtracted
 * @return the result of difference as HyperSpace
 */
private HyperSpace specialized_minus (HyperCubeCollection that) {
	// The cube is wrapped as a one-element collection so the collection's own minus handles
	// subtracting several cubes.
	HyperCubeCollection result = new HyperCubeCollection(this);
	return result.minus(that);
}

/**
 * Subtract a hypercube dimension by dimension, starting at currentDimension.
 * The parts of this hypercube outside the subtracted range of the current
 * dimension are kept as they are; the part inside it is restricted to the
 * intersection and handled recursively in the following dimensions.
 * @param keyArray the dimensions of the hypercube to be subtracted
 * @param currentDimension the index into keyArray of the dimension to process
 * @param cubeToSubtract the hypercube to be subtracted
 * @return the remaining regions as a HyperCubeCollection
 */
private HyperCubeCollection recursive_class_minus (Object[] keyArray, int currentDimension, HyperCube cubeToSubtract) {
	// A dimension missing from either cube reads as universal, so this cube is still cut in a
	// dimension it never constrained.
	Range range = this.getRangeByDimension(keyArray[currentDimension]);
	Range rangeToSubtract = cubeToSubtract.getRangeByDimension(keyArray[currentDimension]);
	Range intersection = range.intersection(rangeToSubtract);
	Range difference = range.minus(rangeToSubtract);
	Vector answer = new Vector();
	// A difference in one dimension can be several disjoint ranges, each giving its own piece; for
	// example [0,10] minus [3,5] gives [0,3) and (5,10].
	if (difference instanceof RangeCollection) {
		Iterator iter = ((RangeCollection)difference).iterator();
		while (iter.hasNext()) {
			Range element = (Range)iter.next();
			HyperCube thisClone = (HyperCube)this.clone();
			thisClone.remove(keyArray[currentDimension]);
			thisClone.add(keyArray[currentDimension], element);
			answer.add(thisClone);
		}
	} else {
		// A single-range difference, possibly empty, still becomes one piece; empty pieces are
		// removed later in specialized_minus.
		HyperCube thisClone = (HyperCube)this.clone();
		thisClone.remove(keyArray[currentDimension]);
		thisClone.add(keyArray[currentDimension], difference);
		answer.add(thisClone);
	}
	// The part inside the subtracted range in this dimension is handed to the next dimension, so
	// pieces never overlap: each lies outside the subtracted cube in exactly one dimension and
	// inside it in all earlier ones.
	if (currentDimension < keyArray.length - 1) {
		HyperCubeCollection higherDimension = recursive_class_minus(keyArray, currentDimension + 1, cubeToSubtract);
		Iterator iter = higherDimension.iterator();
		while (iter.hasNext()) {
			HyperCube element = (HyperCube)iter.next();
			// Remove comes first because add would otherwise merge the intersection with the
			// existing range into a RangeCollection rather than replace it.
			element.remove(keyArray[currentDimension]);
			element.add(keyArray[currentDimension], intersection);
			answer.add(element);
		}
	}
	return new HyperCubeCollection(answer);
}

/**
 * Calculate the negation of the hypercube. 
 * @return the result of negation as a HyperSpace
 */
public HyperSpace negate () {
	// The complement is the unconstrained cube minus this one: every point outside this cube in
	// at least one dimension.
	return new HyperCube().minus(this);
}

/**
 * Get string representation of the HyperCube.
 * @return string for the HyperCube
 */
public String toString () {
	// A cube with no dimensions constrains nothing and is shown as universal.
	if (this.setOfRanges.keySet().size() == 0)
		return "Degenerate Universal HyperCube: No dimension specified.";
	String result = "HyperCube = {";
	Iterator allKeys = this.setOfRanges.keySet().iterator();
	while (allKeys.hasNext()) {
		Object dimension = allKeys.next();
		Range this_range = (Range)this.setOfRanges.get(dimension);
		result += dimension + ":" + this_range + ", " ;
	}
	// Removes the trailing ", " added after the last dimension; the empty case returned earlier,
	// so at least one pair is present.
	result = result.substring(0,result.length()-2);
	result += "}";
	return result;
}

/**
 * Get a string of message describing the HyperSpace coverage
 * @return A message describing the HyperSpace coverage
 */
public String getMessage() {
	String result = "";
	if (this.setOfRanges.keySet().size() == 0)
		return "Degenerate Universal HyperCube: No dimension specified.";
	result = "The uncovered region: "+System.getProperty("line.separator");
	Iterator allKeys = this.setOfRanges.keySet().iterator();
	while (allKeys.hasNext()) {
		Object dimension = allKeys.next();
		Range this_range = (Range)this.setOfRanges.get(dimension);
		// Any range type other than an interval is introduced with "is/are".
		String s =  (this_range instanceof RangeInterval)?" is within the range ":
					((this_range instanceof RangeSet)?" is/are ":
					(this_range instanceof RangeExclusion)?" is/are ":" is/are ");
		result += "when " + dimension + s +this_range.getMessage() + " and ";
	}
	// Removes the trailing " and " added after the last dimension.
	result = result.substring(0,result.length()-5);
	result += ".";
	return result;
}

/**
 * Make a clone of this hypercube.
 * @return the clone of this hypercube as an Object
 */
public Object clone () {
	// A deep copy: each range is cloned again by add, so the clone shares no Range objects with
	// this cube.
	HyperCube result = new HyperCube();
	Iterator iter = this.setOfRanges.keySet().iterator();
	while (iter.hasNext()) {
		Object dimension = iter.next();
		Range this_range = (Range)this.setOfRanges.get(dimension);
		result.add(dimension, (Range)this_range.clone());
	}
	return result;
}

/**
 * Check whether this hypercube is empty.
 * @return the result if this is an empty hypercube
 */
public boolean isEmpty () {
	Iterator iter = this.setOfRanges.keySet().iterator();
	while (iter.hasNext()) {
		// Any dimension with an empty range makes the whole product empty, because a Cartesian
		// product with one empty factor has no points.
		Range range = (Range)this.setOfRanges.get(iter.next());
		if (range.isEmpty()) return true;
	}
	return false;
}

public Range getRangeByDimension(Object dimension) {
	Range answer = (Range)this.setOfRanges.get(dimension);
	// An unconstrained dimension is reported as a universal range, never as null.
	if (answer == null)
		answer = RangeFactory.getUniversalRange();
	return answer;
}

/**
 * A test method to determine whether the range of the value falling within the dimension.
 * @param dimension the dimension to be checked, also the key to locate the proper range
 * @param variable the value Object to be checked
 * @return the result as boolean
 * @exception java.lang.IllegalArgumentException if the dimension or the variable is null.
 */
public boolean evaluate (Object dimension, Object variable) {

    String methodName = "evaluate(Object, Object)";
    
	logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);
	
	if (dimension == null) {
		logger.severe(className + "->" + methodName + ": " +
				"null argument: dimension");
				
		throw new java.lang.IllegalArgumentException(className +
				"->" + methodName + ": " +
				"null argument: dimension");
	}	/* end if then */
			
	if (variable == null) {
		logger.severe(className + "->" + methodName + ": " +
				"null argument: variable");
				
		throw new java.lang.IllegalArgumentException(className +
				"->" + methodName + ": " +
				"null argument: variable");
	}	/* end if then */
				    	
	// A dimension this cube does not constrain accepts any value.
	if (!this.setOfRanges.containsKey(dimension)) return true;  

	Range this_range = (Range)this.setOfRanges.get(dimension);

	return this_range.evaluate(variable);

}
}
