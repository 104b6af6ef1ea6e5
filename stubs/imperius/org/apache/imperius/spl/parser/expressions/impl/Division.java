// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.expressions.impl.Division): a / b (exact: integers that do not divide evenly
// give a double).
package org.apache.imperius.spl.parser.expressions.impl;

import java.util.List;
import org.apache.imperius.spl.parser.exceptions.SPLException;
import org.apache.imperius.spl.parser.expressions.DoubleArgumentExpression;
import org.apache.imperius.spl.parser.expressions.NumericExpression;
import org.apache.imperius.spl.parser.util.ExpressionUtility;

public class Division extends DoubleArgumentExpression implements NumericExpression
{
	public Division(List exprList, boolean validate) throws SPLException
	{
		super(exprList, validate);
	}

	@Override
	protected void validate() throws SPLException
	{
		ExpressionUtility.requireKind(lhs, NumericExpression.class, "/");
		ExpressionUtility.requireKind(rhs, NumericExpression.class, "/");
	}

	@Override
	public Object evaluate() throws SPLException
	{
		return ExpressionUtility.arithmetic("DIVIDE", ExpressionUtility.toNumber(lhs.evaluate(), lhs),
				ExpressionUtility.toNumber(rhs.evaluate(), rhs));
	}

	@Override
	protected String operator()
	{
		return "/";
	}

	public static Number division(Number a, Number b) throws SPLException
	{
		return ExpressionUtility.arithmetic("DIVIDE", a, b);
	}
}
