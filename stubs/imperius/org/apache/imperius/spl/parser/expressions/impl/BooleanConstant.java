// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.expressions.impl.BooleanConstant): a boolean literal.
package org.apache.imperius.spl.parser.expressions.impl;

import java.util.Collections;
import java.util.Iterator;

import org.apache.imperius.spl.parser.expressions.ConstantExpression;
import org.apache.imperius.spl.parser.expressions.BooleanExpression;

public class BooleanConstant implements ConstantExpression, BooleanExpression
{
	private final boolean value;

	public BooleanConstant(boolean value)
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
