// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.expressions.impl.Less): a < b. Numbers compare by value whatever their
// classes; strings and date-times compare too.
package org.apache.imperius.spl.parser.expressions.impl;

import java.util.List;
import org.apache.imperius.spl.parser.exceptions.SPLException;
import org.apache.imperius.spl.parser.expressions.BooleanExpression;
import org.apache.imperius.spl.parser.expressions.DoubleArgumentExpression;
import org.apache.imperius.spl.parser.util.ExpressionUtility;

public class Less extends DoubleArgumentExpression implements BooleanExpression
{
	public Less(List exprList, boolean validate) throws SPLException
	{
		super(exprList, validate);
	}

	@Override
	protected void validate() throws SPLException
	{
		ExpressionUtility.requireComparable(lhs, rhs, "<", true);
	}

	@Override
	public Object evaluate() throws SPLException
	{
		return ExpressionUtility.compareValues(lhs.evaluate(), rhs.evaluate()) < 0;
	}

	@Override
	protected String operator()
	{
		return "<";
	}
}
