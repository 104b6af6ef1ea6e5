// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.expressions.impl.FloatConstant): a float literal.
package org.apache.imperius.spl.parser.expressions.impl;

import java.util.Collections;
import java.util.Iterator;

import org.apache.imperius.spl.parser.expressions.ConstantExpression;
import org.apache.imperius.spl.parser.expressions.NumericExpression;

public class FloatConstant implements ConstantExpression, NumericExpression
{
	private final float value;

	public FloatConstant(float value)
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
