/*
 * Builds hyperspaces for the logical connectives. Each operand is converted recursively through
 * HyperSpaceFactory.getHyperSpace, and the results are combined with set operations: intersection
 * for AND, a HyperCubeCollection of the operand spaces for OR, negation for NOT, and the OR space
 * minus the AND space for XOR. The methods are protected and are reached through the factory's
 * type dispatch.
 */
package com.ibm.watson.pml.spl.analysis.hyperspace;

import com.ibm.watson.pml.spl.analysis.hyperspace.range.HyperCubeCollection;
import com.ibm.watson.pml.spl.analysis.hyperspace.range.HyperSpace;
import com.ibm.watson.pml.spl.policy.analysis.util.AnalysisLogger;
import com.ibm.watson.pml.spl.policy.analysis.util.PolicyAnalysisException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

import org.apache.imperius.spl.parser.exceptions.SPLException;
import org.apache.imperius.spl.parser.expressions.BooleanExpression;
import org.apache.imperius.spl.parser.expressions.impl.LogicalAnd;
import org.apache.imperius.spl.parser.expressions.impl.LogicalNot;
import org.apache.imperius.spl.parser.expressions.impl.LogicalOr;
import org.apache.imperius.spl.parser.expressions.impl.LogicalXor;

/**
 * Handler class for logical expressions
 * (LogicalAnd, LogicalOr, LogicalNot, LogicalXor)
 * 
 */
public class LogicalExpressionHandler {
	/**
	 * Prefix for exception messages raised here.
	 */
	public static final String className = LogicalExpressionHandler.class.getName();
	private static Logger logger = AnalysisLogger.getSPLLogger().getLogger();

	private static final String sourceClass = "LogicalExpressionHandler";

	
	protected static HyperSpace toHyperSpace(LogicalAnd expression) throws PolicyAnalysisException {
		String methodName = "toHyperSpace(LogicalAnd)";

        logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);

        // The universal space is the identity for intersection. An AND with no operands therefore
        // yields the universal space, and each operand can only narrow it.
        HyperSpace result = HyperSpace.getUniversalHyperSpace();
		
		Iterator it=expression.getSubexpressions();
		
		while (it.hasNext()) {
			BooleanExpression e = (BooleanExpression) it.next();
			
			HyperSpace thisSpace = HyperSpaceFactory.getHyperSpace(e);
			
			// For x > 1 AND x < 5, the result is universal intersected with the x > 1 space, then
			// with the x < 5 space.
			result = result.intersection(thisSpace);
		}

        logger.exiting(sourceClass, Thread.currentThread().getName() + " " + methodName);

        return result;

	}

	
	protected static HyperSpace toHyperSpace(LogicalOr expression) throws PolicyAnalysisException {
		String methodName = "toHyperSpace(LogicalOr)";

        logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);

        // The union is not merged here; each operand's space is kept in order and the list is
        // wrapped in a HyperCubeCollection. An OR with no operands gives a collection of zero
        // spaces.
        Vector result = new Vector(); 		
		Iterator it=expression.getSubexpressions();
		
		while (it.hasNext()) {
			BooleanExpression e = (BooleanExpression) it.next();
			
			HyperSpace thisSpace = HyperSpaceFactory.getHyperSpace(e);
			
			result.add(thisSpace);
		}

        logger.exiting(sourceClass, Thread.currentThread().getName() + " " + methodName);

        return new HyperCubeCollection(result);

	}

	
	protected static HyperSpace toHyperSpace(LogicalNot expression) throws PolicyAnalysisException {
		String methodName = "toHyperSpace(LogicalNot)";

        logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);

        Iterator it=expression.getSubexpressions();
		
		// Only the first operand is read, so NOT is treated as unary. If there is no operand,
		// next() throws NoSuchElementException, which the factory's entry point converts into
		// PolicyAnalysisException.
		BooleanExpression e = (BooleanExpression) it.next();

        logger.exiting(sourceClass, Thread.currentThread().getName() + " " + methodName);

        // The exiting log entry is written before the operand is converted and negated.
        return HyperSpaceFactory.getHyperSpace(e).negate();
	}

	
	protected static HyperSpace toHyperSpace(LogicalXor expression) throws PolicyAnalysisException {
		String methodName = "toHyperSpace(LogicalXor)";


        logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);

        // The operands are copied into a list so that the same list can build both a LogicalOr and
        // a LogicalAnd over them.
        List exprList = new ArrayList();
		Iterator it=expression.getSubexpressions();
		
		while (it.hasNext()) {
			exprList.add(it.next());
		}
	
		try {
			BooleanExpression or = new LogicalOr(exprList, false);
			BooleanExpression and = new LogicalAnd(exprList, false);

			HyperSpace hsOr = HyperSpaceFactory.getHyperSpace(or);
			HyperSpace hsAnd = HyperSpaceFactory.getHyperSpace(and);

            logger.exiting(sourceClass, Thread.currentThread().getName() + " " + methodName);

            // The result is the region where at least one operand holds, minus the region where
            // all hold. For x < 5 XOR x > 3, this is the x < 5 or x > 3 space minus the 3 < x < 5
            // space, leaving x <= 3 or x >= 5.
            return hsOr.minus(hsAnd);
		}
		catch(SPLException x) {
			// An SPLException raised while constructing the synthetic OR and AND expressions is
			// converted into PolicyAnalysisException.
			throw new PolicyAnalysisException(className + "->" + methodName + ": " + x.toString());
		}
	}


}


/*
 * Local Variables:
 * mode: java
 * c-basic-offset: 4
 * End:
 */
