// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.expressions.impl.ShortConstant): a short literal.
package org.apache.imperius.spl.parser.expressions.impl;

import java.util.Collections;
import java.util.Iterator;

import org.apache.imperius.spl.parser.expressions.ConstantExpression;
import org.apache.imperius.spl.parser.expressions.NumericExpression;

public class ShortConstant implements ConstantExpression, NumericExpression
{
	private final short value;

	public ShortConstant(short value)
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
