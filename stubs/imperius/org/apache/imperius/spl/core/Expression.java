// Stand-in for Apache Imperius (org.apache.imperius.spl.core.Expression): an SPL expression node.
package org.apache.imperius.spl.core;

import java.util.Iterator;

import org.apache.imperius.spl.parser.exceptions.SPLException;

public interface Expression
{
	/** Computes the value (Boolean, Number, String, Calendar or List) of this expression. */
	Object evaluate() throws SPLException;

	/** The operands, in order. */
	Iterator getSubexpressions();
}
