// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.statements.impl.PolicyDefinition): one
// "Policy { Declaration {...} Condition {...} Decision {...} }:priority;".
package org.apache.imperius.spl.parser.statements.impl;

import org.apache.imperius.spl.core.Expression;
import org.apache.imperius.spl.parser.statements.ActionBlock;

public class PolicyDefinition
{
	private final String name;
	private final DeclarationStatement declStmt;
	private final Expression condition;
	private final ActionBlock decision;
	private final int priority;

	public PolicyDefinition(String name, DeclarationStatement declStmt, Expression condition, ActionBlock decision,
			int priority)
	{
		this.name = name;
		this.declStmt = declStmt;
		this.condition = condition;
		this.decision = decision;
		this.priority = priority;
	}

	public String getName()
	{
		return name;
	}

	/** The Declaration block, or null when the policy has none. */
	public DeclarationStatement getDeclStmt()
	{
		return declStmt;
	}

	public Expression getCondition()
	{
		return condition;
	}

	public ActionBlock getDecision()
	{
		return decision;
	}

	public int getPriority()
	{
		return priority;
	}
}
