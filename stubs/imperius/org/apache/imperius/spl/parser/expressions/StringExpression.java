// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.expressions.StringExpression): marks an
// expression whose value is a string.
package org.apache.imperius.spl.parser.expressions;

import org.apache.imperius.spl.core.Expression;

public interface StringExpression extends Expression
{
}
