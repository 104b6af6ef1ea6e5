// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.expressions.impl.StringConstant): a string literal, written in double quotes.
package org.apache.imperius.spl.parser.expressions.impl;

import java.util.Collections;
import java.util.Iterator;

import org.apache.imperius.spl.parser.expressions.ConstantExpression;
import org.apache.imperius.spl.parser.expressions.StringExpression;

public class StringConstant implements ConstantExpression, StringExpression
{
	private final String value;

	public StringConstant(String value)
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
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
