// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.expressions.ConstantExpression): marks
// a literal value.
package org.apache.imperius.spl.parser.expressions;

import org.apache.imperius.spl.core.Expression;

public interface ConstantExpression extends Expression
{
}
