// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.expressions.impl.Subtraction): a - b.
package org.apache.imperius.spl.parser.expressions.impl;

import java.util.List;
import org.apache.imperius.spl.parser.exceptions.SPLException;
import org.apache.imperius.spl.parser.expressions.DoubleArgumentExpression;
import org.apache.imperius.spl.parser.expressions.NumericExpression;
import org.apache.imperius.spl.parser.util.ExpressionUtility;

public class Subtraction extends DoubleArgumentExpression implements NumericExpression
{
	public Subtraction(List exprList, boolean validate) throws SPLException
	{
		super(exprList, validate);
	}

	@Override
	protected void validate() throws SPLException
	{
		ExpressionUtility.requireKind(lhs, NumericExpression.class, "-");
		ExpressionUtility.requireKind(rhs, NumericExpression.class, "-");
	}

	@Override
	public Object evaluate() throws SPLException
	{
		return ExpressionUtility.arithmetic("MINUS", ExpressionUtility.toNumber(lhs.evaluate(), lhs),
				ExpressionUtility.toNumber(rhs.evaluate(), rhs));
	}

	@Override
	protected String operator()
	{
		return "-";
	}

	public static Number minus(Number a, Number b) throws SPLException
	{
		return ExpressionUtility.arithmetic("MINUS", a, b);
	}

	/** The negation of a. */
	public static Number minus(Number a) throws SPLException
	{
		return ExpressionUtility.arithmetic("MINUS", 0, a);
	}
}
