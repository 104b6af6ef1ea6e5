// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.statements.impl.DeclarationStatement):
// the Declaration block of a policy.
package org.apache.imperius.spl.parser.statements.impl;

import java.util.ArrayList;

public class DeclarationStatement
{
	private final ArrayList constantList;

	public DeclarationStatement(ArrayList constantList)
	{
		this.constantList = constantList;
	}

	/** The ConstantDefinitions, in the order written. */
	public ArrayList getConstantList()
	{
		return constantList;
	}
}
