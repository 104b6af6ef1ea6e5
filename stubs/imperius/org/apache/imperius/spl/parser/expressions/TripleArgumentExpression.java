// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.expressions.TripleArgumentExpression):
// base of three-operand expressions, written Name(lhs, mid, rhs).
package org.apache.imperius.spl.parser.expressions;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.imperius.spl.core.Expression;
import org.apache.imperius.spl.parser.exceptions.SPLException;
import org.apache.imperius.spl.parser.util.ExpressionUtility;

public abstract class TripleArgumentExpression implements Expression
{
	protected Expression lhs;
	protected Expression mid;
	protected Expression rhs;

	protected TripleArgumentExpression(List exprList, boolean validate) throws SPLException
	{
		if (exprList == null || exprList.size() != 3)
			throw new SPLException(getClass().getSimpleName() + " takes 3 arguments, not "
					+ (exprList == null ? 0 : exprList.size()));
		lhs = ExpressionUtility.toExpression(exprList.get(0));
		mid = ExpressionUtility.toExpression(exprList.get(1));
		rhs = ExpressionUtility.toExpression(exprList.get(2));
		if (validate)
			validate();
	}

	protected void validate() throws SPLException
	{
	}

	public Expression getLHSExpression()
	{
		return lhs;
	}

	public Expression getRHSExpression()
	{
		return rhs;
	}

	public void replaceLHSExpression(Expression e)
	{
		lhs = e;
	}

	public void replaceRHSExpression(Expression e)
	{
		rhs = e;
	}

	@Override
	public Iterator getSubexpressions()
	{
		return Arrays.asList(lhs, mid, rhs).iterator();
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "(" + lhs + ", " + mid + ", " + rhs + ")";
	}
}
