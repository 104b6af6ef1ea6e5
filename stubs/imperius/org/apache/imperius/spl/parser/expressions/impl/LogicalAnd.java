// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.expressions.impl.LogicalAnd): a && b.
package org.apache.imperius.spl.parser.expressions.impl;

import java.util.List;
import org.apache.imperius.spl.parser.exceptions.SPLException;
import org.apache.imperius.spl.parser.expressions.BooleanExpression;
import org.apache.imperius.spl.parser.expressions.DoubleArgumentExpression;
import org.apache.imperius.spl.parser.util.ExpressionUtility;

public class LogicalAnd extends DoubleArgumentExpression implements BooleanExpression
{
	public LogicalAnd(List exprList, boolean validate) throws SPLException
	{
		super(exprList, validate);
	}

	@Override
	protected void validate() throws SPLException
	{
		ExpressionUtility.requireKind(lhs, BooleanExpression.class, "&&");
		ExpressionUtility.requireKind(rhs, BooleanExpression.class, "&&");
	}

	@Override
	public Object evaluate() throws SPLException
	{
		return ExpressionUtility.toBoolean(lhs.evaluate(), lhs) && ExpressionUtility.toBoolean(rhs.evaluate(), rhs);
	}

	@Override
	protected String operator()
	{
		return "&&";
	}
}
