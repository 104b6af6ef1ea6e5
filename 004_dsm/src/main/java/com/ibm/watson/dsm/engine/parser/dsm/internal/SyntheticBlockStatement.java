/*
 * Marker ending a rule group, rendered as "block;" in rule text and BLOCK in SQL.
 */
package com.ibm.watson.dsm.engine.parser.dsm.internal;

public class SyntheticBlockStatement extends DSMStatement implements IDSMStatement {

	protected SyntheticBlockStatement() {
		super("block;", "BLOCK");
	}

}
