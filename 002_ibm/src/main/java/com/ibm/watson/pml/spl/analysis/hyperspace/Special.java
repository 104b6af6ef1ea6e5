/*
 * Builds one-dimensional hyperspaces for the date comparisons IsBefore, IsAfter and IsWithin,
 * which must involve a single property sensor. For IsBefore and IsAfter, computeBoundary finds
 * which operand holds the sensor and evaluates the other operand as a constant boundary. Its
 * flipFlag tells the caller to reverse the interval direction when the sensor is on the right.
 * IsWithin passes its three operands to computeHyperSpace, which picks a range according to which
 * operands contain a sensor. Results are HyperCubes over the sensor's property name, or the null
 * or universal hyperspace.
 */
package com.ibm.watson.pml.spl.analysis.hyperspace;

import com.ibm.watson.pml.spl.analysis.hyperspace.range.HyperCube;
import com.ibm.watson.pml.spl.analysis.hyperspace.range.HyperSpace;
import com.ibm.watson.pml.spl.analysis.hyperspace.range.RangeFactory;
import com.ibm.watson.pml.spl.policy.analysis.util.AnalysisLogger;
import com.ibm.watson.pml.spl.policy.analysis.util.ExpressionUtilities;
import com.ibm.watson.pml.spl.policy.analysis.util.PolicyAnalysisException;
import com.ibm.watson.pml.spl.policy.analysis.util.SensorVerifier;

import java.util.Calendar;
import java.util.Iterator;
import java.util.logging.Logger;

import org.apache.imperius.spl.core.Expression;
import org.apache.imperius.spl.parser.exceptions.SPLException;
import org.apache.imperius.spl.parser.expressions.impl.IsAfter;
import org.apache.imperius.spl.parser.expressions.impl.IsBefore;
import org.apache.imperius.spl.parser.expressions.impl.IsWithin;

/**
 *
 * This class handles several special expressions that originally are
 * not multi-dimensional. But we try our best to handle them. 
 * 
 */
public class Special {
	/**
	 * className and sourceClass hold SensorVerifier's names, so log and exception messages from
	 * this class carry those names.
	 */
	public static final String className = SensorVerifier.class.getName();
	private static Logger logger = AnalysisLogger.getSPLLogger().getLogger();

	private static final String sourceClass = "SensorVerifier";

	
	/**
	 * Result of computeBoundary: the sensor's property name, the evaluated constant operand, and
	 * whether the sensor was the right-hand operand.
	 */
	private static class Boundary {
		public String propertyName;
		public Object boundaryValue;
		public boolean flipFlag;
	}

	
	/**
	 * IsBefore(sensor, c) becomes sensor < c. With the operands swapped, IsBefore(c, sensor) means
	 * c precedes the sensor, so the flipped case uses sensor > c.
	 */
	protected static HyperSpace toHyperSpace(IsBefore expression) throws PolicyAnalysisException {
		String methodName = "toHyperSpace(IsBefore)";

        logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);

        Iterator it = expression.getSubexpressions();
		
		// Exactly two operands are read, in order; any extra operands are ignored.
		Expression lhs = (Expression) it.next();
		Expression rhs = (Expression) it.next();
		
		/*
		 * Short circuit
		 */
		if ((ExpressionUtilities.getFullExpressionType(expression) == 0) &&		
				ExpressionUtilities.containsSinglePropertySensor(expression)) {				
			// When the full expression type code is 0 and there is a single property sensor, the
			// null hyperspace is returned without computing a boundary.
			return HyperSpace.getNullHyperSpace();
		}
		
		// computeBoundary throws unless exactly one side contains a sensor.
		Boundary boundary = computeBoundary(expression, lhs, rhs);
		
		if (boundary.flipFlag) {
			return new HyperCube(boundary.propertyName,
					RangeFactory.getRangeIntervalGreaterThan(boundary.boundaryValue));			
		}
		else {
			return new HyperCube(boundary.propertyName,
					RangeFactory.getRangeIntervalLessThan(boundary.boundaryValue));
		}
		
	}
	
	
	/**
	 * Mirror of IsBefore: IsAfter(sensor, c) gives sensor > c, and IsAfter(c, sensor) flips to
	 * sensor < c.
	 */
	protected static HyperSpace toHyperSpace(IsAfter expression) throws PolicyAnalysisException {
		String methodName = "toHyperSpace(IsAfter)";

        logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);

        Iterator it = expression.getSubexpressions();
		
		Expression lhs = (Expression) it.next();
		Expression rhs = (Expression) it.next();
		
		/*
		 * Short circuit
		 */
		if ((ExpressionUtilities.getFullExpressionType(expression) == 0) &&		
				ExpressionUtilities.containsSinglePropertySensor(expression)) {				
			return HyperSpace.getNullHyperSpace();
		}
		
		Boundary boundary = computeBoundary(expression, lhs, rhs);
		
		if (boundary.flipFlag) {
			return new HyperCube(boundary.propertyName,
					RangeFactory.getRangeIntervalLessThan(boundary.boundaryValue));			
		}
		else {
			return new HyperCube(boundary.propertyName,
					RangeFactory.getRangeIntervalGreaterThan(boundary.boundaryValue));
		}
		
	}
	

	/**
	 * IsWithin(date, start, end) describes the condition start <= date <= end.
	 */
	protected static HyperSpace toHyperSpace(IsWithin expression) throws PolicyAnalysisException {
		String methodName = "toHyperSpace(IsWithin)";

        logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);

        Iterator it = expression.getSubexpressions();

		Expression date = (Expression) it.next();
		Expression startDate = (Expression) it.next();
		Expression endDate = (Expression) it.next();
		
		// The operands are reordered to (start, date, end), so computeHyperSpace sees them left to
		// right as lhs <= mid <= rhs.
		return computeHyperSpace(expression, startDate, date, endDate);
	}
	

	/*
	 * Fails unless the expression contains a single property sensor.
	 */
	private static Boundary computeBoundary(Expression fullExpression, Expression lhs, Expression rhs) throws PolicyAnalysisException {
		String methodName = "computeBoundary(Expression, Expression, Expression)";

        logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);

        // Both overloads that call this method repeat the same check before calling it, so this
        // acts as a second guard for any other caller.
        if (!ExpressionUtilities.containsSinglePropertySensor(fullExpression)) {
			logger.severe(className + "->" + methodName + ": " + "more than one property sensors");
			throw new PolicyAnalysisException(className + "->" + methodName + ": " + "more than one property sensors");
		}
		
		try {
			boolean lhsRequiresSensorElements = ExpressionUtilities.containsSensor(lhs);
			boolean rhsRequiresSensorElements = ExpressionUtilities.containsSensor(rhs);

			// For IsBefore(d, c), where d is the sensor, the left side has a sensor and the right
			// does not. So the boundary is c and no flip is applied.
			if ((lhsRequiresSensorElements) && (!rhsRequiresSensorElements)) {
				Boundary result = new Boundary();
				
				/*
				 *  flip ==> false
				 */
				result.propertyName = ExpressionUtilities.getPropertySensors(fullExpression)[0];
				// The boundary value is passed on uncast as whatever the constant operand
				// evaluates to; the range factory receives it as an Object.
				result.boundaryValue = rhs.evaluate();
				result.flipFlag = false;
				
				return result;
			}
			else if ((!lhsRequiresSensorElements) && (rhsRequiresSensorElements)) {
				Boundary result = new Boundary();

				/*
				 *  flip ==> true
				 */
				result.propertyName = ExpressionUtilities.getPropertySensors(fullExpression)[0];
				result.boundaryValue = lhs.evaluate();
				result.flipFlag = true;
				
				return result;
			}
			else { // unsupported expression form
				// Reached when both operands contain a sensor, or neither does.
				logger.severe(className + "->" + methodName + ": " + "unsupported expression");
				throw new PolicyAnalysisException(className + "->" + methodName + ": " + "unsupported expression");				
			}
		}
		catch (SPLException x) {
			logger.severe(className + "->" + methodName + ": " + "exception : " + x.toString());
			throw new PolicyAnalysisException(className + "->" + methodName + ": " + "exception : " + x.toString());
		}
	}

	
	/*
	 * Fails unless the expression contains a single property sensor.
	 */	
	private static HyperSpace computeHyperSpace(Expression fullExpression, Expression lhs, Expression mid, Expression rhs) throws PolicyAnalysisException {
		String methodName = "computeHyperSpace(Expression, Expression, Expression, Expression)";

        logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);

        if (!ExpressionUtilities.containsSinglePropertySensor(fullExpression)) {
			logger.severe(className + "->" + methodName + ": " + "more than one property sensors");
			throw new PolicyAnalysisException(className + "->" + methodName + ": " + "more than one property sensors");
		}
		
		try {
			// The three flags select one of eight combinations; seven are handled, and the one
			// where no operand has a sensor falls through to the error.
			boolean lhsRequiresSensorElements = ExpressionUtilities.containsSensor(lhs);
			boolean midRequiresSensorElements = ExpressionUtilities.containsSensor(mid);
			boolean rhsRequiresSensorElements = ExpressionUtilities.containsSensor(rhs);

			if ((lhsRequiresSensorElements) && (!midRequiresSensorElements) && (!rhsRequiresSensorElements)) {				
				String propertyName = ExpressionUtilities.getPropertySensors(fullExpression)[0];
				// The casts assume the constant operands evaluate to Calendar. Any other type
				// raises ClassCastException, which getHyperSpace wraps.
				Calendar c_mid = (Calendar) mid.evaluate();
				Calendar c_rhs = (Calendar) rhs.evaluate();
				
				// The start operand is the sensor: start <= date <= end requires the constant date
				// <= end, and then sensor <= date. If the date is after the end, no sensor value
				// qualifies, so the null space is returned.
				if (c_mid.equals(c_rhs) || c_mid.before(c_rhs)) {
					return new HyperCube(propertyName, RangeFactory.getRangeIntervalLessThanOrEqualTo(c_mid));
				}
				else {
					return HyperSpace.getNullHyperSpace();
				}
			}
			else if ((!lhsRequiresSensorElements) && (midRequiresSensorElements) && (!rhsRequiresSensorElements)) {
				String propertyName = ExpressionUtilities.getPropertySensors(fullExpression)[0];
				Calendar c_lhs = (Calendar) lhs.evaluate();
				Calendar c_rhs = (Calendar) rhs.evaluate();

				// The usual case, where the date is the sensor: it gets an interval between the
				// two constant bounds.
				return new HyperCube(propertyName, RangeFactory.createRangeInterval(c_lhs, c_rhs));
			}
			else if ((!lhsRequiresSensorElements) && (!midRequiresSensorElements) && (rhsRequiresSensorElements)) {
				String propertyName = ExpressionUtilities.getPropertySensors(fullExpression)[0];				
				Calendar c_lhs = (Calendar) lhs.evaluate();
				Calendar c_mid = (Calendar) mid.evaluate();
				
				// The end operand is the sensor: the constant start must not follow the constant
				// date, and then sensor >= date.
				if (c_lhs.equals(c_mid) || c_lhs.before(c_mid)) {
					return new HyperCube(propertyName, RangeFactory.getRangeIntervalGreaterThanOrEqualTo(c_mid));
				}
				else {
					return HyperSpace.getNullHyperSpace();					
				}				
			}
			else if ((lhsRequiresSensorElements) && (midRequiresSensorElements) && (!rhsRequiresSensorElements)) {
				String propertyName = ExpressionUtilities.getPropertySensors(fullExpression)[0];
				Calendar c_rhs = (Calendar) rhs.evaluate();

				// The start and the date are both the sensor, so start <= date always holds and
				// only sensor <= end remains.
				return new HyperCube(propertyName, RangeFactory.getRangeIntervalLessThanOrEqualTo(c_rhs));
			}
			else if ((!lhsRequiresSensorElements) && (midRequiresSensorElements) && (rhsRequiresSensorElements)) {
				String propertyName = ExpressionUtilities.getPropertySensors(fullExpression)[0];
				Calendar c_lhs = (Calendar) lhs.evaluate();

				// The date and the end are both the sensor, so only start <= sensor remains.
				return new HyperCube(propertyName, RangeFactory.getRangeIntervalGreaterThanOrEqualTo(c_lhs));
			}
			else if ((lhsRequiresSensorElements) && (!midRequiresSensorElements) && (rhsRequiresSensorElements)) {
				String propertyName = ExpressionUtilities.getPropertySensors(fullExpression)[0];
				Calendar c_mid = (Calendar) mid.evaluate();

				// The start and the end are the sensor, so sensor <= date <= sensor forces the
				// sensor to equal the date; the range is the single value date.
				return new HyperCube(propertyName, RangeFactory.createRangeSet(c_mid));
			}
			else if ((lhsRequiresSensorElements) && (midRequiresSensorElements) && (rhsRequiresSensorElements)) {
				/*
				 * true
				 */
				return HyperSpace.getUniversalHyperSpace();
			}				
			else { // unsupported expression form
				// Reached only when no operand contains a sensor.
				logger.severe(className + "->" + methodName + ": " + "unsupported expression");
				throw new PolicyAnalysisException(className + "->" + methodName + ": " + "unsupported expression");
			}			
		}		
		catch (SPLException x) {
			// An SPLException raised while evaluating the constant operands is logged and rethrown
			// as PolicyAnalysisException.
			logger.severe(className + "->" + methodName + ": " + "evaluation error: " + x.toString());
			throw new PolicyAnalysisException(className + "->" + methodName + ": " + "evaluation error: " + x.toString());
		}
		
	}

	
}


/*
 * Local Variables:
 * mode: java
 * c-basic-offset: 4
 * End:
 */
