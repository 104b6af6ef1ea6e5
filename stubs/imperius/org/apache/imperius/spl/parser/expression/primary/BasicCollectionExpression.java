// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.expression.primary.BasicCollectionExpression):
// a collection written [e1, e2, ...]; its value is the list of the element values. The element list
// is kept as given, so callers may edit it.
package org.apache.imperius.spl.parser.expression.primary;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.imperius.spl.core.Expression;
import org.apache.imperius.spl.parser.compiler.symboltable.SPLSymbolTable;
import org.apache.imperius.spl.parser.exceptions.SPLException;
import org.apache.imperius.spl.parser.util.ExpressionUtility;

public class BasicCollectionExpression implements Expression
{
	private final List elements;

	public BasicCollectionExpression(List elements, SPLSymbolTable symTab) throws SPLException
	{
		this.elements = elements;
		for (int i = 0; i < elements.size(); i++)
			elements.set(i, ExpressionUtility.toExpression(elements.get(i)));
	}

	public List getCollectionElements()
	{
		return elements;
	}

	@Override
	public Object evaluate() throws SPLException
	{
		List values = new ArrayList();
		for (Object e : elements)
			values.add(((Expression) e).evaluate());
		return values;
	}

	@Override
	public Iterator getSubexpressions()
	{
		return new ArrayList(elements).iterator();
	}

	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder("[");
		for (int i = 0; i < elements.size(); i++)
			b.append(i == 0 ? "" : ", ").append(elements.get(i));
		return b.append(']').toString();
	}
}
