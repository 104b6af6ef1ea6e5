// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.expressions.impl.Sum): Sum(collection): the sum of the elements.
package org.apache.imperius.spl.parser.expressions.impl;

import java.util.List;
import org.apache.imperius.spl.parser.exceptions.SPLException;
import org.apache.imperius.spl.parser.expressions.NumericExpression;
import org.apache.imperius.spl.parser.expressions.SingleArgumentExpression;
import org.apache.imperius.spl.parser.util.ExpressionUtility;

public class Sum extends SingleArgumentExpression implements NumericExpression
{
	public Sum(List exprList, boolean validate) throws SPLException
	{
		super(exprList, validate);
	}

	@Override
	public Object evaluate() throws SPLException
	{
		return Addition.plus(ExpressionUtility.toList(expression.evaluate(), expression));
	}
}
