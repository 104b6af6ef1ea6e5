// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.expressions.impl.AllInCollection): AllInCollection(value, "OP", collection): value OP e
// holds for every element e. OP as for AnyInCollection.
package org.apache.imperius.spl.parser.expressions.impl;

import java.util.List;
import org.apache.imperius.spl.parser.exceptions.SPLException;
import org.apache.imperius.spl.parser.expressions.BooleanExpression;
import org.apache.imperius.spl.parser.expressions.TripleArgumentExpression;
import org.apache.imperius.spl.parser.util.ExpressionUtility;

public class AllInCollection extends TripleArgumentExpression implements BooleanExpression
{
	public AllInCollection(List exprList, boolean validate) throws SPLException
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
			if (r == false)
				return false;
		}
		return true;
	}
}
