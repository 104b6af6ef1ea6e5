// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.expressions.MultipleArgumentExpression):
// base of expressions with any number of operands, kept in a list that callers may edit.
package org.apache.imperius.spl.parser.expressions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.imperius.spl.core.Expression;
import org.apache.imperius.spl.parser.exceptions.SPLException;
import org.apache.imperius.spl.parser.util.ExpressionUtility;

public abstract class MultipleArgumentExpression implements Expression
{
	protected final List expressions = new ArrayList();

	protected MultipleArgumentExpression(List exprList, boolean validate) throws SPLException
	{
		if (exprList != null)
			for (Object o : exprList)
				expressions.add(ExpressionUtility.toExpression(o));
	}

	public List getExpressions()
	{
		return expressions;
	}

	@Override
	public Iterator getSubexpressions()
	{
		return new ArrayList(expressions).iterator();
	}

	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder(getClass().getSimpleName()).append('(');
		for (int i = 0; i < expressions.size(); i++)
			b.append(i == 0 ? "" : ", ").append(expressions.get(i));
		return b.append(')').toString();
	}
}
