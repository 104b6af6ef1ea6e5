package com.ibm.watson.pml.spl.policy.analysis.util;

import java.util.Vector;
import java.util.logging.Logger;

import org.apache.imperius.spl.parser.exceptions.SPLException;
import org.apache.imperius.spl.parser.expressions.BooleanExpression;
import org.apache.imperius.spl.parser.expressions.impl.LogicalAnd;

/**
 * Splits a condition's leaf comparisons into numeric and boolean groups so each group can be
 * rebuilt as one conjunction.
 */
public class ClassifiedExpression {
	public static final	String className = ClassifiedExpression.class.getName();
	private static Logger logger = AnalysisLogger.getSPLLogger().getLogger();
	private static final String sourceClass = "ClassifiedExpression";

	//Vectors to store the leaf nodes upon categorization
	private Vector numericLeafNodes;	// vector of nodes with LHS and RHS numeric in nature like <,<=,=,>,>=
	private Vector booleanLeafNodes;	// vector of nodes with LHS and RHS boolean in nature like true, false, $AAA, $BBB

	/** Creates a new instance of ClassifiedExpression */
	public ClassifiedExpression() {
		numericLeafNodes = new Vector();
		booleanLeafNodes = new Vector();
	}

	/**
	 * Add a numeric type leaf node to the classified expression
	 */
	public void addNumericLeafNode( BooleanExpression ne) {
		numericLeafNodes.add( ne);
	}
	
	/**
	 * Get vector of numeric type leaf node expressions
	 *
	 */
	public Vector getNumericLeafNodes() {
		// Returns the live vector, so callers' changes alter what getNumericExpression builds.
		return numericLeafNodes;
	}
	
	/**
	 * Add a boolean type leaf node to the classified expression
	 */
	public void addBooleanLeafNode( BooleanExpression be) {
		booleanLeafNodes.add( be);
	}
	
	/**
	 * Get vector of boolean type leaf nodes
	 *
	 */
	public Vector getBooleanLeafNodes() {
		return booleanLeafNodes;
	}
	
	/**
	 * Build and get single boolean expression from numeric leaf nodes. Returns null 
	 * if there are no numeric nodes
	 */
	public BooleanExpression getNumericExpression() throws PolicyAnalysisException {
		String methodName = "getNumericExpression()";
		try {
			if (!numericLeafNodes.isEmpty()) {
				if (numericLeafNodes.size() == 1) {
					return (BooleanExpression) numericLeafNodes.get( 0);
				} else {
					// Builds a left-nested AND: leaves a, b, c give ((a AND b) AND c).
					Vector  v = new Vector();
					v.add( numericLeafNodes.get(0));
					v.add( numericLeafNodes.get(1));
					LogicalAnd and = new LogicalAnd( v, false);
					for( int i=2; i < numericLeafNodes.size(); i++) {
						// Reusing v is only sound if LogicalAnd reads its operands at construction
						// instead of keeping the vector.
						v.clear();
						v.add( and);
						v.add( numericLeafNodes.get( i));
						and = new LogicalAnd( v, false);
					}
					return and;
				}
			} else {
				return null;
			}

		} catch (SPLException e) {
			// The SPLException cause is dropped; only the leaf list appears in the message.
			throw new PolicyAnalysisException( className + "->" + methodName + ": "+
					"expression manipulation error: "+ numericLeafNodes);
		}
	}
	
	/**
	 * Build and get single boolean expression from boolean leaf nodes. Returns null 
	 * if there are no boolean nodes
	 */
	public BooleanExpression getBooleanExpression() throws PolicyAnalysisException {
		String methodName = "getBooleanExpression()";
		try {
			if (!booleanLeafNodes.isEmpty()) {
				if (booleanLeafNodes.size() == 1) {
					return (BooleanExpression) booleanLeafNodes.get( 0);
				} else {
					// Same left-nested AND construction as getNumericExpression, over the boolean
					// leaves.
					Vector  v = new Vector();
					v.add( booleanLeafNodes.get(0));
					v.add( booleanLeafNodes.get(1));
					LogicalAnd and = new LogicalAnd( v, false);
					for( int i=2; i < booleanLeafNodes.size(); i++) {
						v.clear();
						v.add( and);
						v.add( booleanLeafNodes.get( i));
						and = new LogicalAnd( v, false);
					}
					return and;
				}
			} else {
				return null;
			}

		} catch (SPLException e) {
			throw new PolicyAnalysisException( className + "->" + methodName + ": "+
					"expression manipulation error: "+ booleanLeafNodes);
		}
	}
	
	public void clear() {
		numericLeafNodes.clear();
		booleanLeafNodes.clear();
	}
}
