// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.statements.actions.impl.ExtrinsicMethodInvokeAction):
// a decision that is a method call on an instance or ReturnValues(...).
package org.apache.imperius.spl.parser.statements.actions.impl;

import org.apache.imperius.spl.core.Expression;
import org.apache.imperius.spl.parser.exceptions.SPLException;
import org.apache.imperius.spl.parser.statements.ActionBlock;

public class ExtrinsicMethodInvokeAction extends ActionBlock
{
	private final Expression actionExpression;

	public ExtrinsicMethodInvokeAction(Expression actionExpression)
	{
		this.actionExpression = actionExpression;
	}

	public Expression getActionExpression()
	{
		return actionExpression;
	}

	@Override
	public Object execute() throws SPLException
	{
		return actionExpression.evaluate();
	}

	@Override
	public String toString()
	{
		return actionExpression.toString();
	}
}
