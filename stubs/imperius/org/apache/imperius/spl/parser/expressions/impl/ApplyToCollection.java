// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.expressions.impl.ApplyToCollection): ApplyToCollection(value, "OP", collection): the
// collection of value OP e for each element e. OP: PLUS, MINUS, MULTIPLY, DIVIDE.
package org.apache.imperius.spl.parser.expressions.impl;

import java.util.ArrayList;
import java.util.List;
import org.apache.imperius.spl.parser.exceptions.SPLException;
import org.apache.imperius.spl.parser.expressions.TripleArgumentExpression;
import org.apache.imperius.spl.parser.util.ExpressionUtility;

public class ApplyToCollection extends TripleArgumentExpression
{
	public ApplyToCollection(List exprList, boolean validate) throws SPLException
	{
		super(exprList, validate);
	}

	@Override
	protected void validate() throws SPLException
	{
		ExpressionUtility.arithmetic(ExpressionUtility.operatorName(mid), 1, 1);
	}

	@Override
	public Object evaluate() throws SPLException
	{
		String op = ExpressionUtility.operatorName(mid);
		Number v = ExpressionUtility.toNumber(lhs.evaluate(), lhs);
		List result = new ArrayList();
		for (Object e : ExpressionUtility.toList(rhs.evaluate(), rhs))
			result.add(ExpressionUtility.arithmetic(op, v, ExpressionUtility.toNumber(e, rhs)));
		return result;
	}
}
