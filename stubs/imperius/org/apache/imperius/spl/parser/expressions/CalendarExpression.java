// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.expressions.CalendarExpression): marks an
// expression whose value is a date-time (Calendar).
package org.apache.imperius.spl.parser.expressions;

import org.apache.imperius.spl.core.Expression;

public interface CalendarExpression extends Expression
{
}
