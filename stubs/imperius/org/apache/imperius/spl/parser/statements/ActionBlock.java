// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.statements.ActionBlock): the Decision
// of a policy.
package org.apache.imperius.spl.parser.statements;

import org.apache.imperius.spl.parser.exceptions.SPLException;

public abstract class ActionBlock
{
	/** Carries out the decision; returns its result. */
	public abstract Object execute() throws SPLException;
}
