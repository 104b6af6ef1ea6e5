/*
 * Static helpers that inspect and rewrite Apache Imperius SPL policy expression trees for policy
 * analysis. Recursive instanceof dispatch walks each tree: containsSensor and
 * getPropertySensorName look for PrimaryExpression nodes, and isLinear, getExpressionType and
 * getFullExpressionType build on them to type the two operands of a comparison. negate,
 * negatePushIn, unNot and pushInNot push negation down to the comparisons, buildTree and
 * expressionClassifier turn a boolean formula into a Node tree or into grouped leaves, and
 * flattenCollectionExpressions rewrites collection operators into plain comparisons and
 * arithmetic. Three static containers (sensorNames, leafNodes, classifiedExpression) are cleared
 * and refilled by the methods that use them, so one call's result is shared state that the next
 * call resets.
 */
package com.ibm.watson.pml.spl.policy.analysis.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

import org.apache.imperius.spl.core.Expression;
import org.apache.imperius.spl.parser.exceptions.SPLException;
import org.apache.imperius.spl.parser.expression.primary.BasicCollectionExpression;
import org.apache.imperius.spl.parser.expression.primary.PrimaryExpression;
import org.apache.imperius.spl.parser.expressions.BooleanExpression;
import org.apache.imperius.spl.parser.expressions.CalendarExpression;
import org.apache.imperius.spl.parser.expressions.ConstantExpression;
import org.apache.imperius.spl.parser.expressions.DoubleArgumentExpression;
import org.apache.imperius.spl.parser.expressions.NumericExpression;
import org.apache.imperius.spl.parser.expressions.QuadrupleArgumentExpression;
import org.apache.imperius.spl.parser.expressions.SingleArgumentExpression;
import org.apache.imperius.spl.parser.expressions.StringExpression;
import org.apache.imperius.spl.parser.expressions.TripleArgumentExpression;
import org.apache.imperius.spl.parser.expressions.ZeroArgumentExpression;
import org.apache.imperius.spl.parser.expressions.impl.Addition;
import org.apache.imperius.spl.parser.expressions.impl.AllInCollection;
import org.apache.imperius.spl.parser.expressions.impl.AnyInCollection;
import org.apache.imperius.spl.parser.expressions.impl.ApplyToCollection;
import org.apache.imperius.spl.parser.expressions.impl.AvrgInCollection;
import org.apache.imperius.spl.parser.expressions.impl.BooleanConstant;
import org.apache.imperius.spl.parser.expressions.impl.CollectionSize;
import org.apache.imperius.spl.parser.expressions.impl.Division;
import org.apache.imperius.spl.parser.expressions.impl.DoubleConstant;
import org.apache.imperius.spl.parser.expressions.impl.EqCollections;
import org.apache.imperius.spl.parser.expressions.impl.Equal;
import org.apache.imperius.spl.parser.expressions.impl.FloatConstant;
import org.apache.imperius.spl.parser.expressions.impl.Greater;
import org.apache.imperius.spl.parser.expressions.impl.GreaterOrEqual;
import org.apache.imperius.spl.parser.expressions.impl.InCollection;
import org.apache.imperius.spl.parser.expressions.impl.IntegerConstant;
import org.apache.imperius.spl.parser.expressions.impl.IsAfter;
import org.apache.imperius.spl.parser.expressions.impl.IsBefore;
import org.apache.imperius.spl.parser.expressions.impl.IsWithin;
import org.apache.imperius.spl.parser.expressions.impl.Less;
import org.apache.imperius.spl.parser.expressions.impl.LessOrEqual;
import org.apache.imperius.spl.parser.expressions.impl.LogicalAnd;
import org.apache.imperius.spl.parser.expressions.impl.LogicalNot;
import org.apache.imperius.spl.parser.expressions.impl.LogicalOr;
import org.apache.imperius.spl.parser.expressions.impl.LogicalXor;
import org.apache.imperius.spl.parser.expressions.impl.LongConstant;
import org.apache.imperius.spl.parser.expressions.impl.Max;
import org.apache.imperius.spl.parser.expressions.impl.MedianInCollection;
import org.apache.imperius.spl.parser.expressions.impl.Min;
import org.apache.imperius.spl.parser.expressions.impl.NotEqual;
import org.apache.imperius.spl.parser.expressions.impl.Product;
import org.apache.imperius.spl.parser.expressions.impl.ShortConstant;
import org.apache.imperius.spl.parser.expressions.impl.StringConstant;
import org.apache.imperius.spl.parser.expressions.impl.SubCollection;
import org.apache.imperius.spl.parser.expressions.impl.Subtraction;
import org.apache.imperius.spl.parser.expressions.impl.Sum;
import org.apache.imperius.spl.parser.expressions.impl.Union;

/**
 * This class provides utility functions to support policy analysis.
 * 
 */
public class ExpressionUtilities {
	/**
	 * Prefixes most PolicyAnalysisException messages as className->methodName: text, which is the
	 * only use of the local methodName strings; the collection-flattening messages leave this
	 * prefix out.
	 */
	public static final String className = ExpressionUtilities.class.getName();
	/**
	 * Shared logger from AnalysisLogger; several public checks call entering() on it with the
	 * thread name and the method name, and no method in this class logs an exit.
	 */
	private static Logger logger = AnalysisLogger.getSPLLogger().getLogger();
	/**
	 * Source-class label passed to logger.entering; it is the simple name, while className holds
	 * the fully qualified one.
	 */
	private static final String sourceClass = "ExpressionUtilities";
	
	/**
	 * Type codes returned by getExpressionType and getFullExpressionType. PROPERTY_SENSOR marks a
	 * bare PrimaryExpression operand, and the CONSTANT_* codes name the kind of value it is
	 * compared with; classifier routes each leaf by these codes.
	 */
	public static final int PROPERTY_SENSOR = 0;
	public static final int CONSTANT_BOOLEAN_EXPRESSION = 1;
	public static final int CONSTANT_NUMERIC_EXPRESSION = 2;
	public static final int CONSTANT_STRING_EXPRESSION = 3;
	public static final int CONSTANT_CALENDAR_EXPRESSION = 4;
	public static final int CONSTANT_COMPOSITE_DATA_EXPRESSION = 5;
	
	//store the collected PropertySensor names.
	private static Vector sensorNames = new Vector();
	/**
	 * Scratch list for extractLeafNode, cleared at the start of each call and returned directly,
	 * so a caller holding an earlier result sees it change on the next call.
	 */
	private static Vector leafNodes = new Vector();
	/**
	 * Single reusable result for expressionClassifier, cleared and refilled on each call and
	 * handed out by reference, with the same sharing rule as leafNodes.
	 */
	private static ClassifiedExpression classifiedExpression=new ClassifiedExpression();
	
    /**
     * Checks if the expression contains the sensor
     * @param e expression
     * @return true if the expression contains the PropertySensor; otherwise false.
     * @throws PolicyAnalysisException
     */
    public static boolean containsSensor(Expression e) throws PolicyAnalysisException {
    	// Dispatches on arity: constants and zero-argument nodes count as sensor-free, a
    	// PrimaryExpression counts as a sensor, and nodes with one to four arguments recurse into
    	// their subexpressions; any other node type throws rather than being treated as
    	// sensor-free.
    	String methodName = "containsSensor(Expression)";
		if (e instanceof ConstantExpression) {
			return false;
		} else if (e instanceof PrimaryExpression) {
		    // a primary expression is treated as a PropertySensor expression
			return true;
		}  else if (e instanceof ZeroArgumentExpression) {
			// we decide not to support such expression
			return false;
		} else if (e instanceof SingleArgumentExpression) {
			SingleArgumentExpression single = (SingleArgumentExpression)e;
			Iterator it = single.getSubexpressions();
			// Only the first subexpression is read, so a single-argument node must yield at least
			// one.
			Expression exp = (Expression)it.next(); 
			return containsSensor(exp);
		} else if (e instanceof DoubleArgumentExpression) {
			boolean result = false;
			DoubleArgumentExpression doubleArgumentExpression = (DoubleArgumentExpression)e;
			Iterator it = doubleArgumentExpression.getSubexpressions();
			while (it.hasNext()) {
			    Expression exp = (Expression)it.next();
				// The || short-circuits, so once one child holds a sensor the remaining children
				// are not visited, and an unsupported node in a later child no longer raises the
				// exception. Example: for Addition(x, U) with x a PrimaryExpression, the result is
				// true before U is examined.
				result = (result || containsSensor(exp));
			}
			return result;
			
		} else if (e instanceof TripleArgumentExpression) {
			boolean result = false;
			TripleArgumentExpression tripleArgumentExpression = (TripleArgumentExpression)e;
			Iterator it = tripleArgumentExpression.getSubexpressions();
			while (it.hasNext()) {
			    Expression exp = (Expression)it.next();
				// Same short-circuiting OR over the children of a three-argument node.
				result = (result || containsSensor(exp));
			}
			return result;
			
		} else if (e instanceof QuadrupleArgumentExpression) {
			boolean result = false;
			QuadrupleArgumentExpression quadrupleArgumentExpression = (QuadrupleArgumentExpression)e;
			Iterator it = quadrupleArgumentExpression.getSubexpressions();
			while (it.hasNext()) {
			    Expression exp = (Expression)it.next();
				// Same short-circuiting OR over the children of a four-argument node.
				result = (result || containsSensor(exp));
			}
			return result;
			
		} else {
			throw new PolicyAnalysisException(className + "->" + methodName + ": " + "unsupported expression: " + e.toString());
		}
	}
	

	

	/**
	 * Fills the shared sensorNames Vector, copies it, then clears it so the next call starts
	 * empty. If getPropertySensorName throws, the partial names are discarded when the next
	 * call starts.
	 */
	public static String[] getRequiredPropertySensors(Expression e) throws PolicyAnalysisException {
		sensorNames.clear();
		getPropertySensorName(e);
		// toArray(new String[0]) returns a fresh array sized to the distinct names found, in
		// first-seen order; an expression with no sensor gives an empty array.
		String[] result = (String[])sensorNames.toArray(new String[0]);
		sensorNames.clear();
		return result;
	}
	
	
	
	///////////////////////////////////////////Getting the sensor name///////////////////////////////////////////////
	
    /**
     * Gets the Sensor names appearing in the expression.
     * @param e Expression
     * @throws PolicyAnalysisException 
     */
    public static void getPropertySensorName(Expression e) throws PolicyAnalysisException {
    	// Same dispatch as containsSensor, but every child is visited, since names from all
    	// branches are wanted. Names are appended to the shared sensorNames vector; callers
    	// normally go through getRequiredPropertySensors, which clears it before and after.
    	String methodName = "getPropertySensor(Expression)";
	if (e instanceof ConstantExpression) {
		return;
	} else if (e instanceof PrimaryExpression) {
	    // a primary expression is treated as a PropertySensor expression
		PrimaryExpression pe = (PrimaryExpression)e;
		// contains() keeps each sensor name once, so x + x yields one entry, which
		// containsSinglePropertySensor relies on when it counts names.
		if (!sensorNames.contains(pe.getSensorName())) {
			sensorNames.add(pe.getSensorName());
		}
		return;
	}  else if (e instanceof ZeroArgumentExpression) {
		// we decide not to support such expression
		return;
	} else if (e instanceof SingleArgumentExpression) {
		SingleArgumentExpression single = (SingleArgumentExpression)e;
		Iterator it = single.getSubexpressions();
		// As in containsSensor, only the first subexpression of a single-argument node is read.
		Expression exp = (Expression)it.next(); 
		getPropertySensorName(exp);
		return;
	} else if (e instanceof DoubleArgumentExpression) {
		DoubleArgumentExpression doubleArgumentExpression = (DoubleArgumentExpression)e;
		Iterator it = doubleArgumentExpression.getSubexpressions();
		while (it.hasNext()) {
		    Expression exp = (Expression)it.next();
			getPropertySensorName(exp);
		}
		return;
	} else if (e instanceof TripleArgumentExpression) {
		TripleArgumentExpression tripleArgumentExpression = (TripleArgumentExpression)e;
		Iterator it = tripleArgumentExpression.getSubexpressions();
		while (it.hasNext()) {
		    Expression exp = (Expression)it.next();
			getPropertySensorName(exp);
		}
		return;
	} else if (e instanceof QuadrupleArgumentExpression) {
		QuadrupleArgumentExpression quadrupleArgumentExpression = (QuadrupleArgumentExpression)e;
		Iterator it = quadrupleArgumentExpression.getSubexpressions();
		while (it.hasNext()) {
		    Expression exp = (Expression)it.next();
			getPropertySensorName(exp);
		}
		return;
	} else {
		throw new PolicyAnalysisException(className + "->" + methodName + ": " + "unsupported expression: " + e.toString());
	}
	
}
	
                      /////////////////////////////////////////////Expression Parser/////////////////////////////////////////////////
	
    /**
     * Checks if the expression is a numeric expression and does not contain any variables. 
     * @param expression Expression
     * @return true if the expression is a numeric expression and does not contain any variables; otherwise false.
     */
    protected static boolean isConstantNumericExpression(Expression expression) {
    	// True only for the five numeric literal classes; a computed value built from constants,
    	// such as an Addition of two literals, is not one of them and returns false. Only entry is
    	// logged.
    	String methodName = "isConstantNumericExpression(Expression)";
    	logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);  

		if (expression instanceof ShortConstant || expression instanceof IntegerConstant || expression instanceof LongConstant || expression instanceof FloatConstant || expression instanceof DoubleConstant) {
			return true;
		} else {
			return false;
		}		
	}
    
    
    /**
     * Checks if the expression is linear. 
     * @param expression Expression
     * @return true if the expression is linear; otherwise false.
     * @throws PolicyAnalysisException
     */
    public static boolean isLinear(Expression expression) throws PolicyAnalysisException {
    	// Linearity is judged by structure: a bare sensor is linear, any sensor-free
    	// NumericExpression is linear whatever its operators, sums and differences are linear when
    	// all operands are, and products are linear when at most one factor contains a sensor and
    	// that factor is linear. Every other operator, Division included, yields false.
    	String methodName = "isLinear(Expression)";
    	logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);  

		if (expression instanceof PrimaryExpression) {
			return true;
		}	else {
			// containsSensor runs first and throws for unsupported subtrees, so isLinear can raise
			// PolicyAnalysisException instead of returning false.
			if(!(containsSensor(expression)) && expression instanceof NumericExpression) {
				return true;
			}
			else {
    			if (expression instanceof Addition || expression instanceof Subtraction) {//for addition or subtraction
    				DoubleArgumentExpression dae = (DoubleArgumentExpression)expression;
    				boolean result = true;
    				Iterator it = dae.getSubexpressions();
		            while (it.hasNext()) {
			            Expression e = (Expression)it.next();
			            // Returns at the first non-linear operand; for example x + y * z fails on
			            // y * z, because that product has two factors with sensors.
			            result = isLinear(e);//if one of the subexpression is not linear, false will be returned
			            if (!result) {
			            	return false;
			            }            	
		            }
		            return true; //if all subexpressions are linear
    			}
    			else if (expression instanceof Product) { //for product
    				DoubleArgumentExpression dae = (DoubleArgumentExpression)expression;
    				// Counts the factors that contain a sensor; sensor-free factors are skipped.
    				// Example: 3 * (x + y) has one such factor and returns true, while x * y
    				// reaches a count of 2 and returns false.
    				int linearExpressionCount = 0;
    				Iterator it = dae.getSubexpressions();
		            while (it.hasNext()) {
		            	Expression e = (Expression)it.next();
		            	if (containsSensor(e)) { //count number of non-constant subexpressions
		            		if (!(isLinear(e))) {
		            			return false;
		            		} else {
		            			linearExpressionCount ++;
		            			if (linearExpressionCount > 1) {
		            				return false;
		            			}
		            		}
		            	} else {
		            		continue;
		            	}
		            }
		            return true;
    			}
    			else {    				
    			  return false;
    			}
    		}
		}		
	}
    
    /**
     * Checks the type of the expression. 
     * @param fullExpression expression
     * @return PROPERTY_SENSOR, CONSTANT_BOOLEAN_EXPRESSION, CONSTANT_NUMERIC_EXPRESSION, CONSTANT_STRING_EXPRESSION
     * @throws PolicyAnalysisException
     */
    
    public static int getFullExpressionType(Expression fullExpression) throws PolicyAnalysisException{      	
    	// Expects a binary comparison: the cast fails with ClassCastException for anything else,
    	// and only the first two subexpressions are read, as lhs and rhs.
    	String methodName = "getFullExpressionType(Expression)";
    	logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);  
    	  
    	DoubleArgumentExpression dae = (DoubleArgumentExpression)fullExpression;
    	Iterator it = dae.getSubexpressions();
        Expression lhs = (Expression)it.next();
        Expression rhs = (Expression)it.next();
        
        // Each branch calls getExpressionType on the operands again, so an operand that
        // getExpressionType rejects makes this method throw at the first test. The checks run in a
        // fixed order: both sensors, sensor against constant boolean, both numeric-or-sensor, then
        // sensor against string, calendar or composite data.
        if ((getExpressionType(lhs)==PROPERTY_SENSOR) && (getExpressionType(rhs)==PROPERTY_SENSOR)) {
        	return PROPERTY_SENSOR;
        } else if ((getExpressionType(lhs)==PROPERTY_SENSOR) && (getExpressionType(rhs)==CONSTANT_BOOLEAN_EXPRESSION) ||
        		(getExpressionType(rhs)==PROPERTY_SENSOR) && (getExpressionType(lhs)==CONSTANT_BOOLEAN_EXPRESSION)) {
        	return CONSTANT_BOOLEAN_EXPRESSION;
        } else if (((getExpressionType(lhs)==PROPERTY_SENSOR) || (getExpressionType(lhs)==CONSTANT_NUMERIC_EXPRESSION)) &&
        		((getExpressionType(rhs)==PROPERTY_SENSOR) || (getExpressionType(rhs)==CONSTANT_NUMERIC_EXPRESSION))) {
        	// Either side may be numeric or a sensor. Because getExpressionType reports linear
        	// sensor expressions as numeric, x > y + z gives lhs 0 and rhs 2, misses the first two
        	// branches and returns CONSTANT_NUMERIC_EXPRESSION.
        	return CONSTANT_NUMERIC_EXPRESSION;
        } else if ((getExpressionType(lhs)==PROPERTY_SENSOR) && (getExpressionType(rhs)==CONSTANT_STRING_EXPRESSION) ||
        		(getExpressionType(rhs)==PROPERTY_SENSOR) && (getExpressionType(lhs)==CONSTANT_STRING_EXPRESSION)) {
        	// String, calendar and composite results need one side to be a bare sensor; two
        	// constant strings match no branch and reach the throw.
        	return CONSTANT_STRING_EXPRESSION;
        } else if ((getExpressionType(lhs)==PROPERTY_SENSOR) && (getExpressionType(rhs)==CONSTANT_CALENDAR_EXPRESSION) ||
        		(getExpressionType(rhs)==PROPERTY_SENSOR) && (getExpressionType(lhs)==CONSTANT_CALENDAR_EXPRESSION)) {
        	return CONSTANT_CALENDAR_EXPRESSION;
        } else if ((getExpressionType(lhs)==PROPERTY_SENSOR) && (getExpressionType(rhs)==CONSTANT_COMPOSITE_DATA_EXPRESSION) ||
        		(getExpressionType(rhs)==PROPERTY_SENSOR) && (getExpressionType(lhs)==CONSTANT_COMPOSITE_DATA_EXPRESSION)) {
        	return CONSTANT_COMPOSITE_DATA_EXPRESSION;
        } else {
        	throw new PolicyAnalysisException(className + "->" + methodName + ": " + "unsupported expression " + fullExpression);
        }
    }
    /**
     * Checks the type of the expression. 
     * @param expression expression
     * @return  PROPERTY_SENSOR, CONSTANT_BOOLEAN_EXPRESSION, CONSTANT_NUMERIC_EXPRESSION, CONSTANT_STRING_EXPRESSION
     * @throws PolicyAnalysisException
     */
    public static int getExpressionType(Expression expression) throws PolicyAnalysisException {
    	// Classification order matters: a bare PrimaryExpression is always PROPERTY_SENSOR, a
    	// sensor-free BooleanExpression is checked before isLinear, and any expression isLinear
    	// accepts, with or without sensors, is reported as CONSTANT_NUMERIC_EXPRESSION. String and
    	// calendar results also require a sensor-free operand, and a non-linear sensor expression
    	// such as x * y reaches the throw.
    	String methodName = "getExpressionType(expression)";
    	logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);
    	if (expression instanceof PrimaryExpression) {
    		return PROPERTY_SENSOR;
        } else if ((!containsSensor(expression)) && expression instanceof BooleanExpression)	{
    		return CONSTANT_BOOLEAN_EXPRESSION;
        } else if (isLinear(expression)) {
            return CONSTANT_NUMERIC_EXPRESSION;
        } else if (!containsSensor(expression) && expression instanceof StringExpression) {
        	return CONSTANT_STRING_EXPRESSION;
        }else if (!containsSensor(expression) && expression instanceof CalendarExpression) {
        	return CONSTANT_CALENDAR_EXPRESSION;
        } else {
    		throw new PolicyAnalysisException(className + "->" + methodName + ": " + "unsupported expression " + expression);
    	}	
    }
    
    
    
  /////////////////////Checks if the expression contains a single PropertySensor/////////////////////////////
    
    /**
     * Checks if the expression contains a single PropertySensor
     * @param expression Expression
     * @returns true if the expression contains a single PropertySensor; otherwise false.
     * @throws PolicyAnalysisException 
     */
    public static boolean containsSinglePropertySensor(Expression expression) throws PolicyAnalysisException {
    	
    	String methodName = "containsSinglePropertySensor(Expression)";  
    	logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);  
    	
    	// Counts distinct names, so x + x passes, x + y fails and a sensor-free expression also
    	// returns false. The call resets the shared sensorNames vector.
    	String[] sensorNames = getRequiredPropertySensors(expression);
    	if (sensorNames.length == 1) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    /**
	 * Returns PropertySensor names required to evaluate the expression.
	 * @param expression Expression
	 * @return the PropertySensor names
	 * @throws PolicyAnalysisException
	 */
    public static String[] getPropertySensors(Expression expression) throws PolicyAnalysisException{
		String methodName = "getPropertySensors(Expression)";
	    logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);
		// Logs entry, then delegates; the returned array is newly created by toArray, so the
		// caller owns it.
		return getRequiredPropertySensors(expression);
	}
    
    
   /////////////////////////////Some utility functions for parsing expressions/////////////////////////////////////
    
    
    /**
     * Extract leaf nodes in the expression.
     * @param expression BooleanExpression
     * @return a collection of leaf node
     * @throws PolicyAnalysisException
     */
    public static Collection extractLeafNode(BooleanExpression expression) throws PolicyAnalysisException {
    	// Clears and refills leafNodes; the returned Collection is that same static vector, not a
    	// copy. Example: (x > 1 and y < 2) and not(z == 3) yields three leaves: x > 1, y < 2 and
    	// the not(...) node itself.
    	String methodName = "extractLeafNode(BooleanExpression)";
    	leafNodes.clear();
    	leafNodeExtractor(expression);
    	return leafNodes;
    }
    /**
     * Extract leaf nodes in the expression.
     * @param expression expression
     * @throws PolicyAnalysisException
     */
    private static void leafNodeExtractor(BooleanExpression expression) throws PolicyAnalysisException {
    	String methodName = "leafNodeExtractor(BooleanExpression)";
    	// Only conjunctions are descended; a LogicalOr, LogicalXor, NotEqual or time comparison
    	// anywhere in the tree aborts with an exception, by which point some leaves may already be
    	// in leafNodes.
    	if (expression instanceof LogicalAnd) {
			LogicalAnd and = (LogicalAnd)expression;
			Iterator it = and.getSubexpressions();
			while (it.hasNext()) {
			    // The cast requires every operand of an And to be a BooleanExpression.
			    BooleanExpression be = (BooleanExpression)it.next();
			    leafNodeExtractor(be);
			}
			return;
		} else if (expression instanceof Greater || expression instanceof GreaterOrEqual || 
				expression instanceof Less || expression instanceof LessOrEqual ||expression instanceof Equal
				|| expression instanceof LogicalNot) {
			// A LogicalNot is stored whole; its operand is not inspected.
			leafNodes.add(expression);
			return;
		} else {
			throw new PolicyAnalysisException(className + "->" + methodName + ": " + "unsupported expression " + expression);
		}
    }
    
    /**
	 * Negates an expression with SPL.
	 * @param e BooleanExpression
	 * @return the negated expression
	 * @throws PolicyAnalysisException
	 */
	public static BooleanExpression negate(BooleanExpression e) throws PolicyAnalysisException {
		// Builds a new tree equal to the negation of e, with no LogicalNot over a comparison: De
		// Morgan swaps And and Or, each comparison is replaced by its complement, and a Not is
		// removed by calling unNot on its operand. NotEqual and collection tests are not handled
		// and throw. Example: negating (x > 5 and y <= 3) returns (x <= 5) or (y > 3).
		String methodName = "negate(BooleanExpression)";
		try {
			if (e instanceof LogicalAnd) {
				Vector v = new Vector();
				LogicalAnd and = (LogicalAnd)e;
				Iterator it = and.getSubexpressions();
				while (it.hasNext()) {
				    v.add(negate((BooleanExpression)it.next()));
				}
				return new LogicalOr(v, false); 
			} else if (e instanceof LogicalOr) { 
				Vector v = new Vector();
				LogicalOr or = (LogicalOr)e;
				Iterator it = or.getSubexpressions();
				while (it.hasNext()) {
				    v.add(negate((BooleanExpression)it.next()));
				}
				return new LogicalAnd(v, false); 
			} 
			else if (e instanceof LogicalXor) { 
				LogicalXor xor = (LogicalXor)e;
				Iterator it = xor.getSubexpressions();
				BooleanExpression lhs = (BooleanExpression)it.next();
				BooleanExpression rhs = (BooleanExpression)it.next();
				Vector v = new Vector();
				// not (a xor b) holds when a and b agree, so the result is (a and b) or (not a and
				// not b); unNot clears any negation inside a and b, and negate forms the negated
				// pair.
				v.add(unNot(lhs));
				v.add(unNot(rhs));
				BooleanExpression e1 = new LogicalAnd(v, false);
				v.clear();
				v.add(negate(lhs));
				v.add(negate(rhs));
				BooleanExpression e2 = new LogicalAnd(v, false);
				v.clear();
				v.add(e1);
				v.add(e2);
				BooleanExpression e3 = new LogicalOr(v, false);
				return e3; 
			}
			else if (e instanceof LogicalNot) {
				LogicalNot not = (LogicalNot)e;
				Iterator it = not.getSubexpressions();
				BooleanExpression be = (BooleanExpression)it.next();
				// Double negation: negate(not a) is just a, passed through unNot so that negations
				// nested inside a are also pushed down.
				return unNot(be);
			} 
			else if (e instanceof Greater) { 
				Vector v = new Vector();
				Greater greater = (Greater)e;
				Iterator it = greater.getSubexpressions();
				while (it.hasNext()) {
				    v.add(it.next());
				}
				// The operands go into the new node in their original order, so only the operator
				// flips: x > 5 becomes x <= 5, not 5 <= x.
				BooleanExpression negate = new LessOrEqual(v, false);
				return negate;
			} else if (e instanceof GreaterOrEqual) { 
				Vector v = new Vector();
				GreaterOrEqual greaterOrEqual = (GreaterOrEqual)e;
				Iterator it = greaterOrEqual.getSubexpressions();
				while (it.hasNext()) {
				    v.add(it.next());
				}
				BooleanExpression negate = new Less(v, false);
				return negate;
			} else if (e instanceof Equal) { 
				Vector v = new Vector();
				Equal equal = (Equal)e;
				Iterator it = equal.getSubexpressions();
				while (it.hasNext()) {
				    v.add(it.next());
				}
				// Equality has no single complement, so a == b becomes (a < b) or (a > b); both
				// new comparisons are built from the same operand vector.
				BooleanExpression e1 = new Less(v, false);
				BooleanExpression e2 = new Greater(v, false);
				Vector v1 = new Vector();
				v1.add(e1);
				v1.add(e2);
				BooleanExpression negate = new LogicalOr(v1, false);
				return negate;
			} else if (e instanceof Less) { 
				Vector v = new Vector();
				Less less = (Less)e;
				Iterator it = less.getSubexpressions();
				while (it.hasNext()) {
				    v.add(it.next());
				}
				BooleanExpression negate = new GreaterOrEqual(v, false);
				return negate;
			} else if (e instanceof LessOrEqual) { 
				Vector v = new Vector();
				LessOrEqual lessOrEqual = (LessOrEqual)e;
				Iterator it = lessOrEqual.getSubexpressions();
				while (it.hasNext()) {
				    v.add(it.next());
				}
				BooleanExpression negate = new Greater(v, false);
				return negate;
			} else if (e instanceof IsBefore) { 
				Vector v = new Vector();
				Vector v1 = new Vector();
				IsBefore isBefore = (IsBefore)e;
				Iterator it = isBefore.getSubexpressions();
				while (it.hasNext()) {
				    v1.add(it.next());
				}
				// not (a before b) is expressed as (a after b) or (a equal b), with v1 passed to
				// both new nodes.
				IsAfter isAfter = new IsAfter(v1, false);
				Equal equal = new Equal(v1, false);
				v.add(isAfter);
				v.add(equal);
				BooleanExpression negate = new LogicalOr(v, false);
				return negate;
			} else if (e instanceof IsAfter) { 
				Vector v = new Vector();
				Vector v1 = new Vector();
				IsAfter isAfter = (IsAfter)e;
				Iterator it = isAfter.getSubexpressions();
				while (it.hasNext()) {
				    v1.add(it.next());
				}
				// Mirror of IsBefore: not (a after b) becomes (a before b) or (a equal b).
				IsBefore isBefore = new IsBefore(v1, false);
				Equal equal = new Equal(v1, false);
				v.add(isBefore);
				v.add(equal);
				BooleanExpression negate = new LogicalOr(v, false);
				return negate;
			} else if (e instanceof IsWithin) { 
				Vector v = new Vector();
				Vector v1 = new Vector();
				Vector v2 = new Vector();
				IsWithin isWithin = (IsWithin)e;
				Iterator it = isWithin.getSubexpressions();
				// The three operands are read as lhs, mid and rhs, and the negation is
				// IsBefore(mid, lhs) or IsAfter(mid, rhs), with mid as the first operand of both.
				Expression lhs = (Expression)it.next();
				Expression mid = (Expression)it.next();
				Expression rhs = (Expression)it.next();
				v1.add(mid);
				v1.add(lhs);
				v.add(new IsBefore(v1, false));
				v2.add(mid);
				v2.add(rhs);
				v.add(new IsAfter(v2, false));
				BooleanExpression negate = new LogicalOr(v, false);
				return negate;
			}
			else {
			    throw new PolicyAnalysisException(className + "->" + methodName + ": " + "unsupported expression: " + e);	
			}
		} catch (SPLException e1) {
			// Errors from the SPL node constructors are rethrown as PolicyAnalysisException
			// carrying the SPLException text.
			throw new PolicyAnalysisException(className + "->" + methodName + ": " + e1.toString());
		}
	}

    /**
     * Negates an expression, wrapping the negated comparisons in "not" ops.
     * @param e boolean expreesion
     * @return the converted expression
     * @throws PolicyAnalysisException
     */
	public static BooleanExpression negatePushIn(BooleanExpression e) throws PolicyAnalysisException {
		// Differs from negate only at the leaves: instead of turning a comparison into its
		// complement it wraps it in a LogicalNot, so the original operators are kept. Example:
		// negating (x > 5 and y < 3) gives not(x > 5) or not(y < 3). Nested negations are removed
		// with pushInNot, where negate uses unNot.
		String methodName = "negatePushIn(BooleanExpression)";
		try {
			if (e instanceof LogicalAnd) {
				Vector v = new Vector();
				LogicalAnd and = (LogicalAnd)e;
				Iterator it = and.getSubexpressions();
				while (it.hasNext()) {
				    v.add(negatePushIn((BooleanExpression)it.next()));
				}
				return new LogicalOr(v, false); 
			} else if (e instanceof LogicalOr) { 
				Vector v = new Vector();
				LogicalOr or = (LogicalOr)e;
				Iterator it = or.getSubexpressions();
				while (it.hasNext()) {
				    v.add(negatePushIn((BooleanExpression)it.next()));
				}
				return new LogicalAnd(v, false); 
			} 
			else if (e instanceof LogicalXor) { 
				LogicalXor xor = (LogicalXor)e;
				Iterator it = xor.getSubexpressions();
				BooleanExpression lhs = (BooleanExpression)it.next();
				BooleanExpression rhs = (BooleanExpression)it.next();
				Vector v = new Vector();
				// Same identity as in negate, (a and b) or (not a and not b), but built with
				// pushInNot and negatePushIn so that leaves stay wrapped comparisons.
				v.add(pushInNot(lhs));
				v.add(pushInNot(rhs));
				BooleanExpression e1 = new LogicalAnd(v, false);
				v.clear();
				v.add(negatePushIn(lhs));
				v.add(negatePushIn(rhs));
				BooleanExpression e2 = new LogicalAnd(v, false);
				v.clear();
				v.add(e1);
				v.add(e2);
				BooleanExpression e3 = new LogicalOr(v, false);
				return e3; 
			}
			else if (e instanceof LogicalNot) {
				LogicalNot not = (LogicalNot)e;
				Iterator it = not.getSubexpressions();
				BooleanExpression be = (BooleanExpression)it.next();
				// not(not a) collapses to pushInNot(a), which drops the double negation.
				return pushInNot(be);
			} 
			else if (e instanceof Greater) { 
				// Each comparison branch wraps the original node e itself in a new LogicalNot; the
				// branches differ only in which types they accept, and NotEqual and collection
				// tests fall through to the throw.
				Vector v = new Vector();
				v.add(e);
				return new LogicalNot(v, false);
			} else if (e instanceof GreaterOrEqual) { 
				Vector v = new Vector();
				v.add(e);
				return new LogicalNot(v, false);
			} else if (e instanceof Equal) { 
				Vector v = new Vector();
				v.add(e);
				return new LogicalNot(v, false);
			} else if (e instanceof Less) { 
				Vector v = new Vector();
				v.add(e);
				return new LogicalNot(v, false);
			} else if (e instanceof LessOrEqual) { 
				Vector v = new Vector();
				v.add(e);
				return new LogicalNot(v, false);
			} else if (e instanceof IsBefore) { 
				Vector v = new Vector();
				v.add(e);
				return new LogicalNot(v, false);
			} else if (e instanceof IsAfter) { 
				Vector v = new Vector();
				v.add(e);
				return new LogicalNot(v, false);
			} else if (e instanceof IsWithin) { 
				Vector v = new Vector();
				v.add(e);
				return new LogicalNot(v, false);
			}
			else {
			    throw new PolicyAnalysisException(className + "->" + methodName + ": " + "unsupported expression: " + e);	
			}
		} catch (SPLException e1) {
			throw new PolicyAnalysisException(className + "->" + methodName + ": " + e1.toString());
		}
	}
	
    /**
	 * Removes "not" op by pushing in.
     * @param e boolean expression
     * @return the converted expression
     * @throws PolicyAnalysisException
     */
	public static BooleanExpression unNot(BooleanExpression e) throws PolicyAnalysisException {
		// Rewrites e so that no LogicalNot sits above an And, Or or Xor: an operand that is itself
		// a LogicalNot has its inner expression negated with negate, which flips comparisons, and
		// every other operand is processed recursively. negate and unNot call each other, each
		// call going one level deeper into the tree. Example: and(not(x > 5), y < 3) becomes and(x
		// <= 5, y < 3).
		String methodName = "unNot(BooleanExpression)";
		try {
			if (e instanceof LogicalAnd) {
				Vector v = new Vector();
				LogicalAnd and = (LogicalAnd)e;
				Iterator it = and.getSubexpressions();
				while (it.hasNext()) {
				    BooleanExpression be = (BooleanExpression)it.next();
				    // A Not directly under the And is resolved here; unNot(be) on it would reach
				    // the same negate call through the Not branch below.
				    if (be instanceof LogicalNot) {
						Iterator it1 = ((LogicalNot)be).getSubexpressions();
						be = negate((BooleanExpression)it1.next());
					} else {
					    be = unNot(be);
					}
					v.add(be);
				}
				return new LogicalAnd(v, false); 
			} else if (e instanceof LogicalOr) { 
				Vector v = new Vector();
				LogicalOr or = (LogicalOr)e;
				Iterator it = or.getSubexpressions();
				while (it.hasNext()) {
					BooleanExpression be = (BooleanExpression) it.next();
					if (be instanceof LogicalNot) {
						Iterator it1 = ((LogicalNot) be).getSubexpressions();
						be = negate((BooleanExpression) it1.next());
					} else {
						be = unNot(be);
					}
					v.add(be);
				}
				return new LogicalOr(v, false);
			} else if (e instanceof LogicalXor) {
				LogicalXor xor = (LogicalXor) e;
				Iterator it = xor.getSubexpressions();
				BooleanExpression lhs = (BooleanExpression) it.next();
				BooleanExpression rhs = (BooleanExpression) it.next();
				// Each side of an Xor is cleaned on its own and the Xor itself is kept, since
				// removing a Not inside an operand does not change the outer operator.
				if (lhs instanceof LogicalNot) {
					Iterator it1 = ((LogicalNot) lhs).getSubexpressions();
					lhs = negate((BooleanExpression) it1.next());
				} else {
					lhs = unNot(lhs);
				}
				if (rhs instanceof LogicalNot) {
					Iterator it1 = ((LogicalNot) rhs).getSubexpressions();
					rhs = negate((BooleanExpression) it1.next());
				} else {
					rhs = unNot(rhs);
				}
				Vector v = new Vector();
				v.add(lhs);
				v.add(rhs);
				return new LogicalXor(v, false);
			} else if (e instanceof LogicalNot) {
				LogicalNot not = (LogicalNot) e;
				Iterator it = not.getSubexpressions();
				BooleanExpression be = (BooleanExpression) it.next();
				return negate(be);
			} else if (e instanceof Greater || e instanceof GreaterOrEqual || e instanceof Equal || e instanceof LessOrEqual
					|| e instanceof Less || e instanceof IsBefore || e instanceof IsAfter
					|| e instanceof IsWithin) {
				// Comparisons are returned as the same instance; no new node is built for a leaf.
				return e;
			} else {
				// NotEqual, collection tests and any other type end here.
				throw new PolicyAnalysisException(className + "->" + methodName + ": " + e);
			}
		} catch (SPLException e1) {
			throw new PolicyAnalysisException(className + "->" + methodName + ": " + e1.toString());
		}
	}
    
    /**
	 * Removes "not" op by pushing in.
     * @param e expression
     * @return the converted boolean expression
     * @throws PolicyAnalysisException
     */
	public static BooleanExpression pushInNot(BooleanExpression e) throws PolicyAnalysisException {
		// Mirror of unNot built on negatePushIn, so negated operands end up as LogicalNot over
		// comparisons instead of complemented operators. Example: or(not(x > 5 and y < 3), z == 1)
		// becomes or(or(not(x > 5), not(y < 3)), z == 1).
		String methodName = "pushInNot(BooleanExpression)";
		try {
			if (e instanceof LogicalAnd) {
				Vector v = new Vector();
				LogicalAnd and = (LogicalAnd)e;
				Iterator it = and.getSubexpressions();
				while (it.hasNext()) {
				    BooleanExpression be = (BooleanExpression)it.next();
				    if (be instanceof LogicalNot) {
						Iterator it1 = ((LogicalNot)be).getSubexpressions();
						be = negatePushIn((BooleanExpression)it1.next());
					} else {
					    be = pushInNot(be);
					}
					v.add(be);
				}
				return new LogicalAnd(v, false); 
			} else if (e instanceof LogicalOr) { 
				Vector v = new Vector();
				LogicalOr or = (LogicalOr)e;
				Iterator it = or.getSubexpressions();
				while (it.hasNext()) {
					BooleanExpression be = (BooleanExpression) it.next();
					if (be instanceof LogicalNot) {
						Iterator it1 = ((LogicalNot) be).getSubexpressions();
						be = negatePushIn((BooleanExpression) it1.next());
					} else {
						be = pushInNot(be);
					}
					v.add(be);
				}
				return new LogicalOr(v, false);
			} else if (e instanceof LogicalXor) {
				LogicalXor xor = (LogicalXor) e;
				Iterator it = xor.getSubexpressions();
				BooleanExpression lhs = (BooleanExpression) it.next();
				BooleanExpression rhs = (BooleanExpression) it.next();
				if (lhs instanceof LogicalNot) {
					Iterator it1 = ((LogicalNot) lhs).getSubexpressions();
					lhs = negatePushIn((BooleanExpression) it1.next());
				} else {
					lhs = pushInNot(lhs);
				}
				if (rhs instanceof LogicalNot) {
					Iterator it1 = ((LogicalNot) rhs).getSubexpressions();
					rhs = negatePushIn((BooleanExpression) it1.next());
				} else {
					rhs = pushInNot(rhs);
				}
				Vector v = new Vector();
				v.add(lhs);
				v.add(rhs);
				return new LogicalXor(v, false);
			} else if (e instanceof LogicalNot) {
				LogicalNot not = (LogicalNot) e;
				Iterator it = not.getSubexpressions();
				BooleanExpression be = (BooleanExpression) it.next();
				// not a is rewritten with negatePushIn of a.
				return negatePushIn(be);
			} else if (e instanceof Greater || e instanceof GreaterOrEqual
					|| e instanceof Equal || e instanceof LessOrEqual
					|| e instanceof Less || e instanceof IsBefore
					|| e instanceof IsAfter || e instanceof IsWithin) {
				// A bare comparison is returned as the same instance, while pushInNot(not(x > 5))
				// goes through the Not branch above and yields a new not(x > 5).
				return e;
			} else {
				throw new PolicyAnalysisException(className + "->" + methodName + ": " + e);
			}
		} catch (SPLException e1) {
			throw new PolicyAnalysisException(className + "->" + methodName + ": " + e1.toString());
		}
	}
  
	
	/**
     * Constructs a tree for a boolean expression. 
     * Comparisons, collection tests and "not" expressions become leaf nodes.
     * @param expression boolean expression
     * @return the root node of the tree
     * @throws PolicyAnalysisException
     */
	public static Node buildTree(BooleanExpression expression) throws PolicyAnalysisException {
		String methodName = "buildTree(BooleanExpression)";
    	// The root is created with a null parent and filled in place by constructTree, which sets
    	// its type from the top-level operator.
    	Node root = new Node();
    	root.setParent(null);
    	constructTree(root, expression);
    	return root;
	}
	
    /**
     * Constructs a tree for a boolean expression. 
     * Comparisons, collection tests and "not" expressions become leaf nodes.
     * @param node the node to which the expression will be mapped
     * @param expression boolean expression
     * @throws PolicyAnalysisException
     */
	private static void constructTree(Node node, BooleanExpression expression) throws PolicyAnalysisException {
		// Node types are 0 for And, 1 for Or and 2 for a leaf. Each operand of an And or Or gets
		// its own child Node, linked both ways through setParent and addChildren before recursing.
		// Example: (x > 1 and y < 2) or z == 3 gives a type-1 root with a type-0 child holding two
		// leaves and a type-2 child for z == 3.
		String methodName = "constructTree(Node, BooleanExpression)";
		try {
			if (expression instanceof LogicalAnd) {
				node.setType(0);
				LogicalAnd and = (LogicalAnd) expression;
				Iterator it = and.getSubexpressions();
				while (it.hasNext()) {
				    BooleanExpression e = (BooleanExpression) it.next();
					Node n = new Node();
					n.setParent(node);
					node.addChildren(n);
					constructTree(n, e);
				}
				return;
			} else if (expression instanceof LogicalOr) {
				node.setType(1);
				LogicalOr or = (LogicalOr) expression;
				Iterator it = or.getSubexpressions();
				while (it.hasNext()) {
				    BooleanExpression e = (BooleanExpression) it.next();
					Node n = new Node();
					n.setParent(node);
					node.addChildren(n);
					constructTree(n, e);
				}
				return;
			}
			else if (expression instanceof LogicalXor) {
				// xor is rewritten as (a and not b) or (b and not a)
				node.setType(1);
				LogicalXor xor = (LogicalXor) expression;
				Iterator it = xor.getSubexpressions();
				BooleanExpression be1 = (BooleanExpression) it.next();
				BooleanExpression be2 = (BooleanExpression) it.next();
				// The rewrite builds new LogicalNot and LogicalAnd nodes around the original
				// operands, so be1 and be2 each appear twice in the resulting tree.
				Vector<Expression> v = new Vector<Expression>(); v.add(be1);
				LogicalNot notBe1 = new LogicalNot(v, false);
				v.clear(); v.add(be2);
				LogicalNot notBe2 = new LogicalNot(v, false);
				v.clear(); v.add(be1); v.add(notBe2);
				BooleanExpression exp1 = new LogicalAnd(v, false);
				v.clear(); v.add(be2); v.add(notBe1);
				BooleanExpression exp2 = new LogicalAnd(v, false);
				// add exp1
				Node n = new Node();
				n.setParent(node);
				node.addChildren(n);
				// Each rewritten half is mapped recursively, so it becomes a type-0 node whose
				// second child is a type-2 leaf holding a LogicalNot.
				constructTree(n, exp1);
				// add exp2
				n = new Node();
				n.setParent(node);
				node.addChildren(n);
				constructTree(n, exp2);
				return;
			} else if (expression instanceof LogicalNot) {
				// A LogicalNot is a leaf: its operand is not expanded, so not(a and b) stays a
				// single type-2 node. For leaves, addChildren receives the expression itself
				// instead of a child Node.
				node.setType(2);
				node.addChildren(expression);
				return;
			} else if (expression instanceof InCollection
					|| expression instanceof SubCollection
					|| expression instanceof EqCollections
					|| expression instanceof AnyInCollection
					|| expression instanceof AllInCollection
					|| expression instanceof Greater
					|| expression instanceof GreaterOrEqual
					|| expression instanceof Equal
					|| expression instanceof Less
					|| expression instanceof LessOrEqual
					|| expression instanceof IsBefore
					|| expression instanceof IsAfter
					|| expression instanceof IsWithin) {
				// Collection tests are accepted as leaves here, although negate and unNot reject
				// them.
				node.setType(2);
				node.addChildren(expression);
				return;
			} else {
				throw new PolicyAnalysisException(className + "->" + methodName + ": "
						+ "unsupported expression: " + expression);
			}
		} catch (SPLException e) {
			// SPLException from the node constructors in the Xor branch or from deeper recursion
			// is rethrown with this method's prefix.
			throw new PolicyAnalysisException(className + "->" + methodName + ": "
					+ e.toString());
		}
	}
	
	/**
     * Checks if the expression contains linear numeric components.
     * @param expression expression
     * @return true if the expression contain linear numeric component; otherwise false.
     * @throws PolicyAnalysisException
     */
	public static boolean isLinearNumericExpression(BooleanExpression
		expression) throws PolicyAnalysisException {
		// A formula counts as linear numeric when every comparison leaf under And, Or, Xor and Not
		// has getFullExpressionType equal to CONSTANT_NUMERIC_EXPRESSION; a single string, boolean
		// or sensor-against-sensor leaf makes it false. Time comparisons are always false, and
		// NotEqual or collection tests throw. Example: x > y + z and w < 2 * v is true, while
		// adding or s == 'a' makes it false.
		String methodName = "isLinearNumericExpression(expression)";
		logger.entering(sourceClass, Thread.currentThread().getName() + " "
				+ methodName);
		if (expression instanceof LogicalAnd) {
			LogicalAnd and = (LogicalAnd) expression;
			Iterator it = and.getSubexpressions();
			while (it.hasNext()) {
			    BooleanExpression e = (BooleanExpression) it.next();
			    if (!isLinearNumericExpression(e))
				    return false;
			}
			return true;
		} else if (expression instanceof LogicalOr) {
			LogicalOr or = (LogicalOr) expression;
			Iterator it = or.getSubexpressions();
			while (it.hasNext()) {
			    BooleanExpression e = (BooleanExpression) it.next();
			    if (!isLinearNumericExpression(e))
				    return false;
			}
			return true;
		} else if (expression instanceof LogicalNot) {
			LogicalNot not = (LogicalNot) expression;
			Iterator it = not.getSubexpressions();
			BooleanExpression e = (BooleanExpression) it.next();
			return isLinearNumericExpression(e);
		} else if (expression instanceof LogicalXor) {
			LogicalXor xor = (LogicalXor) expression;
			Iterator it = xor.getSubexpressions();
			while (it.hasNext()) {
			    BooleanExpression e = (BooleanExpression) it.next();
			    if (!isLinearNumericExpression(e))
				    return false;
			}
			return true;
		} else if (expression instanceof Greater || expression instanceof GreaterOrEqual || expression instanceof Less || expression instanceof LessOrEqual || expression instanceof Equal) {
			// getFullExpressionType throws for operands it cannot type, such as x * y on one side,
			// so such a leaf raises an exception instead of answering false.
			if (getFullExpressionType(expression) == CONSTANT_NUMERIC_EXPRESSION) {
				return true;
			}else {
				return false;
			}
		} else if (expression instanceof IsAfter || expression instanceof IsBefore || expression instanceof IsWithin) {
			return false;
		} else {
			throw new PolicyAnalysisException(className + "->" + methodName + ": " + "unsupported expression: " + expression);
		}
	}
	
	/**
     * Checks if the expression is a single variable boolean expression. 
     * @param expression expression
     * @return true if the expression is a single variable boolean expression; otherwise false.
     * @throws PolicyAnalysisException
     */
    public static boolean isSingleVariableExpression(BooleanExpression expression) throws PolicyAnalysisException {
    	String methodName = "isSingleVariableExpression(BooleanExpression)";
    	    
		// Each comparison leaf is checked separately, so x > 1 and y < 2 passes even though the
		// formula as a whole uses two sensors; only a leaf naming two distinct sensors, such as x
		// > y, returns false. Unlike isLinearNumericExpression, NotEqual is accepted and time
		// comparisons are judged by their sensors too.
		logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);  		
		if (expression instanceof LogicalAnd) {
			LogicalAnd and = (LogicalAnd)expression;
			Iterator it = and.getSubexpressions();
			while (it.hasNext()) {
			    BooleanExpression e = (BooleanExpression)it.next();
			    // The And, Or and Xor branches stop at the first failing operand, so later
			    // operands are not examined and cannot throw.
			    if (!isSingleVariableExpression(e)) return false;
			}
			return true;
		} else if (expression instanceof LogicalOr) {
			LogicalOr or = (LogicalOr)expression;
			Iterator it = or.getSubexpressions();
			while (it.hasNext()) {
			    BooleanExpression e = (BooleanExpression)it.next();
			    if (!isSingleVariableExpression(e)) return false;
			}
		    return true;
		} else if (expression instanceof LogicalNot) {
		    LogicalNot not = (LogicalNot)expression;
			Iterator it = not.getSubexpressions();			
			BooleanExpression e = (BooleanExpression)it.next();
			return isSingleVariableExpression(e);
		} else if (expression instanceof LogicalXor) {
			LogicalXor xor = (LogicalXor)expression;
			Iterator it = xor.getSubexpressions();
			while (it.hasNext()) {
			    BooleanExpression e = (BooleanExpression)it.next();
			    if (!isSingleVariableExpression(e)) return false;
			}
		    return true; 
		} else if ((expression instanceof Greater || expression instanceof GreaterOrEqual || 
			 expression instanceof Less || expression instanceof LessOrEqual ||expression instanceof Equal
			 ||expression instanceof NotEqual || expression instanceof IsAfter 
			|| expression instanceof IsBefore || expression instanceof IsWithin)) {
			// a comparison without sensors or with exactly one sensor has a single variable
			if (!(containsSensor(expression))) {
				// containsSensor runs first; containsSinglePropertySensor then resets and refills
				// the shared sensorNames vector.
				return true;
			}else if (containsSinglePropertySensor(expression)) {
    			return true;
    		} else {
    			return false;
    		}
		}  else {
		    throw new PolicyAnalysisException(className + "->" + methodName + ": " + "unsupported expression: " + expression);
		}
	}
    
    
	
/**
 * Classifies different type expressions
 * @param disjunct Expression
 * @throws PolicyAnalysisException
 */
	private static void classifier(BooleanExpression disjunct)
			throws PolicyAnalysisException {
		// Fills the shared classifiedExpression with the leaves of one conjunction: numeric
		// comparisons go to the numeric list, and string, boolean, calendar and composite
		// comparisons to the boolean list. Only And is descended, so an Or, Xor or unrecognised
		// operator throws, and a failure midway leaves the leaves added so far in the shared
		// object. The methodName used in messages names the public wrapper expressionClassifier.
		String methodName = "expressionClassifier(BooleanExpression)";

		if (disjunct instanceof LogicalAnd) {
			LogicalAnd and = (LogicalAnd) disjunct;
			Iterator it = and.getSubexpressions();
			// ***the tree contains more than one BooleanExpression node
			while (it.hasNext()) {
			    BooleanExpression e = (BooleanExpression) it.next();
			    classifier(e); //classify the BooleanExpression nodes
			}
		} else if (disjunct instanceof Greater || disjunct instanceof GreaterOrEqual
				|| disjunct instanceof Less || disjunct instanceof LessOrEqual) {
			// Ordering comparisons accept only numeric or string results; two sensors
			// (PROPERTY_SENSOR), booleans and calendar values throw. Example: x >= y + z goes to
			// the numeric list, name < 'm' to the boolean list.
			if (getFullExpressionType(disjunct) == CONSTANT_NUMERIC_EXPRESSION) { 
				classifiedExpression.addNumericLeafNode(disjunct);
    		}else if(getFullExpressionType(disjunct)==CONSTANT_STRING_EXPRESSION){
    			classifiedExpression.addBooleanLeafNode(disjunct);
    		}else {
    			throw new PolicyAnalysisException(className + "->" +methodName + ": " + "unsupported expression: " + disjunct);
    		}
		} else if (disjunct instanceof Equal ) {
			// Equality also accepts boolean, calendar and composite data operands, all filed as
			// boolean leaves; x == y between two sensors still throws.
			if (getFullExpressionType(disjunct) == CONSTANT_NUMERIC_EXPRESSION) { 
				classifiedExpression.addNumericLeafNode(disjunct);
    		}else if(getFullExpressionType(disjunct)==CONSTANT_BOOLEAN_EXPRESSION
    			||getFullExpressionType(disjunct)==CONSTANT_STRING_EXPRESSION
    			||getFullExpressionType(disjunct)==CONSTANT_CALENDAR_EXPRESSION
    			||getFullExpressionType(disjunct)==CONSTANT_COMPOSITE_DATA_EXPRESSION){
    			classifiedExpression.addBooleanLeafNode(disjunct);
    		}else {
    			throw new PolicyAnalysisException(className + "->" +methodName + ": " + "unsupported expression: " + disjunct);
    		}
			
		} else if (disjunct instanceof IsAfter || 
				   disjunct instanceof IsBefore ||
			       disjunct instanceof IsWithin ) {
			// IsAfter, IsBefore and IsWithin are accepted only when typed as calendar comparisons.
			if (getFullExpressionType(disjunct) == CONSTANT_CALENDAR_EXPRESSION) { 
				classifiedExpression.addBooleanLeafNode(disjunct);
    		}else {
    			throw new PolicyAnalysisException(className + "->" +methodName + ": " + "unsupported expression: " + disjunct);
    		}
		}else if(disjunct instanceof LogicalNot){
			// A negated comparison is typed by the comparison inside it, but the LogicalNot node
			// itself is stored, so either list can hold an entry such as not(x > 5). Only a Not
			// directly over a single comparison is accepted; not over an And or another Not
			// throws.
			LogicalNot not=(LogicalNot)disjunct;
			Iterator it=not.getSubexpressions();
			BooleanExpression be=(BooleanExpression)it.next();
			if (be instanceof Greater || be instanceof GreaterOrEqual
					|| be instanceof Less || be instanceof LessOrEqual) {
				if (getFullExpressionType(be) == CONSTANT_NUMERIC_EXPRESSION) { 
					classifiedExpression.addNumericLeafNode(disjunct);
	    		}else if(getFullExpressionType(be)==CONSTANT_STRING_EXPRESSION){
	    			classifiedExpression.addBooleanLeafNode(disjunct);
	    		}else {
	    			throw new PolicyAnalysisException(className + "->" +methodName + ": " + "unsupported expression: " + disjunct);
	    		}
			}else if (be instanceof Equal) {
				if (getFullExpressionType(be) == CONSTANT_NUMERIC_EXPRESSION) { 
					classifiedExpression.addNumericLeafNode(disjunct);
	    		}else if(getFullExpressionType(be)==CONSTANT_BOOLEAN_EXPRESSION
	    			||getFullExpressionType(be)==CONSTANT_STRING_EXPRESSION
	    			||getFullExpressionType(be)==CONSTANT_CALENDAR_EXPRESSION
	    			||getFullExpressionType(be)==CONSTANT_COMPOSITE_DATA_EXPRESSION){
	    			classifiedExpression.addBooleanLeafNode(disjunct);
	    		}else {
	    			throw new PolicyAnalysisException(className + "->" +methodName + ": " + "unsupported expression: " + disjunct);
	    		}
			}else if (be instanceof IsAfter || 
					   be instanceof IsBefore ||
				       be instanceof IsWithin ) {
				if (getFullExpressionType(be) == CONSTANT_CALENDAR_EXPRESSION) { 
					classifiedExpression.addBooleanLeafNode(disjunct);
	    		}else {
	    			throw new PolicyAnalysisException(className + "->" +methodName + ": " + "unsupported expression: " + disjunct);
	    		}
			}else{
				throw new PolicyAnalysisException(className + "->" +methodName + ": " + "unsupported expression: " + disjunct);
			}
		}else{
			throw new PolicyAnalysisException(className + "->" +methodName + ": " + "unsupported expression: " + disjunct);
		}
	}

	
    /**
 * Classifies different type expressions
 * @param disjunct Expression
 * @return ClassifiedExpression that contains BooleanLeafNodes and NumericLeafNodes
 * @throws PolicyAnalysisException
 */
	public static ClassifiedExpression expressionClassifier(BooleanExpression disjunct) throws PolicyAnalysisException {
		String methodName = "expressionClassifier(BooleanExpression)";
		// Clears the shared result before classifying and returns that same instance, so callers
		// must read or copy it before the next call clears it again.
		classifiedExpression.clear();
		classifier(disjunct);
		return classifiedExpression;	
	}
	
    
/**
 * Creates constant expression
 * @param constantValue the value of the constant expression
 * @return constant expression
 * @throws PolicyAnalysisException
 */
	public static Expression createConstantExpression(Object constantValue) throws PolicyAnalysisException{
		// Maps a boxed Java value to the SPL constant of the matching type, e.g. Integer 7 to
		// IntegerConstant and Float 1.5f to FloatConstant. Any other type, and null, which fails
		// every instanceof test, reaches the throw; string concatenation prints null as the text
		// null.
		String methodName = "createConstantExpression(Object)";
		if (constantValue instanceof Boolean) {
			return new BooleanConstant((Boolean)constantValue);
		} else if (constantValue instanceof String) {
			return new StringConstant((String)constantValue);
		} else if (constantValue instanceof Integer) {
			return new IntegerConstant((Integer)constantValue);
		} else if (constantValue instanceof Double) {
			return new DoubleConstant((Double)constantValue);
		}else if (constantValue instanceof Float) {
			return new FloatConstant((Float)constantValue);
		}else if (constantValue instanceof Short) {
			return new ShortConstant((Short)constantValue);
		}else if (constantValue instanceof Long) {
			return new LongConstant((Long)constantValue);
		}else {
			throw new PolicyAnalysisException(className + "->" + methodName + ": " + "unsupoorted object type: " + constantValue);
		}
	}
	
	
	/**
     * Implements some collection-related expressions in SPL using logic and arithmetic expressions defined in SPL.
     * @param exp Expression
     * @return Expression
     * @throws PolicyAnalysisException
     */
    public static Expression flattenCollectionExpressions(Expression exp) throws PolicyAnalysisException {
    	// Recursively rewrites collection operators into plain SPL: membership and subset tests
    	// become Equal chains joined by Or and And, any/all tests become per-element comparisons,
    	// Union and ApplyToCollection yield new BasicCollectionExpression lists, Sum becomes
    	// nested Additions, and Max, Min, median and size are evaluated to constants. Logical and
    	// comparison nodes are rebuilt with flattened operands; other nodes, arithmetic and
    	// sensors included, are returned unchanged with their children unvisited. n-ary results
    	// are built as left-nested binary nodes: ((e0 op e1) op e2) op e3.
    	String methodName = "flattenCollectionExpressions(Expression)";
    	try {
	    	if (exp instanceof LogicalAnd) {
	    		// getLHS and getRHS give exactly two operands, so each rebuilt logical or
	    		// comparison node has the two flattened sides in their original order.
	    		DoubleArgumentExpression dae = (DoubleArgumentExpression)exp;
	    		Vector<Expression> v = new Vector<Expression>();
	    		v.add(flattenCollectionExpressions(dae.getLHS()));
	    		v.add(flattenCollectionExpressions(dae.getRHS()));
				return new LogicalAnd(v, false); 
			} else if (exp instanceof LogicalOr) { 
				DoubleArgumentExpression dae = (DoubleArgumentExpression)exp;
	    		Vector<Expression> v = new Vector<Expression>();
	    		v.add(flattenCollectionExpressions(dae.getLHS()));
	    		v.add(flattenCollectionExpressions(dae.getRHS()));
	    		return new LogicalOr(v, false); 
			} 
			else if (exp instanceof LogicalXor) { 
				DoubleArgumentExpression dae = (DoubleArgumentExpression)exp;
	    		Vector<Expression> v = new Vector<Expression>();
	    		v.add(flattenCollectionExpressions(dae.getLHS()));
	    		v.add(flattenCollectionExpressions(dae.getRHS()));
	    		return new LogicalXor(v, false); 
			}
			else if (exp instanceof Equal) { 
				DoubleArgumentExpression dae = (DoubleArgumentExpression)exp;
	    		Vector<Expression> v = new Vector<Expression>();
	    		v.add(flattenCollectionExpressions(dae.getLHS()));
	    		v.add(flattenCollectionExpressions(dae.getRHS()));
	    		return new Equal(v, false); 
			} else if (exp instanceof Greater) { 
				DoubleArgumentExpression dae = (DoubleArgumentExpression)exp;
	    		Vector<Expression> v = new Vector<Expression>();
	    		v.add(flattenCollectionExpressions(dae.getLHS()));
	    		v.add(flattenCollectionExpressions(dae.getRHS()));
	    		return new Greater(v, false); 
			} else if (exp instanceof GreaterOrEqual) { 
				DoubleArgumentExpression dae = (DoubleArgumentExpression)exp;
	    		Vector<Expression> v = new Vector<Expression>();
	    		v.add(flattenCollectionExpressions(dae.getLHS()));
	    		v.add(flattenCollectionExpressions(dae.getRHS()));
	    		return new GreaterOrEqual(v, false); 
			} else if (exp instanceof Less) { 
				DoubleArgumentExpression dae = (DoubleArgumentExpression)exp;
	    		Vector<Expression> v = new Vector<Expression>();
	    		v.add(flattenCollectionExpressions(dae.getLHS()));
	    		v.add(flattenCollectionExpressions(dae.getRHS()));
	    		return new Less(v, false); 
			} else if (exp instanceof LessOrEqual) { 
				DoubleArgumentExpression dae = (DoubleArgumentExpression)exp;
	    		Vector<Expression> v = new Vector<Expression>();
	    		v.add(flattenCollectionExpressions(dae.getLHS()));
	    		v.add(flattenCollectionExpressions(dae.getRHS()));
	    		return new LessOrEqual(v, false); 
			} else if (exp instanceof LogicalNot) {
				SingleArgumentExpression sae = (SingleArgumentExpression)exp;
	    		Vector<Expression> v = new Vector<Expression>();
	    		// The single operand is taken with getExpression and flattened, so not(x in {1,
	    		// 2}) becomes not((x == 1) or (x == 2)).
	    		v.add(flattenCollectionExpressions(sae.getExpression()));
				return new LogicalNot(v, false);
			} 
			else if (exp instanceof InCollection) {
				DoubleArgumentExpression dae = (DoubleArgumentExpression)exp;
	    		
		        Expression result = null;
	    		
	    		Expression lhs = flattenCollectionExpressions(dae.getLHS());
	    		Expression rhs = flattenCollectionExpressions(dae.getRHS());
	    		
	    		// The rhs is flattened first, so a Union on the right is reduced to a
	    		// BasicCollectionExpression before this check.
	    		if (!(rhs instanceof BasicCollectionExpression)) {
	    			throw new PolicyAnalysisException("the rhs of this InCollection is not a BasicCollectionExpression.");	    			
	    		}	    		
	    		List list = ((BasicCollectionExpression)rhs).getCollectionElements();
	    		
	    		Vector<Object> v0 = new Vector<Object>();	
	    		Vector<Object> v1 = new Vector<Object>();
	    		
	    		// Each element yields Equal(lhs, element) with lhs as the first operand; lhs is
	    		// flattened once and shared by every comparison.
	    		for (Iterator it = list.iterator(); it.hasNext();) {
					v1.add(lhs);  
					v1.add(it.next());
					v0.add(new Equal(v1, false));
					v1.clear();
				}
                
				// Example: x in {1, 2, 3} yields ((x == 1) or (x == 2)) or (x == 3); one element
				// yields the bare Equal and two a single Or.
				if (v0.size() == 1) {
					result = (Expression) v0.get(0);
					return result;
				}
				// convert to binary operations	
				if (v0.size() == 2) {
					result = new LogicalOr(v0, false);
					return result;
				}
				Vector<Object> v2 = new Vector<Object>();
				v2.add(v0.get(0));
				v2.add(v0.get(1));
				result = new LogicalOr(v2, false);
				v2.clear();
				for (int i = 2; i < v0.size(); i++) {
					v2.add(result);
					v2.add(v0.get(i));
					result = new LogicalOr(v2, false);
					v2.clear();
				}
				return result;
	    		
			} else if (exp instanceof SubCollection) {
				DoubleArgumentExpression dae = (DoubleArgumentExpression)exp;
	    		
		        Expression result = null;
	    		
	    		Expression lhs = flattenCollectionExpressions(dae.getLHS());
	    		Expression rhs = flattenCollectionExpressions(dae.getRHS());
	    		
	    		// Both sides must reduce to basic collections; each lhs element becomes an
	    		// InCollection against the whole rhs, flattened through the InCollection branch
	    		// above.
	    		if (!(lhs instanceof BasicCollectionExpression)) {
	    			throw new PolicyAnalysisException("the lhs of this SubCollection is not a BasicCollectionExpression.");	    			
	    		}
	    		if (!(rhs instanceof BasicCollectionExpression)) {
	    			throw new PolicyAnalysisException("the rhs of this SubCollection is not a BasicCollectionExpression.");	    			
	    		}
	    		List listLHS = ((BasicCollectionExpression)lhs).getCollectionElements();
	    		
	    		Vector<Object> list = new Vector<Object>();	
	    		Vector<Object> v0 = new Vector<Object>();	
	    	
	    		for (Iterator it = listLHS.iterator(); it.hasNext();) {
					list.add(it.next());  
					list.add(rhs);				
					v0.add(flattenCollectionExpressions(new InCollection(list, false)));
					list.clear();
				}
                
				// The membership tests are joined with And. Example: {a, b} within {1, 2} becomes
				// ((a == 1) or (a == 2)) and ((b == 1) or (b == 2)); three or more nest to the
				// left.
				if (v0.size() == 1) {
					result = (Expression) v0.get(0);
					return result;
				}
				// convert to binary operations	
				if (v0.size() == 2) {
					result = new LogicalAnd(v0, false);
					return result;
				}
				Vector<Object> v1 = new Vector<Object>();
				v1.add(v0.get(0));
				v1.add(v0.get(1));
				result = new LogicalAnd(v1, false);
				v1.clear();
				for (int i = 2; i < v0.size(); i++) {
					v1.add(result);
					v1.add(v0.get(i));
					result = new LogicalAnd(v1, false);
					v1.clear();
				}
				return result;
	    		
			} else if (exp instanceof EqCollections) {
				DoubleArgumentExpression dae = (DoubleArgumentExpression)exp;
	    		
				Expression result = null;
	    		
	    		// Unlike the other collection branches, both operands are cast directly without
	    		// flattening, so they must already be BasicCollectionExpression nodes or a
	    		// ClassCastException follows.
	    		BasicCollectionExpression lhs = (BasicCollectionExpression)dae.getLHS();
	    		BasicCollectionExpression rhs =	(BasicCollectionExpression)dae.getRHS();
	            
	    		// retrieve the collection elements
	    		List listLHS = lhs.getCollectionElements();
	    		List listRHS = rhs.getCollectionElements();
	    		
	    		
	            // Size checks come first: different sizes give the constant false, two empty
	            // collections give true, and one element each gives a single Equal, so the loop
	            // below only sees two or more elements per side.
	            if (listLHS.size() != listRHS.size()) { // not equal when two collections' elements #s are not equal
                    return new BooleanConstant(false);
                }
                else if (listLHS.size() == 0) {
                    return new BooleanConstant(true);
                }
                else if (listLHS.size() == 1) {
                    Vector<Object> single = new Vector<Object>();
                    single.add(listLHS.get(0));
                    single.add(listRHS.get(0));
                    return new Equal(single, false);
                }
                else{
                	Vector<Object> v0 = new Vector<Object>();
                	Vector<Object> v1 = new Vector<Object>();
                	Vector<Object> v2 = new Vector<Object>();
                	Vector<Object> v3 = new Vector<Object>();
                	
                	// For n elements the outer loop rotates listLHS left by one before each pass
                	// after the first, and the inner loop builds n - 1 conjunctions per pass, each
                	// pairing position j of listLHS with position j of listRHS, then moving
                	// listRHS element l + 1 to the end. The rotations call remove and add on the
                	// lists returned by getCollectionElements. Example: {a, b} against {c, d}
                	// gives (a == c and b == d) or (b == c and a == d).
                	for (int i = 0; i < listLHS.size(); i++) {
                		if(i!=0){
                			Object obj1 = listLHS.remove(0);
                			listLHS.add(obj1);   			
                			
                		}
                		for(int l=0;l<listLHS.size()-1;l++){
                			for (int j = 0; j < listLHS.size(); j++) {
                				v0.add(listLHS.get(j));
                				v0.add(listRHS.get(j));
                				v1.add(new Equal(v0, false));
                				v0.clear();
                			}           			
                			if (v1.size() == 1) {
                				result = (Expression) v0.get(0);
                			}// convert to binary operations			
                			else if (v1.size()!= 2) {
                				// With three or more elements per side, the Equal nodes of one
                				// pairing are chained to the left with And; exactly two use a
                				// single And.
                				v2.add(v1.get(0));
                				v2.add(v1.get(1));
                				result = new LogicalAnd(v2, false);
                				v2.clear();
                				for (int k = 2; k < v1.size(); k++) {
                					v2.add(result);
                					v2.add(v1.get(k));
                					result = new LogicalAnd(v2, false);
                					v2.clear();
                				}
                			}
                			else {	
                				result = new LogicalAnd(v1, false);}
                			
                			v1.clear();
                			v3.add(result);
                			
                			Object obj2 = listRHS.remove(l+1);
                			listRHS.add(obj2);
                			
                		}
                	}
                	// v3 holds the n(n - 1) conjunctions, which are joined by Or: two give a
                	// single Or, more nest to the left.
                	if (v3.size() == 1) {
        				result = (Expression) v3.get(0);
        				return result;
        			}
        			// convert to binary operations	
        			if (v3.size() == 2) {
        				result = new LogicalOr(v3, false);
        				return result;
        			}
        			Vector<Object> v4 = new Vector<Object>();
        			v4.add(v3.get(0));
        			v4.add(v3.get(1));
        			result = new LogicalOr(v4, false);
        			v4.clear();
        			for (int k = 2; k < v3.size(); k++) {
        				v4.add(result);
        				v4.add(v3.get(k));
        				result = new LogicalOr(v4, false);
        				v4.clear();
        			}
        			return result;
				
                }
			} else if (exp instanceof AnyInCollection) {    		
	    		TripleArgumentExpression tae = (TripleArgumentExpression)exp;
	    		Iterator it = tae.getSubexpressions();
	            // Three operands: the value, a StringConstant naming the operator, and the
	            // collection. The value and the collection are flattened here; mid must be a
	            // StringConstant or the cast fails.
	            Expression lhs = flattenCollectionExpressions((Expression)it.next());
	            StringConstant mid = (StringConstant)it.next();
	            Expression rhs = flattenCollectionExpressions((Expression)it.next());
	            if (!(rhs instanceof BasicCollectionExpression)) {
	    			throw new PolicyAnalysisException("the rhs of this SubCollection is not a BasicCollectionExpression.");	    			
	    		}
	    		List list = ((BasicCollectionExpression)rhs).getCollectionElements();
	    		
	    		// evaluate() yields the operator name and may raise SPLException, which the outer
	    		// catch wraps. A name matching none of the branches below leaves this branch, and
	    		// the original exp is returned unchanged at the end of the method.
	    		String op=(String)mid.evaluate();
	    		
	    		Expression result = null;

	    		// Each element gives op(lhs, element), and because this is an any-test the results
	    		// are joined with Or for every operator. Example: AnyInCollection(x, GREATER, {1,
	    		// 2, 3}) becomes ((x > 1) or (x > 2)) or (x > 3). For AND, each entry is lhs and
	    		// element.
	    		if (op.equals("AND")) {
	    			Vector<Object> v0 = new Vector<Object>();	
	    			Vector<Object> v1 = new Vector<Object>();
	    			for (int i=0; i<list.size();i++) {
	    				v0.add(lhs);
	    				v0.add(flattenCollectionExpressions((Expression)list.get(i)));
	    				v1.add(new LogicalAnd(v0, false));
	    				v0.clear();
	    			}
	    			
	    			if (v1.size() == 1) {
	    				result = (Expression) v1.get(0);
	    				return result;
	    			}
	    			// convert to binary operations	
	    			if (v1.size() == 2) {
	    				result = new LogicalOr(v1, false);
	    				return result;
	    			}
	    			Vector<Object> v2 = new Vector<Object>();
	    			v2.add(v1.get(0));
	    			v2.add(v1.get(1));
	    			result = new LogicalOr(v2, false);
	    			v2.clear();
	    			for (int k = 2; k < v1.size(); k++) {
	    				v2.add(result);
	    				v2.add(v1.get(k));
	    				result = new LogicalOr(v2, false);
	    				v2.clear();
	    			}
	    			return result;
				}
	    		else if(op.equals("OR")){
	    			// OR gives (lhs or e1) or (lhs or e2) and so on, nesting left from three
	    			// elements.
	    			Vector<Object> v0 = new Vector<Object>();	
	    			Vector<Object> v1 = new Vector<Object>();
	    			for (int i=0; i<list.size();i++) {
	    				v0.add(lhs);
	    				v0.add(flattenCollectionExpressions((Expression)list.get(i)));
	    				v1.add(new LogicalOr(v0, false));
	    				v0.clear();
	    			}
	    			
	    			if (v1.size() == 1) {
	    				result = (Expression) v1.get(0);
	    				return result;
	    			}
	    			// convert to binary operations	
	    			if (v1.size() == 2) {
	    				result = new LogicalOr(v1, false);
	    				return result;
	    			}
	    			Vector<Object> v2 = new Vector<Object>();
	    			v2.add(v1.get(0));
	    			v2.add(v1.get(1));
	    			result = new LogicalOr(v2, false);
	    			v2.clear();
	    			for (int k = 2; k < v1.size(); k++) {
	    				v2.add(result);
	    				v2.add(v1.get(k));
	    				result = new LogicalOr(v2, false);
	    				v2.clear();
	    			}
	    			return result;
				
	    		}
	    		else if(op.equals("XOR")){
	    			// One LogicalXor per element, joined by Or, so the result holds when lhs
	    			// differs in truth value from at least one element.
	    			Vector<Object> v0 = new Vector<Object>();	
	    			Vector<Object> v1 = new Vector<Object>();
	    			for (int i=0; i<list.size();i++) {
	    				v0.add(lhs);
	    				v0.add(flattenCollectionExpressions((Expression)list.get(i)));
	    				v1.add(new LogicalXor(v0, false));
	    				v0.clear();
	    			}
	    			
	    			if (v1.size() == 1) {
	    				result = (Expression) v1.get(0);
	    				return result;
	    			}
	    			// convert to binary operations	
	    			if (v1.size() == 2) {
	    				result = new LogicalOr(v1, false);
	    				return result;
	    			}
	    			Vector<Object> v2 = new Vector<Object>();
	    			v2.add(v1.get(0));
	    			v2.add(v1.get(1));
	    			result = new LogicalOr(v2, false);
	    			v2.clear();
	    			for (int k = 2; k < v1.size(); k++) {
	    				v2.add(result);
	    				v2.add(v1.get(k));
	    				result = new LogicalOr(v2, false);
	    				v2.clear();
	    			}
	    			return result;
				
	    		}else if(op.equals("EQUAL")){
	    			// EQUAL reproduces membership: (x == e1) or (x == e2), like the InCollection
	    			// branch.
	    			Vector<Object> v0 = new Vector<Object>();	
	    			Vector<Object> v1 = new Vector<Object>();
	    			for (int i=0; i<list.size();i++) {
	    				v0.add(lhs);
	    				v0.add(flattenCollectionExpressions((Expression)list.get(i)));
	    				v1.add(new Equal(v0, false));
	    				v0.clear();
	    			}
	    			
	    			if (v1.size() == 1) {
	    				result = (Expression) v1.get(0);
	    				return result;
	    			}
	    			// convert to binary operations	
	    			if (v1.size() == 2) {
	    				result = new LogicalOr(v1, false);
	    				return result;
	    			}
	    			Vector<Object> v2 = new Vector<Object>();
	    			v2.add(v1.get(0));
	    			v2.add(v1.get(1));
	    			result = new LogicalOr(v2, false);
	    			v2.clear();
	    			for (int k = 2; k < v1.size(); k++) {
	    				v2.add(result);
	    				v2.add(v1.get(k));
	    				result = new LogicalOr(v2, false);
	    				v2.clear();
	    			}
	    			return result;
	    		}else if(op.equals("GREATER_OR_EQUAL")){
	    			Vector<Object> v0 = new Vector<Object>();	
	    			Vector<Object> v1 = new Vector<Object>();
	    			for (int i=0; i<list.size();i++) {
	    				v0.add(lhs);
	    				v0.add(flattenCollectionExpressions((Expression)list.get(i)));
	    				v1.add(new GreaterOrEqual(v0, false));
	    				v0.clear();
	    			}
	    			
	    			if (v1.size() == 1) {
	    				result = (Expression) v1.get(0);
	    				return result;
	    			}
	    			// convert to binary operations	
	    			if (v1.size() == 2) {
	    				result = new LogicalOr(v1, false);
	    				return result;
	    			}
	    			Vector<Object> v2 = new Vector<Object>();
	    			v2.add(v1.get(0));
	    			v2.add(v1.get(1));
	    			result = new LogicalOr(v2, false);
	    			v2.clear();
	    			for (int k = 2; k < v1.size(); k++) {
	    				v2.add(result);
	    				v2.add(v1.get(k));
	    				result = new LogicalOr(v2, false);
	    				v2.clear();
	    			}
	    			return result;
	    		}else if(op.equals("GREATER")){
	    			Vector<Object> v0 = new Vector<Object>();	
	    			Vector<Object> v1 = new Vector<Object>();
	    			for (int i=0; i<list.size();i++) {
	    				v0.add(lhs);
	    				v0.add(flattenCollectionExpressions((Expression)list.get(i)));
	    				v1.add(new Greater(v0, false));
	    				v0.clear();
	    			}
	    			
	    			if (v1.size() == 1) {
	    				result = (Expression) v1.get(0);
	    				return result;
	    			}
	    			// convert to binary operations	
	    			if (v1.size() == 2) {
	    				result = new LogicalOr(v1, false);
	    				return result;
	    			}
	    			Vector<Object> v2 = new Vector<Object>();
	    			v2.add(v1.get(0));
	    			v2.add(v1.get(1));
	    			result = new LogicalOr(v2, false);
	    			v2.clear();
	    			for (int k = 2; k < v1.size(); k++) {
	    				v2.add(result);
	    				v2.add(v1.get(k));
	    				result = new LogicalOr(v2, false);
	    				v2.clear();
	    			}
	    			return result;
	    		}else if(op.equals("LESS_OR_EQUAL")){
	    			Vector<Object> v0 = new Vector<Object>();	
	    			Vector<Object> v1 = new Vector<Object>();
	    			for (int i=0; i<list.size();i++) {
	    				v0.add(lhs);
	    				v0.add(flattenCollectionExpressions((Expression)list.get(i)));
	    				v1.add(new LessOrEqual(v0, false));
	    				v0.clear();
	    			}
	    			
	    			if (v1.size() == 1) {
	    				result = (Expression) v1.get(0);
	    				return result;
	    			}
	    			// convert to binary operations	
	    			if (v1.size() == 2) {
	    				result = new LogicalOr(v1, false);
	    				return result;
	    			}
	    			Vector<Object> v2 = new Vector<Object>();
	    			v2.add(v1.get(0));
	    			v2.add(v1.get(1));
	    			result = new LogicalOr(v2, false);
	    			v2.clear();
	    			for (int k = 2; k < v1.size(); k++) {
	    				v2.add(result);
	    				v2.add(v1.get(k));
	    				result = new LogicalOr(v2, false);
	    				v2.clear();
	    			}
	    			return result;
	    		}else if(op.equals("LESS")){
	    			Vector<Object> v0 = new Vector<Object>();	
	    			Vector<Object> v1 = new Vector<Object>();
	    			for (int i=0; i<list.size();i++) {
	    				v0.add(lhs);
	    				v0.add(flattenCollectionExpressions((Expression)list.get(i)));
	    				v1.add(new Less(v0, false));
	    				v0.clear();
	    			}
	    			
	    			if (v1.size() == 1) {
	    				result = (Expression) v1.get(0);
	    				return result;
	    			}
	    			// convert to binary operations	
	    			if (v1.size() == 2) {
	    				result = new LogicalOr(v1, false);
	    				return result;
	    			}
	    			Vector<Object> v2 = new Vector<Object>();
	    			v2.add(v1.get(0));
	    			v2.add(v1.get(1));
	    			result = new LogicalOr(v2, false);
	    			v2.clear();
	    			for (int k = 2; k < v1.size(); k++) {
	    				v2.add(result);
	    				v2.add(v1.get(k));
	    				result = new LogicalOr(v2, false);
	    				v2.clear();
	    			}
	    			return result;
	    		}else if(op.equals("NOT_EQUAL")){
	    			// Produces NotEqual nodes, which negate, unNot and extractLeafNode reject,
	    			// though isSingleVariableExpression accepts them.
	    			Vector<Object> v0 = new Vector<Object>();	
	    			Vector<Object> v1 = new Vector<Object>();
	    			for (int i=0; i<list.size();i++) {
	    				v0.add(lhs);
	    				v0.add(flattenCollectionExpressions((Expression)list.get(i)));
	    				v1.add(new NotEqual(v0, false));
	    				v0.clear();
	    			}
	    			
	    			if (v1.size() == 1) {
	    				result = (Expression) v1.get(0);
	    				return result;
	    			}
	    			// convert to binary operations	
	    			if (v1.size() == 2) {
	    				result = new LogicalOr(v1, false);
	    				return result;
	    			}
	    			Vector<Object> v2 = new Vector<Object>();
	    			v2.add(v1.get(0));
	    			v2.add(v1.get(1));
	    			result = new LogicalOr(v2, false);
	    			v2.clear();
	    			for (int k = 2; k < v1.size(); k++) {
	    				v2.add(result);
	    				v2.add(v1.get(k));
	    				result = new LogicalOr(v2, false);
	    				v2.clear();
	    			}
	    			return result;
	    		}
			} else if (exp instanceof AllInCollection) {
	    		TripleArgumentExpression tae = (TripleArgumentExpression)exp;
	    		Iterator it = tae.getSubexpressions();
	            // Unlike AnyInCollection, lhs is used as given without flattening; only the
	            // collection and each element are flattened.
	            Expression lhs = (Expression)it.next();
	            StringConstant mid = (StringConstant)it.next();
	            Expression rhs = flattenCollectionExpressions((Expression)it.next());
	            if (!(rhs instanceof BasicCollectionExpression)) {
	    			throw new PolicyAnalysisException("the rhs of this AllInCollection is not a BasicCollectionExpression.");	    			
	    		}
	    		List list = ((BasicCollectionExpression)rhs).getCollectionElements();
	    		
	    		String op=(String)mid.evaluate();
	    		
	    		Expression result = null;

	    		// All-tests join the per-element results with And instead of Or. Example:
	    		// AllInCollection(x, LESS, {5, 7, 9}) becomes ((x < 5) and (x < 7)) and (x < 9);
	    		// an unknown operator name returns exp unchanged, as for AnyInCollection.
	    		if (op.equals("AND")) {
	    			Vector<Object> v0 = new Vector<Object>();	
	    			Vector<Object> v1 = new Vector<Object>();
	    			for (int i=0; i<list.size();i++) {
	    				v0.add(lhs);
	    				v0.add(flattenCollectionExpressions((Expression)list.get(i)));
	    				v1.add(new LogicalAnd(v0, false));
	    				v0.clear();
	    			}
	    			if (v1.size() == 1) {
	    				result = (Expression) v1.get(0);
	    				return result;
	    			}
	    			// convert to binary operations	
	    			if (v1.size() == 2) {
	    				result = new LogicalAnd(v1, false);
	    				return result;
	    			}
	    			Vector<Object> v2 = new Vector<Object>();
	    			v2.add(v1.get(0));
	    			v2.add(v1.get(1));
	    			result = new LogicalAnd(v2, false);
	    			v2.clear();
	    			for (int k = 2; k < v1.size(); k++) {
	    				v2.add(result);
	    				v2.add(v1.get(k));
	    				result = new LogicalAnd(v2, false);
	    				v2.clear();
	    			}
	    			return result;
				}
	    		else if(op.equals("OR")){
	    			Vector<Object> v0 = new Vector<Object>();	
	    			Vector<Object> v1 = new Vector<Object>();
	    			for (int i=0; i<list.size();i++) {
	    				v0.add(lhs);
	    				v0.add(flattenCollectionExpressions((Expression)list.get(i)));
	    				v1.add(new LogicalOr(v0, false));
	    				v0.clear();
	    			}
	    			if (v1.size() == 1) {
	    				result = (Expression) v1.get(0);
	    				return result;
	    			}
	    			// convert to binary operations	
	    			if (v1.size() == 2) {
	    				result = new LogicalAnd(v1, false);
	    				return result;
	    			}
	    			Vector<Object> v2 = new Vector<Object>();
	    			v2.add(v1.get(0));
	    			v2.add(v1.get(1));
	    			result = new LogicalAnd(v2, false);
	    			v2.clear();
	    			for (int k = 2; k < v1.size(); k++) {
	    				v2.add(result);
	    				v2.add(v1.get(k));
	    				result = new LogicalAnd(v2, false);
	    				v2.clear();
	    			}
	    			return result;}
	    		else if(op.equals("XOR")){
	    			Vector<Object> v0 = new Vector<Object>();	
	    			Vector<Object> v1 = new Vector<Object>();
	    			for (int i=0; i<list.size();i++) {
	    				v0.add(lhs);
	    				v0.add(flattenCollectionExpressions((Expression)list.get(i)));
	    				v1.add(new LogicalXor(v0, false));
	    				v0.clear();
	    			}
	    			if (v1.size() == 1) {
	    				result = (Expression) v1.get(0);
	    				return result;
	    			}
	    			// convert to binary operations	
	    			if (v1.size() == 2) {
	    				result = new LogicalAnd(v1, false);
	    				return result;
	    			}
	    			Vector<Object> v2 = new Vector<Object>();
	    			v2.add(v1.get(0));
	    			v2.add(v1.get(1));
	    			result = new LogicalAnd(v2, false);
	    			v2.clear();
	    			for (int k = 2; k < v1.size(); k++) {
	    				v2.add(result);
	    				v2.add(v1.get(k));
	    				result = new LogicalAnd(v2, false);
	    				v2.clear();
	    			}
	    			return result;}
	    		else if(op.equals("EQUAL")){
	    			Vector<Object> v0 = new Vector<Object>();	
	    			Vector<Object> v1 = new Vector<Object>();
	    			for (int i=0; i<list.size();i++) {
	    				v0.add(lhs);
	    				v0.add(flattenCollectionExpressions((Expression)list.get(i)));
	    				v1.add(new Equal(v0, false));
	    				v0.clear();
	    			}
	    			if (v1.size() == 1) {
	    				result = (Expression) v1.get(0);
	    				return result;
	    			}
	    			// convert to binary operations	
	    			if (v1.size() == 2) {
	    				result = new LogicalAnd(v1, false);
	    				return result;
	    			}
	    			Vector<Object> v2 = new Vector<Object>();
	    			v2.add(v1.get(0));
	    			v2.add(v1.get(1));
	    			result = new LogicalAnd(v2, false);
	    			v2.clear();
	    			for (int k = 2; k < v1.size(); k++) {
	    				v2.add(result);
	    				v2.add(v1.get(k));
	    				result = new LogicalAnd(v2, false);
	    				v2.clear();
	    			}
	    			return result;}
	    		else if(op.equals("GREATER_OR_EQUAL")){
	    			Vector<Object> v0 = new Vector<Object>();	
	    			Vector<Object> v1 = new Vector<Object>();
	    			for (int i=0; i<list.size();i++) {
	    				v0.add(lhs);
	    				v0.add(flattenCollectionExpressions((Expression)list.get(i)));
	    				v1.add(new GreaterOrEqual(v0, false));
	    				v0.clear();
	    			}
	    			if (v1.size() == 1) {
	    				result = (Expression) v1.get(0);
	    				return result;
	    			}
	    			// convert to binary operations	
	    			if (v1.size() == 2) {
	    				result = new LogicalAnd(v1, false);
	    				return result;
	    			}
	    			Vector<Object> v2 = new Vector<Object>();
	    			v2.add(v1.get(0));
	    			v2.add(v1.get(1));
	    			result = new LogicalAnd(v2, false);
	    			v2.clear();
	    			for (int k = 2; k < v1.size(); k++) {
	    				v2.add(result);
	    				v2.add(v1.get(k));
	    				result = new LogicalAnd(v2, false);
	    				v2.clear();
	    			}
	    			return result;}
	    		else if(op.equals("GREATER")){
	    			Vector<Object> v0 = new Vector<Object>();	
	    			Vector<Object> v1 = new Vector<Object>();
	    			for (int i=0; i<list.size();i++) {
	    				v0.add(lhs);
	    				v0.add(flattenCollectionExpressions((Expression)list.get(i)));
	    				v1.add(new Greater(v0, false));
	    				v0.clear();
	    			}
	    			if (v1.size() == 1) {
	    				result = (Expression) v1.get(0);
	    				return result;
	    			}
	    			// convert to binary operations	
	    			if (v1.size() == 2) {
	    				result = new LogicalAnd(v1, false);
	    				return result;
	    			}
	    			Vector<Object> v2 = new Vector<Object>();
	    			v2.add(v1.get(0));
	    			v2.add(v1.get(1));
	    			result = new LogicalAnd(v2, false);
	    			v2.clear();
	    			for (int k = 2; k < v1.size(); k++) {
	    				v2.add(result);
	    				v2.add(v1.get(k));
	    				result = new LogicalAnd(v2, false);
	    				v2.clear();
	    			}
	    			return result;}
	    		else if(op.equals("LESS_OR_EQUAL")){
	    			Vector<Object> v0 = new Vector<Object>();	
	    			Vector<Object> v1 = new Vector<Object>();
	    			for (int i=0; i<list.size();i++) {
	    				v0.add(lhs);
	    				v0.add(flattenCollectionExpressions((Expression)list.get(i)));
	    				v1.add(new LessOrEqual(v0, false));
	    				v0.clear();
	    			}
	    			if (v1.size() == 1) {
	    				result = (Expression) v1.get(0);
	    				return result;
	    			}
	    			// convert to binary operations	
	    			if (v1.size() == 2) {
	    				result = new LogicalAnd(v1, false);
	    				return result;
	    			}
	    			Vector<Object> v2 = new Vector<Object>();
	    			v2.add(v1.get(0));
	    			v2.add(v1.get(1));
	    			result = new LogicalAnd(v2, false);
	    			v2.clear();
	    			for (int k = 2; k < v1.size(); k++) {
	    				v2.add(result);
	    				v2.add(v1.get(k));
	    				result = new LogicalAnd(v2, false);
	    				v2.clear();
	    			}
	    			return result;}
	    		else if(op.equals("LESS")){
	    			Vector<Object> v0 = new Vector<Object>();	
	    			Vector<Object> v1 = new Vector<Object>();
	    			for (int i=0; i<list.size();i++) {
	    				v0.add(lhs);
	    				v0.add(flattenCollectionExpressions((Expression)list.get(i)));
	    				v1.add(new Less(v0, false));
	    				v0.clear();
	    			}
	    			if (v1.size() == 1) {
	    				result = (Expression) v1.get(0);
	    				return result;
	    			}
	    			// convert to binary operations	
	    			if (v1.size() == 2) {
	    				result = new LogicalAnd(v1, false);
	    				return result;
	    			}
	    			Vector<Object> v2 = new Vector<Object>();
	    			v2.add(v1.get(0));
	    			v2.add(v1.get(1));
	    			result = new LogicalAnd(v2, false);
	    			v2.clear();
	    			for (int k = 2; k < v1.size(); k++) {
	    				v2.add(result);
	    				v2.add(v1.get(k));
	    				result = new LogicalAnd(v2, false);
	    				v2.clear();
	    			}
	    			return result;}
	    		else if(op.equals("NOT_EQUAL")){
	    			Vector<Object> v0 = new Vector<Object>();	
	    			Vector<Object> v1 = new Vector<Object>();
	    			for (int i=0; i<list.size();i++) {
	    				v0.add(lhs);
	    				v0.add(flattenCollectionExpressions((Expression)list.get(i)));
	    				v1.add(new NotEqual(v0, false));
	    				v0.clear();
	    			}
	    			if (v1.size() == 1) {
	    				result = (Expression) v1.get(0);
	    				return result;
	    			}
	    			// convert to binary operations	
	    			if (v1.size() == 2) {
	    				result = new LogicalAnd(v1, false);
	    				return result;
	    			}
	    			Vector<Object> v2 = new Vector<Object>();
	    			v2.add(v1.get(0));
	    			v2.add(v1.get(1));
	    			result = new LogicalAnd(v2, false);
	    			v2.clear();
	    			for (int k = 2; k < v1.size(); k++) {
	    				v2.add(result);
	    				v2.add(v1.get(k));
	    				result = new LogicalAnd(v2, false);
	    				v2.clear();
	    			}
	    			return result;}
			}
			// union of two basic collections
			else if (exp instanceof Union) {
	    		DoubleArgumentExpression dae = (DoubleArgumentExpression)exp;
	    		// Both operands are flattened, so nested unions are concatenated too. Elements
	    		// keep their order, lhs first, and duplicates stay: {1, 2} union {2, 3} gives {1,
	    		// 2, 2, 3}.
	    		Expression lhs = flattenCollectionExpressions(dae.getLHS());
	    		Expression rhs = flattenCollectionExpressions(dae.getRHS());

	    		if (!(lhs instanceof BasicCollectionExpression)) {
	    			throw new PolicyAnalysisException("the lhs of this Union is not a BasicCollectionExpression.");	    			
	    		}
	    		
	    		if (!(rhs instanceof BasicCollectionExpression)) {
	    			throw new PolicyAnalysisException("the rhs of this Union is not a BasicCollectionExpression.");	    			
	    		}
	    		
	    		Vector<Object> v0 = new Vector<Object>();	
	    		v0.addAll(((BasicCollectionExpression)lhs).getCollectionElements());
	    		v0.addAll(((BasicCollectionExpression)rhs).getCollectionElements());
	    		return new BasicCollectionExpression(v0, null);
			} 
			// apply an arithmetic operation to every element of a basic collection
			else if (exp instanceof ApplyToCollection) {
				TripleArgumentExpression tae = (TripleArgumentExpression)exp;
				Iterator it = tae.getSubexpressions();
				// The scalar lhs is flattened, but the collection is taken as given and must
				// already be a BasicCollectionExpression; the failure here is an SPLException,
				// which the outer catch converts to PolicyAnalysisException.
				Expression lhs = flattenCollectionExpressions((Expression)it.next());
				StringConstant mid = (StringConstant)it.next();
				// rhs should be a basic collection
				Expression rhs = (Expression)it.next();
				
				if (!(rhs instanceof BasicCollectionExpression)) {
	    			throw new SPLException("the rhs of this ApplyToCollectionis not a BasicCollectionExpression.");	    			
	    		}
				// get list elements
				List list = ((BasicCollectionExpression)rhs).getCollectionElements();
				
				String op=(String)mid.evaluate();
				
				// Each element becomes op(lhs, element) with lhs first, so MINUS and DIVIDE take
				// lhs minus or divided by each element: 10 MINUS {1, 4} gives {10 - 1, 10 - 4}.
				// Elements are not flattened, and an unknown operator name returns exp unchanged.
				if (op.equals("PLUS")) {
					Vector<Object> v0 = new Vector<Object>();	
	    			Vector<Object> v1 = new Vector<Object>();
					for(int i=0;i<list.size();i++){
						v0.add(lhs);
						v0.add(list.get(i));
						v1.add(new Addition(v0,false));
						v0.clear();
					}
					return new BasicCollectionExpression(v1, null);
				}
				else if(op.equals("MINUS")){
					Vector<Object> v0 = new Vector<Object>();
	    			Vector<Object> v1 = new Vector<Object>();
					for(int i=0;i<list.size();i++){
						v0.add(lhs);
						v0.add(list.get(i));
						v1.add(new Subtraction(v0,false));
						v0.clear();
					}
					return new BasicCollectionExpression(v1, null);
					}
				else if(op.equals("MULTIPLY")){
					Vector<Object> v0 = new Vector<Object>();
	    			Vector<Object> v1 = new Vector<Object>();
					for(int i=0;i<list.size();i++){
						v0.add(lhs);
						v0.add(list.get(i));
						v1.add(new Product(v0,false));
						v0.clear();
					}
					return new BasicCollectionExpression(v1, null);
				}else if(op.equals("DIVIDE")){
					Vector<Object> v0 = new Vector<Object>();
	    			Vector<Object> v1 = new Vector<Object>();
					for(int i=0;i<list.size();i++){
						v0.add(lhs);
						v0.add(list.get(i));
						v1.add(new Division(v0,false));
						v0.clear();
					}
					return new BasicCollectionExpression(v1, null);				
				}
			}
			else if (exp instanceof Sum) {
				
				// The operand is read with getExpression and not flattened, so it must already be
				// a BasicCollectionExpression.
				SingleArgumentExpression sae = (SingleArgumentExpression)exp;
				Expression expr = sae.getExpression();
				if(!(expr instanceof BasicCollectionExpression)){
					throw new PolicyAnalysisException("this Sum does not contain a BasicCollectionExpression.");
				}
				List list = ((BasicCollectionExpression)expr).getCollectionElements();
				Expression result = null;
				// One element is returned as is, two are passed straight to Addition as the
				// element list, and more are chained to the left: {a, b, c, d} gives ((a + b) + c)
				// + d.
				if (list.size() == 1) {
					result = (Expression) list.get(0);
					return result;
				}
				// convert to binary operations	
				else if (list.size() == 2) {
					result = new Addition(list, false);
					return result;
				}
				else {
					Vector<Object> v0 = new Vector<Object>();
					v0.add(list.get(0));
					v0.add(list.get(1));
					result = new Addition(v0, false);
					v0.clear();
					for(int k=2;k<list.size();k++){
						v0.add(result);
						v0.add(list.get(k));
						result = new Addition(v0, false);
						v0.clear();
					}
					return result;	
				}
			}
			else if (exp instanceof Max) {
				try {
					// Max, Min and MedianInCollection are evaluated now and replaced by a
					// DoubleConstant, whatever the numeric type of the result. Any exception from
					// evaluate or from the Number cast is reported as an unsupported expression,
					// without the original cause.
					Number result = (Number)((Max)exp).evaluate();
					return new DoubleConstant(result.doubleValue());
				} catch (Exception e) {
					throw new PolicyAnalysisException("unsupported expression: " + exp);
				}
				
			}
			else if (exp instanceof Min) {
				try {
					Number result = (Number)((Min)exp).evaluate();
					return new DoubleConstant(result.doubleValue());
				} catch (Exception e) {
					throw new PolicyAnalysisException("unsupported expression: " + exp);
				}
				
			}else if (exp instanceof MedianInCollection) {
				try {
					Number result = (Number)((MedianInCollection)exp).evaluate();
					return new DoubleConstant(result.doubleValue());
				} catch (Exception e) {
					throw new PolicyAnalysisException("unsupported expression: " + exp);
				}
				
			}else if (exp instanceof CollectionSize) {
				// CollectionSize is evaluated to an IntegerConstant; with no inner try, an
				// SPLException goes to the outer catch and other runtime exceptions propagate
				// unchanged.
				Number result = (Number)((CollectionSize)exp).evaluate();
				return new IntegerConstant(result.intValue());
			}else if (exp instanceof AvrgInCollection) {
					
				SingleArgumentExpression sae = (SingleArgumentExpression)exp;
				Expression expr = sae.getExpression();
				if(!(expr instanceof BasicCollectionExpression)){
					throw new PolicyAnalysisException("this AvrgInCollection does not contain a BasicCollectionExpression.");
				}
				List list = ((BasicCollectionExpression)expr).getCollectionElements();
				
					// Produces a collection, not a number: each element becomes element / n, with
					// n the element count as a double, so {4, 6} gives {4 / 2.0, 6 / 2.0}, whose
					// Sum is the average. An empty collection yields an empty collection because
					// the loop does not run.
					double size=(double)list.size();
					Vector<Object> v0 = new Vector<Object>();	
	    			Vector<Object> v1 = new Vector<Object>();
					for(int i=0;i<list.size();i++){
						v0.add(list.get(i));
						// The count is added as an SPL double constant expression.
						v0.add(new DoubleConstant(size));
						v1.add(new Division(v0,false));
						v0.clear();
					}
					return new BasicCollectionExpression(v1, null);
					
			}
			
			// Reached by sensors, constants, arithmetic nodes and any other type, and by the any,
			// all and apply branches when their operator name matched nothing; the node is
			// returned as the same instance.
			return exp;
				

    	}catch (SPLException e) {
			// Wraps SPLException from node constructors, evaluate calls and the ApplyToCollection
			// check, using only the exception text as the message.
			throw new PolicyAnalysisException(e.toString());
		}

		
	}

}
