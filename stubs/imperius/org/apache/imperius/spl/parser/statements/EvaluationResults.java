// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.statements.EvaluationResults): the
// outcome of evaluating a policy document: one PolicyStatementResult per policy evaluated, in
// evaluation order; status 0, or -1 when a decision failed.
package org.apache.imperius.spl.parser.statements;

import java.util.ArrayList;
import java.util.List;

public class EvaluationResults
{
	private int statusCode;
	private final List nestedResults = new ArrayList();
	private final List policyStatementResults = new ArrayList();

	public int getStatusCode()
	{
		return statusCode;
	}

	public void setStatusCode(int statusCode)
	{
		this.statusCode = statusCode;
	}

	/** Results of nested policy groups (none in the SPL subset read here). */
	public List getNestedResults()
	{
		return nestedResults;
	}

	public List getPolicyStatementResults()
	{
		return policyStatementResults;
	}

	@Override
	public String toString()
	{
		return "status " + statusCode + " " + policyStatementResults;
	}
}
