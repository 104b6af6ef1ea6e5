/*
 * Returns two strings fixed at construction, unchanged, as the rule-language and SQL forms of a
 * statement, with no validation or failure.
 */
package com.ibm.watson.dsm.engine.parser.dsm.internal;

class DSMStatement implements IDSMStatement {
	
	protected String ruleStatement;
	protected String sqlStatement;
	
	DSMStatement(String ruleStatement, String sqlStatement) 
	{
		this.ruleStatement = ruleStatement;
		this.sqlStatement = sqlStatement;
	}

	@Override
	public String toRuleString() {
		return ruleStatement;
	}

	@Override
	public String toSQLRuleString() {
		return sqlStatement;
	}
}
