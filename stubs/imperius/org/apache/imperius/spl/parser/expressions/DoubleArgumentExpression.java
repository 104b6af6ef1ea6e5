// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.expressions.DoubleArgumentExpression):
// base of two-operand expressions. The operands are copied out of the list given.
package org.apache.imperius.spl.parser.expressions;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.imperius.spl.core.Expression;
import org.apache.imperius.spl.parser.exceptions.SPLException;
import org.apache.imperius.spl.parser.util.ExpressionUtility;

public abstract class DoubleArgumentExpression implements Expression
{
	protected Expression lhs;
	protected Expression rhs;

	/** exprList holds the two operands; validate checks their kinds as the parser does. */
	protected DoubleArgumentExpression(List exprList, boolean validate) throws SPLException
	{
		if (exprList == null || exprList.size() != 2)
			throw new SPLException(getClass().getSimpleName() + " takes 2 arguments, not "
					+ (exprList == null ? 0 : exprList.size()));
		lhs = ExpressionUtility.toExpression(exprList.get(0));
		rhs = ExpressionUtility.toExpression(exprList.get(1));
		if (validate)
			validate();
	}

	protected void validate() throws SPLException
	{
	}

	public Expression getLHS()
	{
		return lhs;
	}

	public Expression getRHS()
	{
		return rhs;
	}

	public void replaceLHS(Expression e)
	{
		lhs = e;
	}

	public void replaceRHS(Expression e)
	{
		rhs = e;
	}

	@Override
	public Iterator getSubexpressions()
	{
		return Arrays.asList(lhs, rhs).iterator();
	}

	/** The SPL operator written between the operands, or null for the function form Name(a, b). */
	protected String operator()
	{
		return null;
	}

	@Override
	public String toString()
	{
		String op = operator();
		if (op == null)
			return getClass().getSimpleName() + "(" + lhs + ", " + rhs + ")";
		return "(" + lhs + " " + op + " " + rhs + ")";
	}
}
