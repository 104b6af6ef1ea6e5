/*
 * Holds two static helpers for coverage analysis of SPL policies. replaceCondition writes new
 * condition text over the body of the first Condition block in a policy string. trimBranches
 * prunes a parsed expression tree, bottom-up, down to the parts that refer to a given set of
 * sensor names. Logical operators drop any operand that trims to null, comparisons are kept whole
 * while either side survives, and constants are dropped.
 */
package com.ibm.watson.pml.spl.policy.analysis.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.apache.imperius.spl.core.Expression;
import org.apache.imperius.spl.parser.exceptions.SPLException;
import org.apache.imperius.spl.parser.expression.primary.PrimaryExpression;
import org.apache.imperius.spl.parser.expressions.ConstantExpression;
import org.apache.imperius.spl.parser.expressions.DoubleArgumentExpression;
import org.apache.imperius.spl.parser.expressions.SingleArgumentExpression;
import org.apache.imperius.spl.parser.expressions.impl.Equal;
import org.apache.imperius.spl.parser.expressions.impl.Greater;
import org.apache.imperius.spl.parser.expressions.impl.GreaterOrEqual;
import org.apache.imperius.spl.parser.expressions.impl.Less;
import org.apache.imperius.spl.parser.expressions.impl.LessOrEqual;
import org.apache.imperius.spl.parser.expressions.impl.LogicalAnd;
import org.apache.imperius.spl.parser.expressions.impl.LogicalNot;
import org.apache.imperius.spl.parser.expressions.impl.LogicalOr;
import org.apache.imperius.spl.parser.expressions.impl.LogicalXor;

public class CoveragePreprocessing {

	/**
	 * Example: with s = "Condition {\n  a > 1\n}", start is 11 and end is 20; the first loop sets
	 * ss to 12 (spaces are not skipped), the second sets ee to 19, so "  a > 1" is replaced.
	 */
	public static String replaceCondition( String policy, String condition) {
		StringBuffer sb = new StringBuffer( policy);
		// get condition: the first "Condition" keyword followed by '{'
		java.util.regex.Matcher m = java.util.regex.Pattern.compile( "\\bCondition\\s*\\{").matcher( policy);
		// Falls back to the first plain "Condition"; if that is also absent, offset is -1 and
		// substring throws StringIndexOutOfBoundsException.
		int offset = m.find() ? m.start() : policy.indexOf( "Condition");
		String s = policy.substring( offset);
		int start = s.indexOf('{') + 1;
		// The replaced span ends at the first '}' after the keyword.
		int end = s.indexOf('}');
		int ss = start;
		int ee=0;
		
		// Finds the first non-whitespace character after a line break or tab; if none is found ss
		// stays at start, just after the opening brace.
		for( int i=start; i <= end; i++) {
			char c1 = s.charAt( i);
			char c2 = s.charAt( i+1);
			
			boolean b1 = (c1 == '\r' || c1 == '\n' || c1 == '\t');
			boolean b2 = (c2 == '\r' || c2 == '\n' || c2 == '\t');
			if (b1 && !b2) {
				ss=i+1;
				break;
			}
		}
		// If only tabs, line breaks or '}' lie between the braces, ee stays 0, end becomes offset,
		// and StringBuffer.replace throws because start is greater than end.
		for( int i=end; i > start; i--) {
			char c1 = s.charAt( i);
			
			boolean b1 = (c1 == '\r' || c1 == '\n' || c1 == '\t' || c1 == '}');
			if (!b1){
				ee = i+1;
				break;
			}
		}
		start=offset + ss;
		end=offset + ee;
		String replaceCondition = condition;
		sb.replace( start, end, replaceCondition);
		return sb.toString();
	}
	/**
	 * Execute trimming of expression tree based on leaf nodes
	 */
	public static Expression trimBranches( Expression exp, Collection sensors) throws PolicyAnalysisException {
		// Spaces are removed from every sensor name so they compare with getSensorName through
		// contains; every element must be a String or the cast fails.
		ArrayList<String> attributes = new ArrayList<String>();
		Iterator it = sensors.iterator();
		while( it.hasNext()) {
			String attribute = (String) it.next();
			attributes.add(attribute.replace(" ", ""));
		}
		// The recursion goes back through trimBranches, so the name list is rebuilt at every
		// level.
		return trimBranches1( exp, attributes);
	}
	
	private static Expression trimBranches1( Expression exp, Collection sensors) throws PolicyAnalysisException {
		try {
			// If both sides survive, a new AND is built from them; if one survives, it replaces
			// the AND. Example: (x > 1) && (5 = 5) with sensors {x} trims to x > 1.
			if (exp instanceof LogicalAnd) {
				DoubleArgumentExpression dae = (DoubleArgumentExpression) exp;
				Expression lhsExp = trimBranches( dae.getLHS(), sensors);
				Expression rhsExp = trimBranches( dae.getRHS(), sensors);
				Vector<Expression> v = new Vector<Expression>();

				if (lhsExp != null && rhsExp != null) {
					v.add( lhsExp);
					v.add( rhsExp);
					return new LogicalAnd( v, false);
				} else if (lhsExp != null && rhsExp == null) {
					return lhsExp;
				} else if (lhsExp == null && rhsExp != null) {
					return rhsExp;
				} else if (lhsExp == null && rhsExp == null) {
					return null;
				}
			}
			
			// Same pruning rule as AND, applied to OR.
			if (exp instanceof LogicalOr) {
				DoubleArgumentExpression dae = (DoubleArgumentExpression) exp;
				Expression lhsExp = trimBranches( dae.getLHS(), sensors);
				Expression rhsExp = trimBranches( dae.getRHS(), sensors);
				Vector<Expression> v = new Vector<Expression>();

				if (lhsExp != null && rhsExp != null) {
					v.add( lhsExp);
					v.add( rhsExp);
					return new LogicalOr( v, false);
				} else if (lhsExp != null && rhsExp == null) {
					return lhsExp;
				} else if (lhsExp == null && rhsExp != null) {
					return rhsExp;
				} else if (lhsExp == null && rhsExp == null) {
					return null;
				}
			}
			
			// Same pruning rule as AND, applied to XOR.
			if (exp instanceof LogicalXor) {
				DoubleArgumentExpression dae = (DoubleArgumentExpression) exp;
				Expression lhsExp = trimBranches( dae.getLHS(), sensors);
				Expression rhsExp = trimBranches( dae.getRHS(), sensors);
				Vector<Expression> v = new Vector<Expression>();

				if (lhsExp != null && rhsExp != null) {
					v.add( lhsExp);
					v.add( rhsExp);
					return new LogicalXor( v, false);
				} else if (lhsExp != null && rhsExp == null) {
					return lhsExp;
				} else if (lhsExp == null && rhsExp != null) {
					return rhsExp;
				} else if (lhsExp == null && rhsExp == null) {
					return null;
				}
			}
			
			// The operand is trimmed: a NOT is kept only while its trimmed operand survives.
			if (exp instanceof LogicalNot) {
				SingleArgumentExpression sae = (SingleArgumentExpression) exp;
				Expression sExp = trimBranches( sae.getExpression(), sensors);
				Vector<Expression> v = new Vector<Expression>();
				if (sExp != null) {
					v.add( sExp);
					return new LogicalNot( v, false);
				} else{
					return null;
				}
			}
			
			// The operands are trimmed only to decide whether to keep the comparison; the original
			// node is returned unchanged. Example: y < 3 with y not a sensor gives null for both
			// sides, so it is dropped.
			if (exp instanceof Equal || exp instanceof GreaterOrEqual ||
					exp instanceof Greater || exp instanceof Less ||
					exp instanceof LessOrEqual) {
				DoubleArgumentExpression dae = (DoubleArgumentExpression) exp;
				Expression lhsExp = trimBranches( dae.getLHS(), sensors);
				Expression rhsExp = trimBranches( dae.getRHS(), sensors);
				if (lhsExp == null && rhsExp == null) {
					return null;
				}
				return exp;
			}
			
			if (exp instanceof PrimaryExpression) {
				// A primary survives only if its sensor name is in the space-stripped list.
				if (sensors.contains(((PrimaryExpression)exp).getSensorName())) {
					return exp; 
				} else {
					return null;
				}
			}

			if (exp instanceof ConstantExpression) {
				return null;
				
			}
			
			// Any other node type stops the analysis.
			throw new PolicyAnalysisException( "Unsupported expression : " + exp);
 		} catch (SPLException e) {
 			// Wraps SPLException from building the new logical nodes; only its text is kept.
 			throw new PolicyAnalysisException( e.toString());
		}
	}

}
