// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.expressions.impl.SubCollection): SubCollection(a, b): every element of collection a is
// in collection b.
package org.apache.imperius.spl.parser.expressions.impl;

import java.util.List;
import org.apache.imperius.spl.parser.exceptions.SPLException;
import org.apache.imperius.spl.parser.expressions.BooleanExpression;
import org.apache.imperius.spl.parser.expressions.DoubleArgumentExpression;
import org.apache.imperius.spl.parser.util.ExpressionUtility;

public class SubCollection extends DoubleArgumentExpression implements BooleanExpression
{
	public SubCollection(List exprList, boolean validate) throws SPLException
	{
		super(exprList, validate);
	}

	@Override
	public Object evaluate() throws SPLException
	{
		List b = ExpressionUtility.toList(rhs.evaluate(), rhs);
		for (Object e : ExpressionUtility.toList(lhs.evaluate(), lhs))
			if (ExpressionUtility.indexOf(b, e) < 0)
				return false;
		return true;
	}
}
