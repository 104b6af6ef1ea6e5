/*
 * Decides whether the leaf comparisons taken from an SPL boolean expression can all be satisfied
 * together. hasIntersection extracts the leaves and replaces each negated leaf by the negation of
 * its operand. It then turns each comparison into the difference of its two sides as a normalized
 * linear expression, tagged with a slack sign and an extra value. These become one row each of a
 * dense matrix, which is passed to SimplexAlgorithm.intersects. Checked SPL and analysis
 * exceptions, and any runtime exception, reach the caller as PolicyAnalysisException.
 */
package com.ibm.watson.pml.spl.analysis.linearequation;

import com.ibm.watson.pml.spl.policy.analysis.util.AnalysisLogger;
import com.ibm.watson.pml.spl.policy.analysis.util.ExpressionUtilities;
import com.ibm.watson.pml.spl.policy.analysis.util.NormalizedLinearExpression;
import com.ibm.watson.pml.spl.policy.analysis.util.NormalizedLinearExpression.NonLinearArgumentException;
import com.ibm.watson.pml.spl.policy.analysis.util.NormalizedLinearExpression.UnsupportedExpressionArguementException;
import com.ibm.watson.pml.spl.policy.analysis.util.PolicyAnalysisException;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Logger;

import org.apache.imperius.spl.core.Expression;
import org.apache.imperius.spl.parser.exceptions.SPLException;
import org.apache.imperius.spl.parser.expression.primary.PrimaryExpression;
import org.apache.imperius.spl.parser.expressions.BooleanExpression;
import org.apache.imperius.spl.parser.expressions.DoubleArgumentExpression;
import org.apache.imperius.spl.parser.expressions.impl.Equal;
import org.apache.imperius.spl.parser.expressions.impl.Greater;
import org.apache.imperius.spl.parser.expressions.impl.GreaterOrEqual;
import org.apache.imperius.spl.parser.expressions.impl.Less;
import org.apache.imperius.spl.parser.expressions.impl.LessOrEqual;
import org.apache.imperius.spl.parser.expressions.impl.LogicalNot;
import org.apache.imperius.spl.parser.util.ExpressionUtility;

@SuppressWarnings({"cast", "unchecked", "rawtypes"})
public class LinearNumericEquationSolver {
    public static final String className = LinearNumericEquationSolver.class.getName();
    private static Logger logger = AnalysisLogger.getSPLLogger().getLogger();

    private static final String sourceClass = "LinearNumericEquationSolver";

    // One converted comparison: nle is the left side minus the right side, v is the sign written
    // into that row's own slack column (-1 for >= and >, 0 for =, 1 for <= and <), and e is the
    // value for the last column (1 for >, -1 for <, 0 otherwise).
    private static class ModifiedNormalizedLinearExpression {
        public NormalizedLinearExpression nle;
        public Number v;
        public Number e;
    }
    
    // Matrix handed to the solver, one row per comparison; the columns are numberOfVariables
    // variable coefficients, then numberOfVs slack columns (one per row), then the constant
    // column, then the column holding e.
    public static class Coefficients {
    	public double[][] array;
    	public int numberOfVariables;
    	public int numberOfVs;
    }
    
    // Runs leaf extraction, conversion, matrix building and the solver in that order; the matrix
    // is built fresh on each call and the solver edits it in place. Every caught exception is
    // logged at severe level and rethrown as PolicyAnalysisException with its text, including the
    // unchecked UnsupportedOperationException that converts raises for an operator it does not
    // handle.
    public static boolean hasIntersection(BooleanExpression be) throws PolicyAnalysisException {
        final String methodName = "hasIntersection(BooleanExpression)";
        logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);

        try {
        	Collection leafNodes = ExpressionUtilities.extractLeafNode(be);
        	Collection nle = getNormalizedLinearExpression(leafNodes);
        	Coefficients c = getCoefficients(nle);
        	
        	boolean result = SimplexAlgorithm.intersects(c);

        	return result;
        } catch (SPLException e) {
            logger.severe(className + "->" + methodName + ": " + "exception: " + e.toString());
            throw new PolicyAnalysisException(className + "->" + methodName + ": " + "exception: " + e.toString());
		} catch (UnsupportedExpressionArguementException e) {
			logger.severe(className + "->" + methodName + ": " + "exception: " + e.toString());
			throw new PolicyAnalysisException(className + "->" + methodName + ": " + "exception: " + e.toString());
		} catch (NonLinearArgumentException e) {
			logger.severe(className + "->" + methodName + ": " + "exception: " + e.toString());
			throw new PolicyAnalysisException(className + "->" + methodName + ": " + "exception: " + e.toString());
		} catch (RuntimeException e) {
			logger.severe(className + "->" + methodName + ": " + "exception: " + e.toString());
            throw new PolicyAnalysisException(className + "->" + methodName + ": " + "exception: " + e.toString());			
		}
    }
	
	private static Collection getNormalizedLinearExpression(Collection expressions) throws UnsupportedExpressionArguementException, NonLinearArgumentException, PolicyAnalysisException, SPLException {
		final String methodName = "getNormalizedLinearExpression(Collection)";
        logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);
		Vector normalizedLinearExpressions = new Vector(); 
		
		for (Iterator it = expressions.iterator(); it.hasNext(); ) {
			BooleanExpression be = (BooleanExpression)it.next();
			
			// A negated leaf is swapped for the negation of its first subexpression, so converts
			// only ever sees the plain comparison classes.
			if ( be instanceof LogicalNot ) {
				Iterator it1 = ((LogicalNot)be).getSubexpressions();
				be = ExpressionUtilities.negate((BooleanExpression)it1.next());
			}
			
			// Output order follows the input iteration order, and that order fixes the row order
			// of the matrix.
			ModifiedNormalizedLinearExpression mnle = converts(be);
			normalizedLinearExpressions.add(mnle);
		}
		return normalizedLinearExpressions;
	}
	
	// Only the five comparison classes below are handled; any other BooleanExpression raises
	// UnsupportedOperationException, which hasIntersection wraps.
	private static ModifiedNormalizedLinearExpression converts(BooleanExpression be) throws PolicyAnalysisException, UnsupportedExpressionArguementException, NonLinearArgumentException, SPLException {
		if( be instanceof GreaterOrEqual ) {
			ModifiedNormalizedLinearExpression mnle = new ModifiedNormalizedLinearExpression();
			mnle.nle = mergeLeftAndRightSide(be);
			mnle.v = new Double(-1.0);
			mnle.e = new Double(0.0);
			return mnle;
		} else if ( be instanceof  Equal) {
			ModifiedNormalizedLinearExpression mnle = new ModifiedNormalizedLinearExpression();
			mnle.nle = mergeLeftAndRightSide(be);
			mnle.v = new Double(0.0);
			mnle.e = new Double(0.0);
			return mnle;
		} else if ( be instanceof  LessOrEqual) {
			ModifiedNormalizedLinearExpression mnle = new ModifiedNormalizedLinearExpression();
			mnle.nle = mergeLeftAndRightSide(be);
			mnle.v = new Double(1.0);
			mnle.e = new Double(0.0);
			return mnle;
		} else if ( be instanceof Greater) {
			ModifiedNormalizedLinearExpression mnle = new ModifiedNormalizedLinearExpression();
			mnle.nle = mergeLeftAndRightSide(be);
			mnle.v = new Double(-1.0);
			mnle.e = new Double(1.0);
			return mnle;
		} else if ( be instanceof Less ) {
			ModifiedNormalizedLinearExpression mnle = new ModifiedNormalizedLinearExpression();
			mnle.nle = mergeLeftAndRightSide(be);
			mnle.v = new Double(1.0);
			mnle.e = new Double(-1.0);
			return mnle;
		}
		
		throw new UnsupportedOperationException("Unsuported expression.");
	}
	
	// The cast requires a two-argument expression; its first two subexpressions are taken as left
	// and right sides, normalized separately and subtracted, so x + 2 < 5 yields the normalized
	// form of (x + 2) minus 5.
	private static NormalizedLinearExpression mergeLeftAndRightSide(BooleanExpression expression) throws PolicyAnalysisException, UnsupportedExpressionArguementException, NonLinearArgumentException, SPLException {
		final String methodName = "mergeLeftAndRightSide(BooleanExpression)";
		
		DoubleArgumentExpression ce = (DoubleArgumentExpression)expression;
		Iterator it = ce.getSubexpressions();
		
		Expression lhs = (Expression)it.next();
		Expression rhs = (Expression)it.next();
		
		NormalizedLinearExpression nlhs = NormalizedLinearExpression.getNormalizedLinearExpression(lhs);
		NormalizedLinearExpression nrhs = NormalizedLinearExpression.getNormalizedLinearExpression(rhs);
		
		NormalizedLinearExpression e = NormalizedLinearExpression.minus(nlhs,nrhs);
		
		return e;
	}
	
	private static Coefficients getCoefficients(Collection modifiedNormalizedLinearExpression) {
		final String methodName = "getCoefficients(Collection)";

	
		Coefficients coefficients = new Coefficients();
		
		int rows = modifiedNormalizedLinearExpression.size();
		int columns = 0;
		
		coefficients.numberOfVs = rows;
		
		
		ModifiedNormalizedLinearExpression[] mnle = (ModifiedNormalizedLinearExpression[])modifiedNormalizedLinearExpression.toArray(new ModifiedNormalizedLinearExpression[0]);

		// Collects distinct variables in first-seen order across all rows; contains relies on
		// PrimaryExpression equality, and this order fixes each variable's column index.
		Vector variables = new Vector();
		for(int i = 0; i < mnle.length; i++) {
			for( Iterator it = mnle[i].nle.getMultipliers().keySet().iterator(); it.hasNext(); ) {
				PrimaryExpression sensor = (PrimaryExpression)it.next();
				if ( !variables.contains(sensor) ) {
					variables.add(sensor);
				}
			}
		}
		
		coefficients.numberOfVariables = variables.size(); 
		// Example: 2 variables and 3 comparisons give 2 + 3 + 1 + 1 = 7 columns, with the constant
		// at index 5 and e at index 6.
		columns = variables.size() + rows + 1 + 1;
		
		double[][] array = new double[rows][columns];
		coefficients.array = array;
		
		for(int i = 0; i < variables.size(); i++) {
			PrimaryExpression sensor = (PrimaryExpression)variables.get(i);
			
			for(int j = 0; j < rows; j++) {
				// A variable missing from a row's multipliers gets coefficient 0 in that row.
				Object obj = mnle[j].nle.getMultipliers().get(sensor);
				if ( obj == null )
					array[j][i] = 0.0;
				else
					array[j][i] = ((Number)obj).doubleValue(); // coefficient
			}
		}
		
		// Fills the columns after the variables, where j runs over rows + 2 positions: j == i puts
		// the row's v on the diagonal of the slack block, j == rows writes the negated constant
		// term, and j == rows + 1 writes e. With 2 variables and 3 rows, row 1 gets v at column 3,
		// zeros at columns 2 and 4, minus the constant at column 5 and e at column 6.
		for(int i = 0; i < rows; i++) {
			for (int j = 0; j < columns - variables.size(); j++) {
				if (i == j) {
					coefficients.array[i][variables.size() + j] = mnle[i].v.doubleValue(); // V or ZERO
				} else {
					coefficients.array[i][variables.size() + j] = 0;
				}
				
				// constant
				if (variables.size() + j == columns - 2) {
					// The ternary writes 0 rather than -0.0 when the constant is zero; the row
					// flips below use the same idiom.
					coefficients.array[i][variables.size() + j] = mnle[i].nle.getConstantTerm().doubleValue() == 0 ? 
							0 : -mnle[i].nle.getConstantTerm().doubleValue();
				}
				// extra constant
				if (variables.size() + j == columns - 1) {
					coefficients.array[i][variables.size() + j] = mnle[i].e.doubleValue();
				}
			}
		}
		
		// Negates whole rows so that the constant column starts non-negative, and when it is zero
		// the e column is not negative, which the solver relies on. Example: a >= row with
		// constant term 3 starts as slack -1, constant -3, e 0; because 3 > 0 it becomes slack 1,
		// constant 3, e 0.
		for(int i = 0; i < rows; i++) {
			try {
				if (ExpressionUtility.compare(mnle[i].nle.getConstantTerm(), new Integer(0)) > 0 || 
						(ExpressionUtility.compare(mnle[i].nle.getConstantTerm(), new Integer(0)) ==0 
						&& mnle[i].e.doubleValue() < 0) ) {
					for (int j = 0; j < columns; j++) {
						coefficients.array[i][j] = coefficients.array[i][j] == 0 ? 0 : -coefficients.array[i][j];
					}
				}
			} catch (SPLException e) {
				e.printStackTrace();
			}
		}

		return coefficients;
	}
}
