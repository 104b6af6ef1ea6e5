// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.expressions.impl.LogicalNot): !a.
package org.apache.imperius.spl.parser.expressions.impl;

import java.util.List;
import org.apache.imperius.spl.parser.exceptions.SPLException;
import org.apache.imperius.spl.parser.expressions.BooleanExpression;
import org.apache.imperius.spl.parser.expressions.SingleArgumentExpression;
import org.apache.imperius.spl.parser.util.ExpressionUtility;

public class LogicalNot extends SingleArgumentExpression implements BooleanExpression
{
	public LogicalNot(List exprList, boolean validate) throws SPLException
	{
		super(exprList, validate);
	}

	@Override
	protected void validate() throws SPLException
	{
		ExpressionUtility.requireKind(expression, BooleanExpression.class, "!");
	}

	@Override
	public Object evaluate() throws SPLException
	{
		return !ExpressionUtility.toBoolean(expression.evaluate(), expression);
	}

	@Override
	public String toString()
	{
		return "!(" + expression + ")";
	}
}
