// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.expressions.BooleanExpression): marks an
// expression whose value is a boolean.
package org.apache.imperius.spl.parser.expressions;

import org.apache.imperius.spl.core.Expression;

public interface BooleanExpression extends Expression
{
}
