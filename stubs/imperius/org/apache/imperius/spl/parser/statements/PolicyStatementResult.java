// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.statements.PolicyStatementResult): the
// outcome of one policy of an evaluation.
package org.apache.imperius.spl.parser.statements;

public class PolicyStatementResult
{
	private final String policyName;
	private final Boolean conditionResult;
	private final Object actionResult;
	private final String error;

	public PolicyStatementResult(String policyName, Boolean conditionResult, Object actionResult, String error)
	{
		this.policyName = policyName;
		this.conditionResult = conditionResult;
		this.actionResult = actionResult;
		this.error = error;
	}

	/** Whether the condition held. */
	public Boolean getConditionResult()
	{
		return conditionResult;
	}

	@Override
	public String toString()
	{
		return policyName + ": condition " + conditionResult
				+ (error != null ? ", decision failed: " + error : conditionResult ? ", decision gave " + actionResult : "");
	}
}
