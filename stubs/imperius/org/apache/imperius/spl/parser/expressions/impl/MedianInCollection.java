// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.expressions.impl.MedianInCollection): MedianInCollection(collection): the median of the
// elements (the mean of the two middle ones for an even count).
package org.apache.imperius.spl.parser.expressions.impl;

import java.util.ArrayList;
import java.util.List;
import org.apache.imperius.spl.parser.exceptions.SPLException;
import org.apache.imperius.spl.parser.expressions.NumericExpression;
import org.apache.imperius.spl.parser.expressions.SingleArgumentExpression;
import org.apache.imperius.spl.parser.util.ExpressionUtility;

public class MedianInCollection extends SingleArgumentExpression implements NumericExpression
{
	public MedianInCollection(List exprList, boolean validate) throws SPLException
	{
		super(exprList, validate);
	}

	@Override
	public Object evaluate() throws SPLException
	{
		List l = new ArrayList(ExpressionUtility.toList(expression.evaluate(), expression));
		if (l.isEmpty())
			throw new SPLException("median of an empty collection: " + this);
		for (Object o : l)
			ExpressionUtility.toNumber(o, expression);
		l.sort((a, b) -> Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue()));
		int n = l.size();
		if (n % 2 == 1)
			return l.get(n / 2);
		return ExpressionUtility.arithmetic("DIVIDE",
				ExpressionUtility.arithmetic("PLUS", (Number) l.get(n / 2 - 1), (Number) l.get(n / 2)), 2);
	}
}
