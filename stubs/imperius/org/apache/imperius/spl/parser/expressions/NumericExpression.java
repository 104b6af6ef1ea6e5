// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.expressions.NumericExpression): marks an
// expression whose value is a number.
package org.apache.imperius.spl.parser.expressions;

import org.apache.imperius.spl.core.Expression;

public interface NumericExpression extends Expression
{
}
