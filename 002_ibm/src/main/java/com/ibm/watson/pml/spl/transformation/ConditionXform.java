/*
 * Rewrites a parsed SPL boolean condition by putting a replacement expression in place of each
 * subexpression equal to a match expression. findMatchNReplace first compares the current node
 * with the match. It then descends only through binary And, Or and Xor nodes, substituting results
 * into them in place. Comparison, Not and collection nodes are treated as leaves. A null result
 * means nothing matched anywhere below, and the tree is then left unchanged.
 */
package com.ibm.watson.pml.spl.transformation;

import com.ibm.watson.pml.spl.policy.analysis.util.PolicyAnalysisException;
import com.ibm.watson.pml.spl.policy.analysis.util.SPLPolicyUtilities;

import org.apache.imperius.spl.parser.expressions.BooleanExpression;
import org.apache.imperius.spl.parser.expressions.DoubleArgumentExpression;
import org.apache.imperius.spl.parser.expressions.impl.AllInCollection;
import org.apache.imperius.spl.parser.expressions.impl.AnyInCollection;
import org.apache.imperius.spl.parser.expressions.impl.EqCollections;
import org.apache.imperius.spl.parser.expressions.impl.Equal;
import org.apache.imperius.spl.parser.expressions.impl.Greater;
import org.apache.imperius.spl.parser.expressions.impl.GreaterOrEqual;
import org.apache.imperius.spl.parser.expressions.impl.InCollection;
import org.apache.imperius.spl.parser.expressions.impl.Less;
import org.apache.imperius.spl.parser.expressions.impl.LessOrEqual;
import org.apache.imperius.spl.parser.expressions.impl.LogicalAnd;
import org.apache.imperius.spl.parser.expressions.impl.LogicalNot;
import org.apache.imperius.spl.parser.expressions.impl.LogicalOr;
import org.apache.imperius.spl.parser.expressions.impl.LogicalXor;
import org.apache.imperius.spl.parser.expressions.impl.SubCollection;

public class ConditionXform
{
	/**
	 * Compared against subtrees with SPLPolicyUtilities.isEqual; the replacement is returned by
	 * reference, so every match receives the same replacement instance.
	 */
	private BooleanExpression match;
	private BooleanExpression replacement;
	
	public ConditionXform(BooleanExpression match, BooleanExpression replacement)
	{
		this.match = match;
		this.replacement = replacement;
	}

	/**
	 * Throws PolicyAnalysisException for any node type outside the listed ones, also when that
	 * node is reached as an operand of an And, Or or Xor.
	 */
	public BooleanExpression findMatchNReplace(BooleanExpression e) throws PolicyAnalysisException
	{
		if(SPLPolicyUtilities.isEqual(e, match))
			return replacement;
		else if(e instanceof LogicalAnd || e instanceof LogicalOr || e instanceof LogicalXor)
		{
			boolean bLHS = false;
			boolean bRHS = false;
			// Both sides are always searched, so matches in the left and the right subtree are all
			// replaced; the node itself is mutated and returned, not copied.
			DoubleArgumentExpression dae = (DoubleArgumentExpression)e;
            BooleanExpression lhs = (BooleanExpression)dae.getLHS();
            BooleanExpression rhs = (BooleanExpression)dae.getRHS();
            BooleanExpression be = findMatchNReplace(lhs);
            if(be != null)
            {
            	dae.replaceLHS(be);
            	bLHS = true;
            }
            be = findMatchNReplace(rhs);
            if(be != null)
            {
            	dae.replaceRHS(be);
            	bRHS = true;
            }
            
			if(!bLHS && !bRHS)
				return null;
			else
				return (BooleanExpression)dae;
		}
		else if(e instanceof Equal || e instanceof GreaterOrEqual || e instanceof Greater || e instanceof LessOrEqual
				|| e instanceof Less || e instanceof LogicalNot)
		{
			// A LogicalNot is not descended into, so a match inside a negation is found only if
			// the whole negation equals the match.
			if(SPLPolicyUtilities.isEqual(e, match))
				return replacement;
			return null;
		}
		else if(e instanceof InCollection || e instanceof SubCollection || e instanceof EqCollections 
				|| e instanceof AnyInCollection || e instanceof AllInCollection)
		{
			if(SPLPolicyUtilities.isEqual(e, match))
				return replacement;
			return null;
		}
		else
		{
			throw new PolicyAnalysisException("unsupported expression : " + e);
		}
		
	}
}
