/*
 * Declares the operations every region type provides: membership, containment, overlap,
 * intersection, difference and complement. The default clone is a shallow field copy, and the
 * factories return a fresh null or universal space on each call.
 */
package com.ibm.watson.pml.spl.analysis.hyperspace.range;

public abstract class HyperSpace implements Cloneable {
	public final static String className = HyperSpace.class.getName();
	private static java.util.logging.Logger logger = com.ibm.watson.pml.spl.policy.analysis.util.AnalysisLogger
			.getSPLLogger().getLogger();
	private static final String sourceClass = "HyperSpace";

	public abstract boolean evaluate(Object dimension, Object variable);

	public abstract boolean contains(HyperSpace that);

	public abstract boolean overlaps(HyperSpace that);

	public abstract HyperSpace intersection(HyperSpace that);

	public abstract HyperSpace minus(HyperSpace that);

	public abstract boolean isEmpty();

	public abstract HyperSpace negate();

	/**
	 * Because the class implements Cloneable, Object.clone does not throw here; the catch only
	 * turns the checked exception into an unchecked one.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	public String toString() {
		return super.toString();
	}
	
	public String getMessage() {
		return this.toString();
	}

	public static HyperSpace getUniversalHyperSpace() {
		return new UniversalHyperSpace();
	}

	public static HyperSpace getNullHyperSpace() {
		return new NullHyperSpace();
	}
}
