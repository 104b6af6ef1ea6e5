// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.expressions.impl.LongConstant): a long literal.
package org.apache.imperius.spl.parser.expressions.impl;

import java.util.Collections;
import java.util.Iterator;

import org.apache.imperius.spl.parser.expressions.ConstantExpression;
import org.apache.imperius.spl.parser.expressions.NumericExpression;

public class LongConstant implements ConstantExpression, NumericExpression
{
	private final long value;

	public LongConstant(long value)
	{
		this.value = value;
	}

	@Override
	public Object evaluate()
	{
		return value;
	}

	@Override
	public Iterator getSubexpressions()
	{
		return Collections.emptyIterator();
	}

	@Override
	public String toString()
	{
		return String.valueOf(value);
	}
}
