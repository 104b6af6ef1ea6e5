// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.expressions.impl.LogicalXor): a ^ b (exclusive or).
package org.apache.imperius.spl.parser.expressions.impl;

import java.util.List;
import org.apache.imperius.spl.parser.exceptions.SPLException;
import org.apache.imperius.spl.parser.expressions.BooleanExpression;
import org.apache.imperius.spl.parser.expressions.DoubleArgumentExpression;
import org.apache.imperius.spl.parser.util.ExpressionUtility;

public class LogicalXor extends DoubleArgumentExpression implements BooleanExpression
{
	public LogicalXor(List exprList, boolean validate) throws SPLException
	{
		super(exprList, validate);
	}

	@Override
	protected void validate() throws SPLException
	{
		ExpressionUtility.requireKind(lhs, BooleanExpression.class, "^");
		ExpressionUtility.requireKind(rhs, BooleanExpression.class, "^");
	}

	@Override
	public Object evaluate() throws SPLException
	{
		return ExpressionUtility.toBoolean(lhs.evaluate(), lhs) ^ ExpressionUtility.toBoolean(rhs.evaluate(), rhs);
	}

	@Override
	protected String operator()
	{
		return "^";
	}
}
