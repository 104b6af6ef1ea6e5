// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.expressions.impl.Max): Max(collection): the largest element.
package org.apache.imperius.spl.parser.expressions.impl;

import java.util.List;
import org.apache.imperius.spl.parser.exceptions.SPLException;
import org.apache.imperius.spl.parser.expressions.NumericExpression;
import org.apache.imperius.spl.parser.expressions.SingleArgumentExpression;
import org.apache.imperius.spl.parser.util.ExpressionUtility;

public class Max extends SingleArgumentExpression implements NumericExpression
{
	public Max(List exprList, boolean validate) throws SPLException
	{
		super(exprList, validate);
	}

	@Override
	public Object evaluate() throws SPLException
	{
		return ExpressionUtility.extreme(ExpressionUtility.toList(expression.evaluate(), expression), 1, this);
	}
}
