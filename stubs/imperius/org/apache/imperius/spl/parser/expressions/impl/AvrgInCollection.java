// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.expressions.impl.AvrgInCollection): AvrgInCollection(collection): the mean of the elements.
package org.apache.imperius.spl.parser.expressions.impl;

import java.util.List;
import org.apache.imperius.spl.parser.exceptions.SPLException;
import org.apache.imperius.spl.parser.expressions.NumericExpression;
import org.apache.imperius.spl.parser.expressions.SingleArgumentExpression;
import org.apache.imperius.spl.parser.util.ExpressionUtility;

public class AvrgInCollection extends SingleArgumentExpression implements NumericExpression
{
	public AvrgInCollection(List exprList, boolean validate) throws SPLException
	{
		super(exprList, validate);
	}

	@Override
	public Object evaluate() throws SPLException
	{
		List l = ExpressionUtility.toList(expression.evaluate(), expression);
		if (l.isEmpty())
			throw new SPLException("average of an empty collection: " + this);
		return Addition.plus(l).doubleValue() / l.size();
	}
}
