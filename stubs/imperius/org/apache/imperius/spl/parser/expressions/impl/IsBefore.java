// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.expressions.impl.IsBefore): IsBefore(a, b): date-time a is before b.
package org.apache.imperius.spl.parser.expressions.impl;

import java.util.List;
import org.apache.imperius.spl.parser.exceptions.SPLException;
import org.apache.imperius.spl.parser.expressions.BooleanExpression;
import org.apache.imperius.spl.parser.expressions.CalendarExpression;
import org.apache.imperius.spl.parser.expressions.DoubleArgumentExpression;
import org.apache.imperius.spl.parser.util.ExpressionUtility;

public class IsBefore extends DoubleArgumentExpression implements BooleanExpression
{
	public IsBefore(List exprList, boolean validate) throws SPLException
	{
		super(exprList, validate);
	}

	@Override
	protected void validate() throws SPLException
	{
		ExpressionUtility.requireKind(lhs, CalendarExpression.class, "IsBefore");
		ExpressionUtility.requireKind(rhs, CalendarExpression.class, "IsBefore");
	}

	@Override
	public Object evaluate() throws SPLException
	{
		return ExpressionUtility.toCalendar(lhs.evaluate()).before(ExpressionUtility.toCalendar(rhs.evaluate()));
	}
}
