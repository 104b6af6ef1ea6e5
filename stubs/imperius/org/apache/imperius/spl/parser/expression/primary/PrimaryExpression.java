// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.expression.primary.PrimaryExpression):
// a name in a policy: a declared constant (Name), a sensor (alias.property[.property...]), or, with a
// parameter list, a method call on an instance (alias[.property...].method(args)). Equal when the
// names are equal.
package org.apache.imperius.spl.parser.expression.primary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.imperius.spl.core.Argument;
import org.apache.imperius.spl.core.Expression;
import org.apache.imperius.spl.parser.compiler.symboltable.SPLSymbolTable;
import org.apache.imperius.spl.parser.exceptions.SPLException;
import org.apache.imperius.spl.parser.expressions.BooleanExpression;
import org.apache.imperius.spl.parser.expressions.CalendarExpression;
import org.apache.imperius.spl.parser.expressions.NumericExpression;
import org.apache.imperius.spl.parser.expressions.StringExpression;

public class PrimaryExpression implements BooleanExpression, NumericExpression, StringExpression, CalendarExpression
{
	private final String name;
	private final List params;
	private final SPLSymbolTable symTab;

	/**
	 * @param name the dotted name as written
	 * @param params the call arguments (Expressions) of a method call; null for a constant or sensor
	 * @param symTab the table the name is resolved in
	 */
	public PrimaryExpression(String name, List params, SPLSymbolTable symTab)
	{
		this.name = name;
		this.params = params;
		this.symTab = symTab;
	}

	public String getSensorName()
	{
		return name;
	}

	public boolean isMethodCall()
	{
		return params != null;
	}

	@Override
	public Object evaluate() throws SPLException
	{
		if (symTab == null)
			throw new SPLException("no symbol table to resolve " + name);
		String[] parts = name.split("\\.");
		int last = isMethodCall() ? parts.length - 1 : parts.length;
		Expression constant = symTab.getConstant(parts[0]);
		Object value;
		String className;
		if (constant != null)
		{
			value = constant.evaluate();
			className = value == null ? null : value.getClass().getName();
		}
		else
		{
			value = symTab.getInstance(parts[0]);
			className = symTab.getClassName(parts[0]);
		}
		for (int i = 1; i < last; i++)
		{
			value = symTab.getDataCollector().getPropertyValue(className, parts[i - 1], value, parts[i]);
			className = value == null ? null : value.getClass().getName();
		}
		if (!isMethodCall())
			return value;
		if (parts.length < 2)
			throw new SPLException("method " + name + " is not called on an instance");
		List arguments = new ArrayList();
		for (Object p : params)
			arguments.add(new Argument(((Expression) p).evaluate()));
		return symTab.getActuator().invokeMethod(className, parts[last - 1], value, parts[last], arguments);
	}

	@Override
	public Iterator getSubexpressions()
	{
		return params == null ? Collections.emptyIterator() : new ArrayList(params).iterator();
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof PrimaryExpression && name.equals(((PrimaryExpression) o).name);
	}

	@Override
	public int hashCode()
	{
		return name.hashCode();
	}

	@Override
	public String toString()
	{
		if (params == null)
			return name;
		StringBuilder b = new StringBuilder(name).append('(');
		for (int i = 0; i < params.size(); i++)
			b.append(i == 0 ? "" : ", ").append(params.get(i));
		return b.append(')').toString();
	}
}
