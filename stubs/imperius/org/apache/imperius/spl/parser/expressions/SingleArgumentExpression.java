// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.expressions.SingleArgumentExpression):
// base of one-operand expressions.
package org.apache.imperius.spl.parser.expressions;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.imperius.spl.core.Expression;
import org.apache.imperius.spl.parser.exceptions.SPLException;
import org.apache.imperius.spl.parser.util.ExpressionUtility;

public abstract class SingleArgumentExpression implements Expression
{
	protected Expression expression;

	/** exprList holds the operand; validate checks its kind as the parser does. */
	protected SingleArgumentExpression(List exprList, boolean validate) throws SPLException
	{
		if (exprList == null || exprList.size() != 1)
			throw new SPLException(getClass().getSimpleName() + " takes 1 argument, not "
					+ (exprList == null ? 0 : exprList.size()));
		expression = ExpressionUtility.toExpression(exprList.get(0));
		if (validate)
			validate();
	}

	protected void validate() throws SPLException
	{
	}

	public Expression getExpression()
	{
		return expression;
	}

	public void replaceExpression(Expression e)
	{
		expression = e;
	}

	@Override
	public Iterator getSubexpressions()
	{
		return Collections.singletonList(expression).iterator();
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "(" + expression + ")";
	}
}
