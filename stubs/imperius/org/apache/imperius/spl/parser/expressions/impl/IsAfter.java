// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.expressions.impl.IsAfter): IsAfter(a, b): date-time a is after b.
package org.apache.imperius.spl.parser.expressions.impl;

import java.util.List;
import org.apache.imperius.spl.parser.exceptions.SPLException;
import org.apache.imperius.spl.parser.expressions.BooleanExpression;
import org.apache.imperius.spl.parser.expressions.CalendarExpression;
import org.apache.imperius.spl.parser.expressions.DoubleArgumentExpression;
import org.apache.imperius.spl.parser.util.ExpressionUtility;

public class IsAfter extends DoubleArgumentExpression implements BooleanExpression
{
	public IsAfter(List exprList, boolean validate) throws SPLException
	{
		super(exprList, validate);
	}

	@Override
	protected void validate() throws SPLException
	{
		ExpressionUtility.requireKind(lhs, CalendarExpression.class, "IsAfter");
		ExpressionUtility.requireKind(rhs, CalendarExpression.class, "IsAfter");
	}

	@Override
	public Object evaluate() throws SPLException
	{
		return ExpressionUtility.toCalendar(lhs.evaluate()).after(ExpressionUtility.toCalendar(rhs.evaluate()));
	}
}
