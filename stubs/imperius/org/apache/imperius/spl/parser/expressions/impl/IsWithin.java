// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.expressions.impl.IsWithin): IsWithin(start, date, end): start <= date <= end, as
// date-times.
package org.apache.imperius.spl.parser.expressions.impl;

import java.util.Calendar;
import java.util.List;
import org.apache.imperius.spl.parser.exceptions.SPLException;
import org.apache.imperius.spl.parser.expressions.BooleanExpression;
import org.apache.imperius.spl.parser.expressions.CalendarExpression;
import org.apache.imperius.spl.parser.expressions.TripleArgumentExpression;
import org.apache.imperius.spl.parser.util.ExpressionUtility;

public class IsWithin extends TripleArgumentExpression implements BooleanExpression
{
	public IsWithin(List exprList, boolean validate) throws SPLException
	{
		super(exprList, validate);
	}

	@Override
	protected void validate() throws SPLException
	{
		ExpressionUtility.requireKind(lhs, CalendarExpression.class, "IsWithin");
		ExpressionUtility.requireKind(mid, CalendarExpression.class, "IsWithin");
		ExpressionUtility.requireKind(rhs, CalendarExpression.class, "IsWithin");
	}

	@Override
	public Object evaluate() throws SPLException
	{
		Calendar start = ExpressionUtility.toCalendar(lhs.evaluate());
		Calendar date = ExpressionUtility.toCalendar(mid.evaluate());
		Calendar end = ExpressionUtility.toCalendar(rhs.evaluate());
		return !date.before(start) && !date.after(end);
	}
}
