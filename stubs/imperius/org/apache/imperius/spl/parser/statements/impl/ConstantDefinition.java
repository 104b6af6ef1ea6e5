// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.statements.impl.ConstantDefinition):
// one "Name = expression;" of a Declaration block.
package org.apache.imperius.spl.parser.statements.impl;

import org.apache.imperius.spl.core.Expression;

public class ConstantDefinition
{
	private final String ident;
	private final Expression initExpr;

	public ConstantDefinition(String ident, Expression initExpr)
	{
		this.ident = ident;
		this.initExpr = initExpr;
	}

	public String getIdent()
	{
		return ident;
	}

	public Expression getInitExpr()
	{
		return initExpr;
	}
}
