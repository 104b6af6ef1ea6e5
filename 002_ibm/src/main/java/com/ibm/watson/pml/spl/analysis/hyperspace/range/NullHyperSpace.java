/*
 * Models the empty region. Each operation rejects a null argument, then gives a fixed answer:
 * false for overlap, a fresh NullHyperSpace for intersection and difference, and the universal
 * space for the complement. It contains only empty regions, and every region contains it.
 */
package com.ibm.watson.pml.spl.analysis.hyperspace.range;

public class NullHyperSpace extends HyperCube {
	public final static String className = NullHyperSpace.class
			.getName();
	private static java.util.logging.Logger logger = com.ibm.watson.pml.spl.policy.analysis.util.AnalysisLogger
			.getSPLLogger().getLogger();
	private static final String sourceClass = "NullHyperSpace";

	public NullHyperSpace() {
		super();
	}

	/**
	 * The empty region contains only regions that are themselves empty, such as another
	 * NullHyperSpace or a collection whose members are all empty.
	 */
	public boolean contains(HyperSpace that) {
		String methodName = "contains(HyperSpace)";
		logger.entering(
				"NullHyperSpace",
				Thread.currentThread().getName() + " " + methodName);

		if (that == null) {
			logger.severe(className + "->" + methodName + ": " + "null argument");
			throw new IllegalArgumentException(className + "->" + methodName
					+ ": " + "null argument");
		}

		boolean rc = false;

		if (that.isEmpty()) {
			rc = true;
		} else {
			rc = false;
		}
		
		logger.exiting(
				"NullHyperSpace",
				Thread.currentThread().getName() + " " + methodName);
		return rc;
	}

	/**
	 * Nothing overlaps the empty region, so any non-null argument gives false.
	 */
	public boolean overlaps(HyperSpace that) {
		String methodName = "overlaps(HyperSpace)";
		logger.entering(
				"NullHyperSpace",
				Thread.currentThread().getName() + " " + methodName);
		if (that == null) {
			logger.severe(className + "->" + methodName + ": " + "null argument");
			throw new IllegalArgumentException(className + "->" + methodName
					+ ": " + "null argument");
		}
		logger.exiting(
				"NullHyperSpace",
				Thread.currentThread().getName() + " " + methodName);
		return false;
	}

	/**
	 * Overload chosen at compile time when the argument's static type is Range; it returns the
	 * same fresh empty space as minus(HyperSpace).
	 */
	public HyperSpace minus(Range that) {
		String methodName = "minus(Range)";
		logger.entering(
				"NullHyperSpace",
				Thread.currentThread().getName() + " " + methodName);
		if (that == null) {
			logger.severe(className + "->" + methodName + ": " + "null argument");
			throw new IllegalArgumentException(className + "->" + methodName
					+ ": " + "null argument");
		}
		HyperSpace hs = new NullHyperSpace();

		logger.exiting(
				"NullHyperSpace",
				Thread.currentThread().getName() + " " + methodName);

		return hs;
	}

	/**
	 * Returns a new instance instead of calling super.clone, so the copy never shares fields with
	 * this one.
	 */
	public Object clone() {
		return new NullHyperSpace();
	}

	/**
	 * Intersecting anything with the empty region is empty; each call returns a new instance.
	 */
	public HyperSpace intersection(HyperSpace that) {
		String methodName = "intersection(HyperSpace)";
		logger.entering(
				"NullHyperSpace",
				Thread.currentThread().getName() + " " + methodName);
		if (that == null) {
			logger.severe(className + "->" + methodName + ": " + "null argument");
			throw new IllegalArgumentException(className + "->" + methodName
					+ ": " + "null argument");
		}
		HyperSpace hs = new NullHyperSpace();

		logger.exiting(
				"NullHyperSpace",
				Thread.currentThread().getName() + " " + methodName);

		return hs;
	}

	public HyperSpace minus(HyperSpace that) {
		String methodName = "minus(HyperSpace)";
		logger.entering(
				"NullHyperSpace",
				Thread.currentThread().getName() + " " + methodName);
		if (that == null) {
			logger.severe(className + "->" + methodName + ": " + "null argument");
			throw new IllegalArgumentException(className + "->" + methodName
					+ ": " + "null argument");
		}
		HyperSpace hs = new NullHyperSpace();

		logger.exiting(
				"NullHyperSpace",
				Thread.currentThread().getName() + " " + methodName);

		return hs;
	}

	/**
	 * Every non-null region contains the empty one; HyperCubeCollection relies on this when asked
	 * whether it contains a NullHyperSpace.
	 */
	protected boolean isContainedIn(HyperSpace that) {
		String methodName = "isContainedIn(HyperSpace)";
		logger.entering(
				"NullHyperSpace",
				Thread.currentThread().getName() + " " + methodName);
		if (that == null) {
			logger.severe(className + "->" + methodName + ": " + "null argument");
			throw new IllegalArgumentException(className + "->" + methodName
					+ ": " + "null argument");
		}
		logger.exiting(
				"NullHyperSpace",
				Thread.currentThread().getName() + " " + methodName);
		return true;
	}

	public boolean isEmpty() {
		return true;
	}

	public String toString() {
		return "Null HyperSpace";
	}

	/**
	 * The complement of the empty region is the whole space.
	 */
	public HyperSpace negate() {
		return HyperSpace.getUniversalHyperSpace();
	}

	/**
	 * No value lies in the empty region, so every membership test fails, even with null arguments.
	 */
	public boolean evaluate(Object dimension, Object variable) {
		return false;
	}
}
