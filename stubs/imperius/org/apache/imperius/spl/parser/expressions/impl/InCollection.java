// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.expressions.impl.InCollection): InCollection(value, collection): some element equals
// value.
package org.apache.imperius.spl.parser.expressions.impl;

import java.util.List;
import org.apache.imperius.spl.parser.exceptions.SPLException;
import org.apache.imperius.spl.parser.expressions.BooleanExpression;
import org.apache.imperius.spl.parser.expressions.DoubleArgumentExpression;
import org.apache.imperius.spl.parser.util.ExpressionUtility;

public class InCollection extends DoubleArgumentExpression implements BooleanExpression
{
	public InCollection(List exprList, boolean validate) throws SPLException
	{
		super(exprList, validate);
	}

	@Override
	public Object evaluate() throws SPLException
	{
		Object v = lhs.evaluate();
		for (Object e : ExpressionUtility.toList(rhs.evaluate(), rhs))
			if (ExpressionUtility.valuesEqual(v, e))
				return true;
		return false;
	}
}
