/*
 * Renders one program element both as rule-language text and as SQL rule text.
 */
package com.ibm.watson.dsm.engine.parser.dsm.internal;

import com.ibm.watson.dsm.DSMException;

public interface IDSMStatement {
	String toRuleString() throws DSMException;
	String toSQLRuleString() throws DSMException;
}
