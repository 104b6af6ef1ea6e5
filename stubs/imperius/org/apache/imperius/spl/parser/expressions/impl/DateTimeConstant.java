// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.expressions.impl.DateTimeConstant): a date-time literal. SPL text gives it as an ISO-8601
// string (e.g. "2024-01-31T10:00:00Z") in an argument of IsAfter, IsBefore or IsWithin.
package org.apache.imperius.spl.parser.expressions.impl;

import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;

import org.apache.imperius.spl.parser.expressions.CalendarExpression;
import org.apache.imperius.spl.parser.expressions.ConstantExpression;

public class DateTimeConstant implements ConstantExpression, CalendarExpression
{
	private final ZonedDateTime value;

	public DateTimeConstant(ZonedDateTime value)
	{
		this.value = value;
	}

	/** The date-time written in text, or null when it is not an ISO-8601 date-time with offset. */
	public static DateTimeConstant parse(String text)
	{
		try
		{
			return new DateTimeConstant(OffsetDateTime.parse(text).toZonedDateTime());
		}
		catch (DateTimeParseException e)
		{
			return null;
		}
	}

	@Override
	public Object evaluate()
	{
		return GregorianCalendar.from(value);
	}

	@Override
	public Iterator getSubexpressions()
	{
		return Collections.emptyIterator();
	}

	@Override
	public String toString()
	{
		return "\"" + value.toOffsetDateTime() + "\"";
	}
}
