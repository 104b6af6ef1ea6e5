// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.expressions.impl.Union): Union(a, b): the elements of collection a, then those
// of b.
package org.apache.imperius.spl.parser.expressions.impl;

import java.util.ArrayList;
import java.util.List;
import org.apache.imperius.spl.parser.exceptions.SPLException;
import org.apache.imperius.spl.parser.expressions.DoubleArgumentExpression;
import org.apache.imperius.spl.parser.util.ExpressionUtility;

public class Union extends DoubleArgumentExpression
{
	public Union(List exprList, boolean validate) throws SPLException
	{
		super(exprList, validate);
	}

	@Override
	public Object evaluate() throws SPLException
	{
		List result = new ArrayList(ExpressionUtility.toList(lhs.evaluate(), lhs));
		result.addAll(ExpressionUtility.toList(rhs.evaluate(), rhs));
		return result;
	}
}
