// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.expressions.impl.Min): Min(collection): the smallest element.
package org.apache.imperius.spl.parser.expressions.impl;

import java.util.List;
import org.apache.imperius.spl.parser.exceptions.SPLException;
import org.apache.imperius.spl.parser.expressions.NumericExpression;
import org.apache.imperius.spl.parser.expressions.SingleArgumentExpression;
import org.apache.imperius.spl.parser.util.ExpressionUtility;

public class Min extends SingleArgumentExpression implements NumericExpression
{
	public Min(List exprList, boolean validate) throws SPLException
	{
		super(exprList, validate);
	}

	@Override
	public Object evaluate() throws SPLException
	{
		return ExpressionUtility.extreme(ExpressionUtility.toList(expression.evaluate(), expression), -1, this);
	}
}
