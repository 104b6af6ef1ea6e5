// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.expressions.impl.Addition): a + b.
package org.apache.imperius.spl.parser.expressions.impl;

import java.util.List;
import org.apache.imperius.spl.parser.exceptions.SPLException;
import org.apache.imperius.spl.parser.expressions.DoubleArgumentExpression;
import org.apache.imperius.spl.parser.expressions.NumericExpression;
import org.apache.imperius.spl.parser.util.ExpressionUtility;

public class Addition extends DoubleArgumentExpression implements NumericExpression
{
	public Addition(List exprList, boolean validate) throws SPLException
	{
		super(exprList, validate);
	}

	@Override
	protected void validate() throws SPLException
	{
		ExpressionUtility.requireKind(lhs, NumericExpression.class, "+");
		ExpressionUtility.requireKind(rhs, NumericExpression.class, "+");
	}

	@Override
	public Object evaluate() throws SPLException
	{
		return ExpressionUtility.arithmetic("PLUS", ExpressionUtility.toNumber(lhs.evaluate(), lhs),
				ExpressionUtility.toNumber(rhs.evaluate(), rhs));
	}

	@Override
	protected String operator()
	{
		return "+";
	}

	/** The sum of a list of numbers (0 for none). */
	public static Number plus(List numbers) throws SPLException
	{
		Number sum = 0;
		for (Object o : numbers)
		{
			if (!(o instanceof Number))
				throw new SPLException("not a number: " + o);
			sum = ExpressionUtility.arithmetic("PLUS", sum, (Number) o);
		}
		return sum;
	}
}
