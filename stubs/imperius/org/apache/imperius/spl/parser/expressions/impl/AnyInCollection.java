// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.expressions.impl.AnyInCollection): AnyInCollection(value, "OP", collection): value OP e
// holds for some element e. OP: AND, OR, XOR, EQUAL, NOT_EQUAL, GREATER, GREATER_OR_EQUAL, LESS,
// LESS_OR_EQUAL.
package org.apache.imperius.spl.parser.expressions.impl;

import java.util.List;
import org.apache.imperius.spl.parser.exceptions.SPLException;
import org.apache.imperius.spl.parser.expressions.BooleanExpression;
import org.apache.imperius.spl.parser.expressions.TripleArgumentExpression;
import org.apache.imperius.spl.parser.util.ExpressionUtility;

public class AnyInCollection extends TripleArgumentExpression implements BooleanExpression
{
	public AnyInCollection(List exprList, boolean validate) throws SPLException
	{
		super(exprList, validate);
	}

	@Override
	protected void validate() throws SPLException
	{
		ExpressionUtility.relation(ExpressionUtility.operatorName(mid), Boolean.TRUE, Boolean.TRUE);
	}

	@Override
	public Object evaluate() throws SPLException
	{
		String op = ExpressionUtility.operatorName(mid);
		Object v = lhs.evaluate();
		for (Object e : ExpressionUtility.toList(rhs.evaluate(), rhs))
		{
			boolean r = ExpressionUtility.relation(op, v, e);
			if (r == true)
				return true;
		}
		return false;
	}
}
