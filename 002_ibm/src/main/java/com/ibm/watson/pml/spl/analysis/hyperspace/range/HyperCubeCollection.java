/*
 * Represents a region as a list of hypercubes whose union is the region, and implements the
 * HyperSpace set operations over that list. Each public operation rejects null, then dispatches on
 * the argument's runtime type to a private specialized_ method, or asks the argument itself when
 * it is a NullHyperSpace or UniversalHyperSpace. Most members enter through addSpace, which drops
 * empty regions, flattens nested collections and stores clones. Most minus and intersection
 * results are reduced to a NullHyperSpace, a single cube or a collection, depending on how many
 * nonempty pieces remain.
 */
package com.ibm.watson.pml.spl.analysis.hyperspace.range;

public class HyperCubeCollection extends HyperSpace {
	public final static String className = HyperCubeCollection.class
			.getName();
	private static java.util.logging.Logger logger = com.ibm.watson.pml.spl.policy.analysis.util.AnalysisLogger
			.getSPLLogger().getLogger();
	private static final String sourceClass = "HyperCubeCollection";
	/**
	 * Raw list of member regions, read back as HyperCube; it keeps insertion order and may hold
	 * overlapping or duplicate cubes.
	 */
	private java.util.ArrayList set;

	protected HyperCubeCollection() {
		set = new java.util.ArrayList();
	}

	public HyperCubeCollection(HyperCube cube) {
		this();
		addSpace(cube);
	}

	/**
	 * Each element must be a HyperSpace, or the cast throws ClassCastException, and goes through
	 * addSpace, so empty elements are skipped and nested collections are flattened.
	 */
	public HyperCubeCollection(java.util.Collection c) {
		this();
		java.util.Iterator iter = c.iterator();
		while (iter.hasNext()) {
			HyperSpace element = (HyperSpace) iter.next();
			addSpace(element);
		}
	}

	/**
	 * HyperSpace.clone uses Object.clone, a shallow field copy, so the clone shares that.set;
	 * addAll copies the references into this new list, which makes the list independent while the
	 * cube objects stay shared.
	 */
	public HyperCubeCollection(HyperCubeCollection that) {
		this();
		HyperCubeCollection thatClone = (HyperCubeCollection) that.clone();
		this.set.addAll(thatClone.set);
	}

	public boolean overlaps(HyperSpace that) {
		String methodName = "overlaps(HyperSpace)";
		logger.entering(
				"HyperCubeCollection",
				Thread.currentThread().getName() + " " + methodName);
		if (that == null) {
			logger.severe(className + "->" + methodName + ": " + "null argument");
			throw new IllegalArgumentException(className + "->" + methodName
					+ ": " + "null argument");
		}
		if (that instanceof HyperCube) {
			return specialized_overlaps((HyperCube) that);
		}
		if (that instanceof HyperCubeCollection) {
			return specialized_overlaps((HyperCubeCollection) that);
		}
		// A null or universal argument computes its own overlap answer, so the question is turned
		// around and asked of it with this collection as the argument.
		if (!(that instanceof NullHyperSpace)
				&& !(that instanceof UniversalHyperSpace)) {
			logger.severe(className + "->" + methodName + ": "
					+ "unsupported operation");
			throw new UnsupportedOperationException(className + "->" + methodName
					+ ": " + "unsupported operation");
		} else {
			return that.overlaps(this);
		}
	}

	/**
	 * True as soon as any cube of that overlaps this collection; each check goes back through
	 * overlaps into the per-cube loop below, so the work grows with the product of the two sizes.
	 */
	private boolean specialized_overlaps(HyperCubeCollection that) {
		java.util.Iterator iter = that.set.iterator();
		while (iter.hasNext()) {
			HyperCube cube = (HyperCube) iter.next();
			if (this.overlaps(cube))
				return true;
		}
		return false;
	}

	/**
	 * True when at least one member overlaps the cube; an empty collection gives false.
	 */
	private boolean specialized_overlaps(HyperCube that) {
		java.util.Iterator iter = this.set.iterator();
		while (iter.hasNext()) {
			HyperCube element = (HyperCube) iter.next();
			if (element.overlaps(that))
				return true;
		}
		return false;
	}

	public boolean contains(HyperSpace that) {
		String methodName = "contains(HyperSpace)";
		logger.entering(
				"HyperCubeCollection",
				Thread.currentThread().getName() + " " + methodName);
		if (that == null) {
			logger.severe(className + "->" + methodName + ": " + "null argument");
			throw new IllegalArgumentException(className + "->" + methodName
					+ ": " + "null argument");
		}
		if (that instanceof HyperCubeCollection) {
			return specialized_contains((HyperCubeCollection) that);
		}
		if (that instanceof HyperCube) {
			return specialized_contains((HyperCube) that);
		}
		if (that instanceof NullHyperSpace) {
			return specialized_contains((NullHyperSpace) that);
		}
		if (that instanceof UniversalHyperSpace) {
			return specialized_contains((UniversalHyperSpace) that);
		} else {
			logger.severe(className + "->" + methodName + ": "
					+ "unspported operations");
			throw new UnsupportedOperationException(className + "->"
					+ methodName + ": " + "unspported operations");
		}
	}

	/**
	 * Subtracts every member from the cube in turn, and the cube is covered only if nothing is
	 * left. For a cube split into halves by two members, each step removes one half and the
	 * remainder ends empty, giving true; a gap between the members survives and gives false.
	 */
	private boolean specialized_contains(HyperCube cube) {
		HyperSpace remaining_cube = cube;
		java.util.Iterator iter = set.iterator();
		while (iter.hasNext()) {
			HyperCube this_cube = (HyperCube) iter.next();
			remaining_cube = remaining_cube.minus(this_cube);
		}
		return remaining_cube.isEmpty();
	}

	/**
	 * The collection counts as holding the universal space only when one of its cubes reports a
	 * getDimension() of 0.
	 */
	private boolean specialized_contains(UniversalHyperSpace space) {
		space.isEmpty();

		java.util.Iterator it = set.iterator();
		while (it.hasNext()) {
			HyperCube c = (HyperCube) it.next();
			if (0 == c.getDimension()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * NullHyperSpace.isContainedIn returns true for any non-null container, so the empty region is
	 * inside every collection.
	 */
	private boolean specialized_contains(NullHyperSpace that) {
		return that.isContainedIn(this);
	}

	/**
	 * Each cube of that is tested against this whole collection, not against one member, so a cube
	 * spread across several members still counts; an empty that gives true.
	 */
	private boolean specialized_contains(HyperCubeCollection that) {
		java.util.Iterator iter = that.set.iterator();
		while (iter.hasNext()) {
			HyperCube that_cube = (HyperCube) iter.next();
			if (!this.contains(that_cube))
				return false;
		}
		return true;
	}

	public HyperSpace minus(HyperSpace that) {
		String methodName = "minus(HyperSpace)";
		logger.entering(
				"HyperCubeCollection",
				Thread.currentThread().getName() + " " + methodName);
		if (that == null) {
			logger.severe(className + "->" + methodName + ": " + "null argument");
			throw new IllegalArgumentException(className + "->" + methodName
					+ ": " + "null argument");
		}
		if (that instanceof HyperCube) {
			return specialized_minus((HyperCube) that);
		}
		if (that instanceof HyperCubeCollection) {
			return specialized_minus((HyperCubeCollection) that);
		}
		if (that instanceof NullHyperSpace) {
			return specialized_minus((NullHyperSpace) that);
		}
		if (that instanceof UniversalHyperSpace) {
			return specialized_minus((UniversalHyperSpace) that);
		} else {
			logger.severe(className + "->" + methodName + ": "
					+ "unsupported operation");
			throw new UnsupportedOperationException(className + "->" + methodName
					+ ": " + "unsupported operation");
		}
	}

	/**
	 * Removing the empty region leaves this region unchanged, so a clone is returned; being a
	 * shallow copy, it shares the member list.
	 */
	private HyperSpace specialized_minus(NullHyperSpace that) {
		if (that.isEmpty());
		return (HyperSpace) this.clone();
	}

	/**
	 * Removing the universal space leaves nothing, whatever the collection holds.
	 */
	private HyperSpace specialized_minus(UniversalHyperSpace that) {
		if (that.isEmpty());
		return getNullHyperSpace();
	}

	/**
	 * For each cube of this, keeps the part outside every cube of that. For this = {A} and that =
	 * {B, C}, the accumulator goes from universal to A−B, then to (A−B)∩(A−C), which is A with B
	 * and C removed. Here the result stays a HyperCubeCollection even with zero or one member.
	 */
	private HyperSpace specialized_minus(HyperCubeCollection that) {
		if (that.isEmpty()) return (HyperSpace) this.clone();
		HyperCubeCollection result = new HyperCubeCollection();
		java.util.Iterator it1 = this.set.iterator();
		while (it1.hasNext()) {
			// Universal is the identity for intersection, so the first cube2 sets the accumulator
			// to cube1 minus cube2.
			HyperSpace resultTemp = HyperSpace.getUniversalHyperSpace();
			HyperCube cube1 = (HyperCube) it1.next();
			java.util.Iterator it2 = that.set.iterator();
			while (it2.hasNext()) {
				HyperCube cube2 = (HyperCube) it2.next();
				HyperSpace temp = cube1.minus(cube2);
				resultTemp = resultTemp.intersection(temp);
			}
			if (resultTemp.isEmpty()) continue;
			result.addSpace(resultTemp);
		}
		return result;
	}

	/**
	 * Subtracts the cube from each member and keeps the nonempty remainders; addSpace flattens any
	 * remainder that is itself a collection.
	 */
	private HyperSpace specialized_minus(HyperCube that) {
		HyperCubeCollection result = new HyperCubeCollection();
		java.util.Iterator iter = set.iterator();
		while (iter.hasNext()) {
			HyperCube element = (HyperCube) iter.next();
			HyperSpace temp = element.minus(that);
			if (!temp.isEmpty())
				result.addSpace(temp);
		}
		// No pieces gives a NullHyperSpace, one piece is returned as that cube itself, and only
		// two or more stay wrapped in a collection.
		if (result.isEmpty()) {
			return getNullHyperSpace();
		} else if (result.set.size() == 1) {
			return result.first_region();
		} else {
			return result;
		}
	}

	public HyperSpace intersection(HyperSpace that) {
		String methodName = "intersection(HyperSpace)";
		logger.entering(
				"HyperCubeCollection",
				Thread.currentThread().getName() + " " + methodName);
		if (that == null) {
			logger.severe(className + "->" + methodName + ": " + "null argument");
			throw new IllegalArgumentException(className + "->" + methodName
					+ ": " + "unsupported operation");
		}
		if (that instanceof HyperCube) {
			return specialized_intersection((HyperCube) that);
		}
		if (that instanceof HyperCubeCollection) {
			return specialized_intersection((HyperCubeCollection) that);
		}
		if (that instanceof NullHyperSpace
				|| that instanceof UniversalHyperSpace) {
			return that.intersection(this);
		} else {
			logger.severe(className + "->" + methodName + ": "
					+ "unsupported operation");
			throw new UnsupportedOperationException(className + "->" + methodName
					+ ": " + "unsupported operation");
		}
	}

	/**
	 * Intersects that with each cube of this, which routes into that's per-cube method, and joins
	 * the nonempty pieces. An empty that goes straight to a NullHyperSpace.
	 */
	private HyperSpace specialized_intersection(HyperCubeCollection that) {
		if (that.isEmpty()) {
			return getNullHyperSpace();
		}
		HyperCubeCollection result = new HyperCubeCollection();
		java.util.Iterator iter = this.set.iterator();
		while (iter.hasNext()) {
			HyperCube cube = (HyperCube) iter.next();
			HyperSpace temp = that.intersection(cube);
			if (!temp.isEmpty())
				result.addSpace(temp);
		}
		if (result.isEmpty()) {
			return getNullHyperSpace();
		} else if (result.set.size() == 1) {
			return result.first_region();
		} else {
			return result;
		}
	}

	/**
	 * Intersects each member with the cube and reduces the nonempty pieces the same way as minus.
	 */
	private HyperSpace specialized_intersection(HyperCube cube) {
		if (cube.isEmpty()) {
			return getNullHyperSpace();
		}
		HyperCubeCollection result = new HyperCubeCollection();
		java.util.Iterator iter = this.set.iterator();
		while (iter.hasNext()) {
			HyperCube element = (HyperCube) iter.next();
			HyperSpace temp = element.intersection(cube);
			if (!temp.isEmpty())
				result.addSpace(temp);
		}
		if (result.isEmpty()) {
			return getNullHyperSpace();
		} else if (result.set.size() == 1) {
			return result.first_region();
		} else {
			return result;
		}
	}

	/**
	 * Returns the live iterator of the member list, so a remove through it changes this
	 * collection.
	 */
	public java.util.Iterator iterator() {
		return set.iterator();
	}

	/**
	 * Needs at least one member; on an empty list, next() throws NoSuchElementException.
	 */
	private HyperSpace first_region() { // return the 1st element of this
		// collection
		return (HyperSpace) set.iterator().next();
	}

	/**
	 * Keeps the list free of empty members and nested collections. Once the list holds a universal
	 * space, any later nonempty add clears it back to one fresh universal space, and so does
	 * adding a universal space. A NullHyperSpace is a HyperCube but is always empty, so the first
	 * check drops it. Cubes are stored as clones rather than the caller's objects.
	 */
	private void addSpace(HyperSpace region) {
		String methodName = "addSpace(HyperSpace)";
		logger.entering(
				"HyperCubeCollection",
				Thread.currentThread().getName() + " " + methodName);
		if (region.isEmpty()) return;
		java.util.Iterator iter = set.iterator();
		while (iter.hasNext()) {
			HyperSpace hs = (HyperSpace) iter.next();
			if (hs instanceof UniversalHyperSpace) {
				set.clear();
				set.add(HyperSpace.getUniversalHyperSpace());
				return;
			}
		}
		if (region instanceof UniversalHyperSpace) {
			set.clear();
			set.add(HyperSpace.getUniversalHyperSpace());
			return;
		} else if (region instanceof HyperCubeCollection) {
			java.util.Collection cubes = ((HyperCubeCollection) region).set;
			java.util.Iterator iter1 = cubes.iterator();
			while (iter1.hasNext()) {
				HyperCube cube = (HyperCube) iter1.next();
				if (!cube.isEmpty())
					set.add(cube.clone());
			}
			return;
		} else if (region instanceof HyperCube) {
			if (!region.isEmpty())
				set.add(((HyperCube) region).clone());
			return;
		}
		logger.severe(className
				+ "->"
				+ methodName
				+ ": "
				+ "only instances of HyperCube and HyperCubeCollection can be passed to addSpace in HyperCubeCollection.");
		throw new IllegalArgumentException(
				className
				+ "->"
				+ methodName
				+ ": "
				+ "only instances of HyperCube and HyperCubeCollection can be passed to addSpace in HyperCubeCollection.");
	}

	/**
	 * Starts from that's members, then appends a shallow copy of this list without going through
	 * addSpace. Empty, duplicate or overlapping cubes are therefore kept, and a universal member
	 * does not absorb the others.
	 */
	public HyperCubeCollection union(HyperCubeCollection that) {
		HyperCubeCollection result = new HyperCubeCollection(that);
		result.set.addAll((java.util.Collection) this.set.clone());
		return result;
	}

	public String toString() {
		String result = "[ Collection of HyperCubes:"
				+ System.getProperty("line.separator");
		java.util.Iterator iter = set.iterator();
		while (iter.hasNext()) {
			HyperCube cube = (HyperCube) iter.next();
			result += cube.toString() + System.getProperty("line.separator");
		}
		result += "]";
		return result;
	}
	
	/**
	 * Numbers each cube's message from 1 and strips that cube's own header line, so two cubes give
	 * lines beginning 1) and 2) under one shared header.
	 */
	public String getMessage() {
		String result = "The uncovered regions are:"+System.getProperty("line.separator");
		int index = 1;
		java.util.Iterator iter = set.iterator();
		while(iter.hasNext()){
			HyperCube cube = (HyperCube) iter.next();
			result += index++ + ") " + cube.getMessage().replaceFirst("The uncovered region: "+System.getProperty("line.separator"), "")+ System.getProperty("line.separator");
		}
		return result;
	}

	/**
	 * True when the given cube contains every member; an empty collection gives true.
	 */
	public boolean iscontainedIn(HyperCube that) {
		java.util.Iterator iter = set.iterator();
		while (iter.hasNext()) {
			HyperCube element = (HyperCube) iter.next();
			if (!that.contains(element))
				return false;
		}
		return true;
	}

	/**
	 * True when no member is nonempty, which includes a collection with no members.
	 */
	public boolean isEmpty() {
		java.util.Iterator iter = set.iterator();
		while (iter.hasNext()) {
			HyperSpace element = (HyperSpace) iter.next();
			if (!element.isEmpty())
				return false;
		}
		return true;
	}

	/**
	 * Uses De Morgan's law: the complement of a union is the intersection of the members'
	 * complements. The first member's complement seeds the accumulator, so the collection must not
	 * be empty; intersecting that complement again in the loop leaves the result unchanged.
	 */
	public HyperSpace negate() {
		HyperSpace result = first_region().negate();
		java.util.Iterator iter = set.iterator();
		while (iter.hasNext()) {
			HyperCube cube = (HyperCube) iter.next();
			result = result.intersection(cube.negate());
		}
		return result;
	}

	/**
	 * A value lies in the collection when any member accepts it for the given dimension; both
	 * arguments must be non-null.
	 */
	public boolean evaluate(Object dimension, Object variable) {
		String methodName = "evaluate(Object, Object)";
		logger.entering(
				"HyperCubeCollection",
				Thread.currentThread().getName() + " " + methodName);
		if (dimension == null) {
			logger.severe(className
					+ "->"
					+ methodName
					+ ": "
					+ "attempt to perform hypercube collection evaluate without specifying a dimension.");
			throw new IllegalArgumentException(
					className
					+ "->"
					+ methodName
					+ ": "
					+ "attempt to perform hypercube collection evaluate without specifying a dimension.");
		}
		if (variable == null) {
			logger.severe(className
					+ "->"
					+ methodName
					+ ": "
					+ "attempt to perform hypercube collection evaluate using a null value.");
			throw new IllegalArgumentException(
					className
					+ "->"
					+ methodName
					+ ": "
					+ "attempt to perform hypercube collection evaluate using a null value.");
		}
		java.util.Iterator iter = set.iterator();
		while (iter.hasNext()) {
			HyperCube cube = (HyperCube) iter.next();
			if (cube.evaluate(dimension, variable))
				return true;
		}
		return false;
	}
}
