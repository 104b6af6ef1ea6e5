// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.expressions.QuadrupleArgumentExpression):
// base of four-operand expressions (none in the SPL subset read here).
package org.apache.imperius.spl.parser.expressions;

import org.apache.imperius.spl.core.Expression;

public abstract class QuadrupleArgumentExpression implements Expression
{
}
