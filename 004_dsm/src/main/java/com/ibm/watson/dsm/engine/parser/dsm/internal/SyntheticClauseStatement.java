/*
 * Marker placed before the first rule, with empty rule text and CLAUSE as SQL.
 */
package com.ibm.watson.dsm.engine.parser.dsm.internal;

public class SyntheticClauseStatement extends DSMStatement {

	
	SyntheticClauseStatement() 
	{
		super("", "CLAUSE");
	}
}
