package com.ibm.watson.dsm.engine.parser.dsm.internal;

/**
 * A Java class to hold the parameters of a CHOOSE modifier.
 *
 */
public class ChooseModifier {
	/**
	 * Parameters of a CHOOSE modifier, stored exactly as passed with no range checks.
	 */
	public final int requestedCount;
	public final int minimumCount;
	public ChooseModifier(int requested, int min) {
		this.requestedCount = requested;
		this.minimumCount = min;
	}
}
