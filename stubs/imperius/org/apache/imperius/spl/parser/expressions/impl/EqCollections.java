// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.expressions.impl.EqCollections): EqCollections(a, b): the collections hold the same
// elements, in any order, as many times each.
package org.apache.imperius.spl.parser.expressions.impl;

import java.util.ArrayList;
import java.util.List;
import org.apache.imperius.spl.parser.exceptions.SPLException;
import org.apache.imperius.spl.parser.expressions.BooleanExpression;
import org.apache.imperius.spl.parser.expressions.DoubleArgumentExpression;
import org.apache.imperius.spl.parser.util.ExpressionUtility;

public class EqCollections extends DoubleArgumentExpression implements BooleanExpression
{
	public EqCollections(List exprList, boolean validate) throws SPLException
	{
		super(exprList, validate);
	}

	@Override
	public Object evaluate() throws SPLException
	{
		List a = ExpressionUtility.toList(lhs.evaluate(), lhs);
		List b = new ArrayList(ExpressionUtility.toList(rhs.evaluate(), rhs));
		if (a.size() != b.size())
			return false;
		for (Object e : a)
		{
			int i = ExpressionUtility.indexOf(b, e);
			if (i < 0)
				return false;
			b.remove(i);
		}
		return true;
	}
}
