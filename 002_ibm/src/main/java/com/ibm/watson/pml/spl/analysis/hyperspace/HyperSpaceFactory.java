/*
 * Converts an SPL boolean expression into a HyperSpace. A sensor-free expression is evaluated at
 * once: true gives the universal space and false gives the null space. Otherwise the expression is
 * dispatched by its concrete type to LogicalExpressionHandler, EqualityExpressionHandler or
 * Special. The logical handlers call back into getHyperSpace for each subexpression, so conversion
 * recurses down the expression tree. getHyperSpace is the public entry point, and it turns runtime
 * failures into PolicyAnalysisException.
 */
package com.ibm.watson.pml.spl.analysis.hyperspace;

import com.ibm.watson.pml.spl.analysis.hyperspace.range.HyperSpace;
import com.ibm.watson.pml.spl.policy.analysis.util.AnalysisLogger;
import com.ibm.watson.pml.spl.policy.analysis.util.ExpressionUtilities;
import com.ibm.watson.pml.spl.policy.analysis.util.PolicyAnalysisException;

import java.util.logging.Logger;

import org.apache.imperius.spl.parser.exceptions.SPLException;
import org.apache.imperius.spl.parser.expressions.BooleanExpression;
import org.apache.imperius.spl.parser.expressions.impl.Equal;
import org.apache.imperius.spl.parser.expressions.impl.Greater;
import org.apache.imperius.spl.parser.expressions.impl.GreaterOrEqual;
import org.apache.imperius.spl.parser.expressions.impl.IsAfter;
import org.apache.imperius.spl.parser.expressions.impl.IsBefore;
import org.apache.imperius.spl.parser.expressions.impl.IsWithin;
import org.apache.imperius.spl.parser.expressions.impl.Less;
import org.apache.imperius.spl.parser.expressions.impl.LessOrEqual;
import org.apache.imperius.spl.parser.expressions.impl.LogicalAnd;
import org.apache.imperius.spl.parser.expressions.impl.LogicalNot;
import org.apache.imperius.spl.parser.expressions.impl.LogicalOr;
import org.apache.imperius.spl.parser.expressions.impl.LogicalXor;

/**
 * Hyperspace maker class for arbitrary expressions.
 * 
 */
public class HyperSpaceFactory {
	/**
	 * Fully qualified class name, used as the prefix of every error and log message built here.
	 */
	public static final String className = HyperSpaceFactory.class.getName();
	private static Logger logger = AnalysisLogger.getSPLLogger().getLogger();

	/**
	 * Short name passed to logger.entering as the source class.
	 */
	private static final String sourceClass = "HyperSpaceFactory";

	
	/**
	 * Instantiates a hyperspace object 
	 * over the specified expression.
	 * 
	 * @param e A boolean expression
	 * @return the corresponding hyperspace
	 */
	public static HyperSpace getHyperSpace(BooleanExpression e) throws PolicyAnalysisException {
		// Inserted into log and exception messages to identify the failing method.
		String methodName = "getHyperSpace(BooleanExpression)";

        logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);

        // A null argument is rejected before the try block, so it surfaces as
        // IllegalArgumentException rather than being wrapped into a PolicyAnalysisException.
        if (e == null) {
			throw new IllegalArgumentException(className + "->" + methodName + ": invalid argument.");
		}
		
		// A RuntimeException raised anywhere below is logged at severe level and rethrown as
		// PolicyAnalysisException with the original exception's text. An example is a
		// ClassCastException from the Boolean cast in hyperSpaceMaker or from a handler's casts.
		try {
			return hyperSpaceMaker(e);			
		}
		catch (RuntimeException x) {
			String msg = className + "->" + methodName + ": runtime error : " + x.toString();
			logger.severe(msg);
			throw new PolicyAnalysisException(msg);
		}
	}

	
	/**
	 * Order matters here: the constant-folding check runs first, then the instanceof chain, where
	 * the first matching type wins. So the handlers below only ever receive expressions that
	 * contain at least one sensor.
	 */
	private static HyperSpace hyperSpaceMaker(BooleanExpression e) throws PolicyAnalysisException {
		String methodName = "hyperSpaceMaker(BooleanExpression)";
		

		/*
		 * Handle simple cases where no property sensor is involved.
		 */
		try {
			// An expression without sensors has a fixed truth value. For example, 3 > 2 evaluates
			// to true and yields the universal space, and 1 > 2 yields the null space. The cast
			// assumes evaluate returns a Boolean.
			if (!ExpressionUtilities.containsSensor(e)) {
				if (((Boolean) e.evaluate()).booleanValue()) {
					return HyperSpace.getUniversalHyperSpace();
				}
				else {
					return HyperSpace.getNullHyperSpace();
				}
			}
		}
		catch (SPLException x) {
			// An SPLException from the sensor check or from evaluation is logged and rethrown as
			// the checked analysis exception.
			logger.severe(className + "->" + methodName + ": evalution error: " + x.toString());
			throw new PolicyAnalysisException(className + "->" + methodName + ": evalution error: " + x.toString());
		}

		
		/*
		 * Dispatch
		 */
		
		
		/*
		 * Dispatch logical expressions to LogicalExpressionHandler...
		 */
		if (e instanceof LogicalAnd) {
			// The AND, OR, NOT and XOR handlers convert each operand by recursing through
			// getHyperSpace.
			return LogicalExpressionHandler.toHyperSpace((LogicalAnd) e);
		}
		
		if (e instanceof LogicalOr) {
			return LogicalExpressionHandler.toHyperSpace((LogicalOr) e);
		}
		
		if (e instanceof LogicalNot) {
			return LogicalExpressionHandler.toHyperSpace((LogicalNot) e);
		}
		
		if (e instanceof LogicalXor) {
			return LogicalExpressionHandler.toHyperSpace((LogicalXor) e);
		}
		
		
		/*
		 * Dispatch relational expressions to EqualityExpressionHandler...
		 */
		if (e instanceof Greater) {
			// The comparison operators Greater, GreaterOrEqual, Less, LessOrEqual and Equal are
			// handed to EqualityExpressionHandler, one overload per type.
			return EqualityExpressionHandler.toHyperSpace((Greater) e);
		}
		
		if (e instanceof GreaterOrEqual) {
			return EqualityExpressionHandler.toHyperSpace((GreaterOrEqual) e);
		}
		
		if (e instanceof Less) {
			return EqualityExpressionHandler.toHyperSpace((Less) e);
		}
		
		if (e instanceof LessOrEqual) {
			return EqualityExpressionHandler.toHyperSpace((LessOrEqual) e);
		}
		
		if (e instanceof Equal) {
			return EqualityExpressionHandler.toHyperSpace((Equal) e);
		}
		

		/*
		 * Dispatch special expressions to Special...
		 */
		if (e instanceof IsAfter) {
			// IsAfter, IsBefore and IsWithin are one-dimensional comparisons handled by Special.
			return Special.toHyperSpace((IsAfter) e);
		}
		
		if (e instanceof IsBefore) {
			return Special.toHyperSpace((IsBefore) e);
		}

		if (e instanceof IsWithin) {
			return Special.toHyperSpace((IsWithin) e);
		}

		
		// Any other expression type that contains a sensor is rejected, and the expression's own
		// text is included in the message.
		throw new PolicyAnalysisException(className + "->" + methodName + ": unsupported expression " + e);
	}

	
}


/*
 * Local Variables:
 * mode: java
 * c-basic-offset: 4
 * End:
 */
