// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.expressions.impl.ReturnValues): ReturnValues(v, ...): a decision that returns the
// values given.
package org.apache.imperius.spl.parser.expressions.impl;

import java.util.ArrayList;
import java.util.List;
import org.apache.imperius.spl.core.Expression;
import org.apache.imperius.spl.parser.exceptions.SPLException;
import org.apache.imperius.spl.parser.expressions.MultipleArgumentExpression;

public class ReturnValues extends MultipleArgumentExpression
{
	public ReturnValues(List exprList, boolean validate) throws SPLException
	{
		super(exprList, validate);
	}

	@Override
	public Object evaluate() throws SPLException
	{
		List values = new ArrayList();
		for (Object e : expressions)
			values.add(((Expression) e).evaluate());
		return values;
	}
}
