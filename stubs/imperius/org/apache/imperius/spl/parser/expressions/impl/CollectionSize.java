// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.expressions.impl.CollectionSize): CollectionSize(collection): the number of elements.
package org.apache.imperius.spl.parser.expressions.impl;

import java.util.List;
import org.apache.imperius.spl.parser.exceptions.SPLException;
import org.apache.imperius.spl.parser.expressions.NumericExpression;
import org.apache.imperius.spl.parser.expressions.SingleArgumentExpression;
import org.apache.imperius.spl.parser.util.ExpressionUtility;

public class CollectionSize extends SingleArgumentExpression implements NumericExpression
{
	public CollectionSize(List exprList, boolean validate) throws SPLException
	{
		super(exprList, validate);
	}

	@Override
	public Object evaluate() throws SPLException
	{
		return ExpressionUtility.toList(expression.evaluate(), expression).size();
	}
}
