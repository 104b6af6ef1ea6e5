// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.expressions.impl.Product): a * b.
package org.apache.imperius.spl.parser.expressions.impl;

import java.util.List;
import org.apache.imperius.spl.parser.exceptions.SPLException;
import org.apache.imperius.spl.parser.expressions.DoubleArgumentExpression;
import org.apache.imperius.spl.parser.expressions.NumericExpression;
import org.apache.imperius.spl.parser.util.ExpressionUtility;

public class Product extends DoubleArgumentExpression implements NumericExpression
{
	public Product(List exprList, boolean validate) throws SPLException
	{
		super(exprList, validate);
	}

	@Override
	protected void validate() throws SPLException
	{
		ExpressionUtility.requireKind(lhs, NumericExpression.class, "*");
		ExpressionUtility.requireKind(rhs, NumericExpression.class, "*");
	}

	@Override
	public Object evaluate() throws SPLException
	{
		return ExpressionUtility.arithmetic("MULTIPLY", ExpressionUtility.toNumber(lhs.evaluate(), lhs),
				ExpressionUtility.toNumber(rhs.evaluate(), rhs));
	}

	@Override
	protected String operator()
	{
		return "*";
	}

	public static Number product(Number a, Number b) throws SPLException
	{
		return ExpressionUtility.arithmetic("MULTIPLY", a, b);
	}

	/** The product of a list of numbers (1 for none). */
	public static Number product(List numbers) throws SPLException
	{
		Number p = 1;
		for (Object o : numbers)
		{
			if (!(o instanceof Number))
				throw new SPLException("not a number: " + o);
			p = ExpressionUtility.arithmetic("MULTIPLY", p, (Number) o);
		}
		return p;
	}
}
