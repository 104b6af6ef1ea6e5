// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.expressions.ZeroArgumentExpression):
// base of expressions without operands (none in the SPL subset read here).
package org.apache.imperius.spl.parser.expressions;

import java.util.Collections;
import java.util.Iterator;

import org.apache.imperius.spl.core.Expression;

public abstract class ZeroArgumentExpression implements Expression
{
	@Override
	public Iterator getSubexpressions()
	{
		return Collections.emptyIterator();
	}
}
