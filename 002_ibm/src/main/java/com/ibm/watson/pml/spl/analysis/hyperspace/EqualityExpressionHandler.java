/*
 * Converts SPL comparison expressions (greater, greater-or-equal, less, less-or-equal, equal) over
 * one property sensor into hyperspaces: a HyperCube holding an interval or a single-value range
 * for that property, or the universal or null hyperspace. Each toHyperSpace overload takes the
 * comparison's two operands and branches on ExpressionUtilities.getFullExpressionType. In one
 * branch it normalizes both operands into linear form through hasSVPILC and solves for a boundary;
 * in the other it evaluates the sensor-free operand directly. The resulting Boundary's flip flag
 * tells the caller to reverse the comparison's direction. Infinite or NaN boundaries, which come
 * from a zero coefficient, map to the universal or null hyperspace.
 */
package com.ibm.watson.pml.spl.analysis.hyperspace;

import com.ibm.watson.pml.spl.analysis.hyperspace.range.HyperCube;
import com.ibm.watson.pml.spl.analysis.hyperspace.range.HyperSpace;
import com.ibm.watson.pml.spl.analysis.hyperspace.range.RangeFactory;
import com.ibm.watson.pml.spl.policy.analysis.util.AnalysisLogger;
import com.ibm.watson.pml.spl.policy.analysis.util.ExpressionUtilities;
import com.ibm.watson.pml.spl.policy.analysis.util.NormalizedLinearExpression;
import com.ibm.watson.pml.spl.policy.analysis.util.PolicyAnalysisException;

import java.util.Iterator;
import java.util.logging.Logger;

import org.apache.imperius.spl.core.Expression;
import org.apache.imperius.spl.parser.exceptions.SPLException;
import org.apache.imperius.spl.parser.expressions.impl.Division;
import org.apache.imperius.spl.parser.expressions.impl.Equal;
import org.apache.imperius.spl.parser.expressions.impl.Greater;
import org.apache.imperius.spl.parser.expressions.impl.GreaterOrEqual;
import org.apache.imperius.spl.parser.expressions.impl.Less;
import org.apache.imperius.spl.parser.expressions.impl.LessOrEqual;
import org.apache.imperius.spl.parser.expressions.impl.Subtraction;
import org.apache.imperius.spl.parser.util.ExpressionUtility;

/**
 * Holds only static members and no mutable state; the protected overloads are chosen by the static
 * type of the comparison passed in.
 */
public class EqualityExpressionHandler {

    /**
     * Prefixed to every exception message and severe log message built in this class.
     */
    public static final String className = EqualityExpressionHandler.class.getName();

    private static Logger logger = AnalysisLogger.getSPLLogger().getLogger();

    /**
     * Passed as the source class to logger.entering, whose method text is prefixed with the
     * current thread's name.
     */
    private static final String sourceClass = "EqualityExpressionHandler";

    /**
     * Greater: a non-flipped boundary B yields property > B, and a flipped one yields property <
     * B; unsupported expression types raise PolicyAnalysisException.
     */
    protected static HyperSpace toHyperSpace(Greater expression) throws PolicyAnalysisException {
        String methodName = "toHyperSpace(Greater)";
        logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);
        // The first two subexpressions are taken as left and right operands; with fewer than two,
        // Iterator.next throws NoSuchElementException.
        Iterator it = expression.getSubexpressions();
        Expression lhs = (Expression)it.next();
        Expression rhs = (Expression)it.next();

        // For type code 0 with a single property sensor, the strict comparison is given the null
        // hyperspace, while the inclusive overloads and Equal return the universal hyperspace for
        // the same case.
        if (ExpressionUtilities.getFullExpressionType(expression) == 0 &&
                ExpressionUtilities.containsSinglePropertySensor(expression)) {
            return HyperSpace.getNullHyperSpace();
        }

        // Type code 2 goes through linear normalization, so the boundary comes from a division and
        // may be infinite or NaN.
        if (ExpressionUtilities.getFullExpressionType(expression) == 2) {
            NormalizedArguments normalizedArguments = hasSVPILC(expression, lhs, rhs);
            Boundary result = computeBoundary(normalizedArguments); // B value
            // A flip means the inequality reverses, for example -2x + 3 > 7 gives B = (7 - 3) / -2
            // = -2 with the flag set, so the cube is x < -2.
            if (result.flipFlag) { // inequality flip
                // Double.equals compares bit patterns, so unlike == it also matches NaN, which
                // lets the NaN tests below work; x < +infinity holds everywhere, hence universal.
                if (result.boundaryValue.equals(new Double(Double.POSITIVE_INFINITY))) {
                    return HyperSpace.getUniversalHyperSpace();
                } else if (result.boundaryValue.equals(new Double(Double.NEGATIVE_INFINITY)) ||
                        result.boundaryValue.equals(new Double(Double.NaN))) {
                    return HyperSpace.getNullHyperSpace();
                } else {
                    return new HyperCube(result.propertyName, RangeFactory.getRangeIntervalLessThan(result.boundaryValue));
                }
            } else {
                // x > -infinity always holds: 0x + 3 > 1 gives (1 - 3) / 0.0 = -infinity,
                // universal. x + 3 > x + 7 gives 4 / 0.0 = +infinity, and 3 > 3 gives 0 / 0.0 =
                // NaN, both null.
                if (result.boundaryValue.equals(new Double(Double.NEGATIVE_INFINITY))) {
                    return HyperSpace.getUniversalHyperSpace();
                } else if (result.boundaryValue.equals(new Double(Double.POSITIVE_INFINITY)) ||
                        result.boundaryValue.equals(new Double(Double.NaN))) {
                    return HyperSpace.getNullHyperSpace();
                } else {
                    return new HyperCube(result.propertyName, RangeFactory.getRangeIntervalGreaterThan(result.boundaryValue));
                }
            }
        } else if (ExpressionUtilities.getFullExpressionType(expression) == 3) {
            Boundary result = computeBoundary(expression, lhs, rhs);
            if (result.flipFlag) {
                return new HyperCube(result.propertyName, RangeFactory.getRangeIntervalLessThan(result.boundaryValue));
            } else {
                return new HyperCube(result.propertyName, RangeFactory.getRangeIntervalGreaterThan(result.boundaryValue));
            }
        }
        throw new PolicyAnalysisException(className + "->" + methodName + ": " + "unsupported expression: " + expression);
    }

    /**
     * GreaterOrEqual mirrors Greater with inclusive ends, but NaN now means the constants are
     * equal, which satisfies >=, so NaN maps to the universal hyperspace.
     */
    protected static HyperSpace toHyperSpace(GreaterOrEqual expression) throws PolicyAnalysisException {
        String methodName = "toHyperSpace(GreaterOrEqual)";

        logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);
        Iterator it = expression.getSubexpressions();
        Expression lhs = (Expression)it.next();
        Expression rhs = (Expression)it.next();

        if (ExpressionUtilities.getFullExpressionType(expression) == 0 &&
                ExpressionUtilities.containsSinglePropertySensor(expression)) {
            return HyperSpace.getUniversalHyperSpace();
        }

        if (ExpressionUtilities.getFullExpressionType(expression) == 2) {
            NormalizedArguments normalizedArguments = hasSVPILC(expression, lhs, rhs);
            Boundary result = computeBoundary(normalizedArguments); // B value
            // Flipped means property <= B: B = -infinity can never hold (null); +infinity or NaN
            // (e.g. 3 >= 0x + 3 gives 0 / 0.0) always holds.
            if (result.flipFlag) { // inequality flip
                if (result.boundaryValue.equals(new Double(Double.NEGATIVE_INFINITY))) {
                    return HyperSpace.getNullHyperSpace();
                } else if (result.boundaryValue.equals(new Double(Double.POSITIVE_INFINITY)) ||
                        result.boundaryValue.equals(new Double(Double.NaN))) {
                    return HyperSpace.getUniversalHyperSpace();
                } else {
                    return new HyperCube(result.propertyName,
                            RangeFactory.getRangeIntervalLessThanOrEqualTo(result.boundaryValue));
                }
            } else {
                // Not flipped means property >= B: +infinity never holds; -infinity or NaN (e.g.
                // 0x + 3 >= 3) always holds, giving the universal hyperspace.
                if (result.boundaryValue.equals(new Double(Double.POSITIVE_INFINITY))) {
                    return HyperSpace.getNullHyperSpace();
                } else if (result.boundaryValue.equals(new Double(Double.NEGATIVE_INFINITY)) ||
                        result.boundaryValue.equals(new Double(Double.NaN))) {
                    return HyperSpace.getUniversalHyperSpace();
                } else {
                    return new HyperCube(result.propertyName,
                            RangeFactory.getRangeIntervalGreaterThanOrEqualTo(result.boundaryValue));
                }
            }
        } else if (ExpressionUtilities.getFullExpressionType(expression) == 3) {
            Boundary result = computeBoundary(expression, lhs, rhs);
            if (result.flipFlag) {
                return new HyperCube(result.propertyName, RangeFactory.getRangeIntervalLessThanOrEqualTo(result.boundaryValue));
            } else {
                return new HyperCube(result.propertyName,
                        RangeFactory.getRangeIntervalGreaterThanOrEqualTo(result.boundaryValue));
            }
        }
        throw new PolicyAnalysisException(className + "->" + methodName + ": " + "unsupported expression: " + expression);
    }

    /**
     * Less: a non-flipped boundary yields property < B, and a flipped one yields property > B.
     */
    protected static HyperSpace toHyperSpace(Less expression) throws PolicyAnalysisException {
        String methodName = "toHyperSpace(Less)";
        logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);
        Iterator it = expression.getSubexpressions();
        Expression lhs = (Expression)it.next();
        Expression rhs = (Expression)it.next();

        if (ExpressionUtilities.getFullExpressionType(expression) == 0 &&
                ExpressionUtilities.containsSinglePropertySensor(expression)) {
            return HyperSpace.getNullHyperSpace();
        }

        if (ExpressionUtilities.getFullExpressionType(expression) == 2) {
            NormalizedArguments normalizedArguments = hasSVPILC(expression, lhs, rhs);
            Boundary result = computeBoundary(normalizedArguments); // B value
            // Flipped means property > B, so -infinity is universal; +infinity, or NaN from equal
            // constants where < fails, is null.
            if (result.flipFlag) { // inequality flip
                if (result.boundaryValue.equals(new Double(Double.NEGATIVE_INFINITY))) {
                    return HyperSpace.getUniversalHyperSpace();
                } else if (result.boundaryValue.equals(new Double(Double.POSITIVE_INFINITY)) ||
                        result.boundaryValue.equals(new Double(Double.NaN))) {
                    return HyperSpace.getNullHyperSpace();
                } else {
                    return new HyperCube(result.propertyName,
                            RangeFactory.getRangeIntervalGreaterThan(result.boundaryValue));
                }
            } else {
                // Not flipped means property < B: 0x + 3 < 7 gives (7 - 3) / 0.0 = +infinity,
                // universal; -infinity or NaN give null.
                if (result.boundaryValue.equals(new Double(Double.POSITIVE_INFINITY))) {
                    return HyperSpace.getUniversalHyperSpace();
                } else if (result.boundaryValue.equals(new Double(Double.NEGATIVE_INFINITY)) ||
                        result.boundaryValue.equals(new Double(Double.NaN))) {
                    return HyperSpace.getNullHyperSpace();
                } else {
                    return new HyperCube(result.propertyName,
                            RangeFactory.getRangeIntervalLessThan(result.boundaryValue));
                }
            }
        } else if (ExpressionUtilities.getFullExpressionType(expression) == 3) {
            Boundary result = computeBoundary(expression, lhs, rhs);
            if (result.flipFlag) {
                return new HyperCube(result.propertyName,
                        RangeFactory.getRangeIntervalGreaterThan(result.boundaryValue));
            } else {
                return new HyperCube(result.propertyName,
                        RangeFactory.getRangeIntervalLessThan(result.boundaryValue));
            }
        }
        throw new PolicyAnalysisException(className + "->" + methodName + ": " + "unsupported expression: " + expression);
    }

    /**
     * LessOrEqual: a non-flipped boundary yields property <= B, a flipped one property >= B, and
     * NaN maps to the universal hyperspace because equality satisfies <=.
     */
    protected static HyperSpace toHyperSpace(LessOrEqual expression) throws PolicyAnalysisException {
        String methodName = "toHyperSpace(LessOrEqual)";
        logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);
        Iterator it = expression.getSubexpressions();
        Expression lhs = (Expression)it.next();
        Expression rhs = (Expression)it.next();

        if (ExpressionUtilities.getFullExpressionType(expression) == 0 &&
                ExpressionUtilities.containsSinglePropertySensor(expression)) {
            return HyperSpace.getUniversalHyperSpace();
        }

        if (ExpressionUtilities.getFullExpressionType(expression) == 2) {
            NormalizedArguments normalizedArguments = hasSVPILC(expression, lhs, rhs);
            Boundary result = computeBoundary(normalizedArguments); // B value
            // Flipped means property >= B: +infinity never holds; -infinity or NaN always hold.
            if (result.flipFlag) { // inequality flip
                if (result.boundaryValue.equals(new Double(Double.POSITIVE_INFINITY))) {
                    return HyperSpace.getNullHyperSpace();
                } else if (result.boundaryValue.equals(new Double(Double.NEGATIVE_INFINITY)) ||
                        result.boundaryValue.equals(new Double(Double.NaN))) {
                    return HyperSpace.getUniversalHyperSpace();
                } else {
                    return new HyperCube(result.propertyName,
                            RangeFactory.getRangeIntervalGreaterThanOrEqualTo(result.boundaryValue));
                }
            } else {
                // Not flipped means property <= B: -infinity never holds; +infinity or NaN always
                // hold.
                if (result.boundaryValue.equals(new Double(Double.NEGATIVE_INFINITY))) {
                    return HyperSpace.getNullHyperSpace();
                } else if (result.boundaryValue.equals(new Double(Double.POSITIVE_INFINITY)) ||
                        result.boundaryValue.equals(new Double(Double.NaN))) {
                    return HyperSpace.getUniversalHyperSpace();
                } else {
                    return new HyperCube(result.propertyName,
                            RangeFactory.getRangeIntervalLessThanOrEqualTo(result.boundaryValue));
                }
            }
        } else if (ExpressionUtilities.getFullExpressionType(expression) == 3) {
            Boundary result = computeBoundary(expression, lhs, rhs);
            if (result.flipFlag) {
                return new HyperCube(result.propertyName,
                        RangeFactory.getRangeIntervalGreaterThanOrEqualTo(result.boundaryValue));
            } else {
                return new HyperCube(result.propertyName,
                        RangeFactory.getRangeIntervalLessThanOrEqualTo(result.boundaryValue));
            }
        }
        throw new PolicyAnalysisException(className + "->" + methodName + ": " + "unsupported expression: " + expression);
    }

    /**
     * Equal: produces a single-value range set; the flip flag is never read here because equality
     * is the same in both directions.
     */
    protected static HyperSpace toHyperSpace(Equal expression) throws PolicyAnalysisException {
        String methodName = "toHyperSpace(Equal)";
        logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);

        Iterator it = expression.getSubexpressions();
        Expression lhs = (Expression)it.next();
        Expression rhs = (Expression)it.next();

        if (ExpressionUtilities.getFullExpressionType(expression) == 0 &&
                ExpressionUtilities.containsSinglePropertySensor(expression)) {
            return HyperSpace.getUniversalHyperSpace();
        }
        // Type codes 1, 3, 4 and 5 share the evaluation path, where the boundary is the value of
        // the sensor-free operand.
        if ((ExpressionUtilities.getFullExpressionType(expression) == 1) ||
                (ExpressionUtilities.getFullExpressionType(expression) == 3) ||
                (ExpressionUtilities.getFullExpressionType(expression) == 4) ||
                (ExpressionUtilities.getFullExpressionType(expression) == 5)) {
            Boundary result = computeBoundary(expression, lhs, rhs);
            return new HyperCube(result.propertyName, RangeFactory.createRangeSet(result.boundaryValue));
        } else if (ExpressionUtilities.getFullExpressionType(expression) == 2) {
            NormalizedArguments normalizedArguments = hasSVPILC(expression, lhs, rhs);
            Boundary result = computeBoundary(normalizedArguments); // B value
            // NaN arises when both coefficient and constant difference are zero, e.g. x + 3 = x +
            // 3 gives 0 / 0.0, so every value matches; an infinite boundary means the constants
            // differ and nothing matches.
            if (result.boundaryValue.equals(new Double(Double.NaN))) {
                return HyperSpace.getUniversalHyperSpace();
            } else if (result.boundaryValue.equals(new Double(Double.NEGATIVE_INFINITY)) ||
                    result.boundaryValue.equals(new Double(Double.POSITIVE_INFINITY))) {
                return HyperSpace.getNullHyperSpace();
            } else {
                return new HyperCube(result.propertyName, RangeFactory.createRangeSet(result.boundaryValue));
            }
        }
        throw new PolicyAnalysisException(className + "->" + methodName + ": " + "unsupported expression: " + expression);
    }

    /**
     * Solves a normalized linear comparison for its single property: the result's boundaryValue is
     * B and flipFlag says whether the original comparison's direction must be reversed when
     * comparing the property to B.
     */
    private static Boundary computeBoundary(NormalizedArguments normalizedArguments) throws PolicyAnalysisException {
        String methodName = "computeBoundary(NormalizedArguments)";
        logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);
        String propertyName = normalizedArguments.propertyName;
        NormalizedLinearExpression lhs = normalizedArguments.lhs;
        NormalizedLinearExpression rhs = normalizedArguments.rhs;
        // An operand counts as containing the sensor when its normalized form has any multiplier
        // entries.
        boolean rhsRequiresSensorElements = rhs.getMultipliers().size() > 0;
        boolean lhsRequiresSensorElements = lhs.getMultipliers().size() > 0;

        // Sensor on the left only: m·p + a against b gives B = (b - a) / m, flipped when m < 0;
        // e.g. 2x + 3 > 7 gives m = 2, B = (7 - 3) / 2 = 2, so x > 2.
        if (lhsRequiresSensorElements && !rhsRequiresSensorElements) {
            Boundary result = new Boundary();

            result.propertyName = propertyName;
            Number mult = null;
            Number lhsValue = null;
            Number rhsValue = null;
            boolean flipFlag = false;

            try {
                mult = lhs.getMultiplier(propertyName);
                lhsValue = lhs.getConstantTerm();
                rhsValue = rhs.getConstantTerm();
            } catch (SPLException ce) {
                logger.severe(className + "->" + methodName + ": " +
                        "exception: " + ce.toString());
                throw new PolicyAnalysisException(className + "->" + methodName + ": " +
                        "exception: " + ce.toString());
            }
            // If the comparison with zero throws, the error is only logged and the flag keeps its
            // starting value.
            try {
                if (ExpressionUtility.compare(mult, new Integer(0)) < 0) { // handle negative
                    flipFlag = !flipFlag;
                }
            } catch (SPLException ce) {
                logger.severe(className + "->" + methodName + ": " + ce);
            }
            result.flipFlag = flipFlag;
            Number boundaryValue = null;
            try {
                // A zero multiplier is passed as a Double so the division runs in floating point,
                // where a nonzero numerator over 0.0 gives an infinity and 0 / 0.0 gives NaN; the
                // toHyperSpace callers test for both.
                boundaryValue = Division.division(Subtraction.minus(rhsValue, lhsValue),
                        mult.doubleValue() == 0 ? new Double(mult.intValue()) : mult);
            } catch (SPLException ce) {
                logger.severe(className + "->" + methodName + ": " +
                        "nummeric expression normalization error: " + normalizedArguments.toString());
                throw new PolicyAnalysisException(className + "->" + methodName + ": " +
                        "numeric expression normalization error: " + normalizedArguments);
            }
            result.boundaryValue = boundaryValue;
            return result;
        } else if (!lhsRequiresSensorElements && rhsRequiresSensorElements) {
            Boundary result = new Boundary();
            result.propertyName = propertyName;
            Number mult = null;
            Number rhsValue = null;
            Number lhsValue = null;
            boolean flipFlag = true;

            try {
                mult = rhs.getMultiplier(propertyName);
                rhsValue = rhs.getConstantTerm();
                lhsValue = lhs.getConstantTerm();
            } catch (SPLException ce) {
                logger.severe(className + "->" + methodName + ": " +
                        "exception: " + ce.toString());
                throw new PolicyAnalysisException(className + "->" + methodName + ": " +
                        "exception: " + ce.toString());
            }
            try {
                if (ExpressionUtility.compare(mult, new Integer(0)) < 0) { // handle negative
                    flipFlag = !flipFlag;
                }
            } catch (SPLException ce) {
                logger.severe(className + "->" + methodName + ": " +
                        "computeBoundary(NormalizedArguments)");
            }
            result.flipFlag = flipFlag;
            Number boundaryValue = null;
            try {
                boundaryValue = Division.division(Subtraction.minus(lhsValue, rhsValue),
                        mult.doubleValue() == 0 ? new Double(mult.intValue()) : mult);
            } catch (SPLException ce) {
                logger.severe(className + "->" + methodName + ": " +
                        "exception: " + ce.toString());
                throw new PolicyAnalysisException(className + "->" + methodName + ": " +
                        "numeric expression normalization error: " + normalizedArguments);
            }
            result.boundaryValue = boundaryValue;
            return result;
        } else if (lhsRequiresSensorElements && rhsRequiresSensorElements) {
            Boundary result = new Boundary();
            result.propertyName = propertyName;
            Number lhsMult = null;
            Number lhsValue = null;
            Number rhsMult = null;
            Number rhsValue = null;
            Number denominator = null;
            Number nominator = null;
            boolean flipFlag = false;

            try {
                lhsMult = lhs.getMultiplier(propertyName);
                lhsValue = lhs.getConstantTerm();
                rhsMult = rhs.getMultiplier(propertyName);
                rhsValue = rhs.getConstantTerm();
            } catch (SPLException ce) {
                logger.severe(className + "->" + methodName + ": " +
                        "exception: " + ce.toString());
                throw new PolicyAnalysisException(className + "->" + methodName + ": " +
                        "exception: " + ce.toString());
            }

            try {
                denominator = Subtraction.minus(lhsMult, rhsMult);
                // The numerator keeps the constants' sign so that it is right for the property
                // moved to the left side.
                nominator = Subtraction.minus(rhsValue, lhsValue);
            } catch (SPLException ce) {
                logger.severe(className + "->" + methodName + ": " +
                        "exception: " + ce.toString());
                throw new PolicyAnalysisException(className + "->" + methodName + ": " +
                        "numeric expression normalization error: " + normalizedArguments);
            }
            try {
                if (ExpressionUtility.compare(denominator, new Integer(0)) < 0) { // handle negative
                    flipFlag = !flipFlag;
                }
            } catch (SPLException ce) {
                logger.severe(className + "->" + methodName + ": " +
                        "computeBoundary(NormalizedArguments)");
            }
            result.flipFlag = flipFlag;
            Number boundaryValue = null;
            try {
                boundaryValue = Division.division(nominator,
                        denominator.doubleValue() == 0 ? new Double(denominator.intValue()) : denominator);
            } catch (SPLException ce) {
                logger.severe(className + "->" + methodName + ": " +
                        "exception: " + ce.toString());
                throw new PolicyAnalysisException(className + "->" + methodName + ": " +
                        "numeric expression normalization error: " + normalizedArguments);
            }
            result.boundaryValue = boundaryValue;
            return result;
        } else {
            logger.severe(className + "->" + methodName + ": " +
                    "unsupported expression" + normalizedArguments);
            throw new PolicyAnalysisException(className + "->" + methodName + ": " +
                    "unsupported expression: " + normalizedArguments);
        }
    }

    /**
     * Carries the solved comparison back to the toHyperSpace methods: the property the range
     * applies to, the boundary value, and the direction flag.
     */
    private static class Boundary {
        public String propertyName;
        /**
         * Typed as Object because it holds either a Number from division or whatever an
         * Expression's evaluate returns.
         */
        public Object boundaryValue;
        /**
         * True when the property must be compared to the boundary in the opposite direction of the
         * original operator.
         */
        public boolean flipFlag;
    }

    /**
     * Both operands of a comparison in normalized linear form, plus the one property sensor name
     * they are solved for.
     */
    private static class NormalizedArguments {
        public NormalizedLinearExpression lhs;
        public NormalizedLinearExpression rhs;
        public String propertyName;
    }

    /**
     * Normalizes one operand, turning each failure kind into a PolicyAnalysisException with its
     * own message: non-linear, unsupported, or a general creation error.
     */
    private static NormalizedLinearExpression getNormalizedLinearExpression(Expression expression) throws PolicyAnalysisException {
        String methodName = "getNormalizedLinearExpression(Expression)";
        logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);
        NormalizedLinearExpression linearizedRHS = null;
        try {
            return linearizedRHS = NormalizedLinearExpression.getNormalizedLinearExpression(expression);
        } catch (NormalizedLinearExpression.NonLinearArgumentException ne) {

            logger.severe(className + "->" + methodName + ": " +
                    "exception : " + ne);

            throw new PolicyAnalysisException(className + "->" + methodName + ": " +
                    "non linear numeric expression : " + expression);
        } catch (NormalizedLinearExpression.UnsupportedExpressionArguementException se) {

            logger.severe(className + "-> " + methodName + ": " +
                    "exception : " + se);

            throw new PolicyAnalysisException(className + "-> " + methodName + ": " +
                    "unsupported expression: " + expression);
        } catch (Exception e) {

            logger.severe(className + "-> " + methodName + ": " +
                    "hyperspace creation error : " + e);

            throw new PolicyAnalysisException(className + "-> " + methodName + ": " +
                    "hyperspace creation error: " + expression);
        }
    }

    /**
     * Requires exactly one property sensor in the whole comparison; its name is the first entry
     * from getPropertySensors, and each operand is normalized separately.
     */
    private static NormalizedArguments hasSVPILC(Expression fullExpression, Expression lhs, Expression rhs)
            throws PolicyAnalysisException {
        String methodName = "hasSVPILC(Expression, Expression, Expression)";
        logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);
        if (ExpressionUtilities.containsSinglePropertySensor(fullExpression)) {
            NormalizedArguments normalizedArguments = new NormalizedArguments();
            normalizedArguments.propertyName = ExpressionUtilities.getPropertySensors(fullExpression)[0];
            normalizedArguments.lhs = getNormalizedLinearExpression(lhs);
            normalizedArguments.rhs = getNormalizedLinearExpression(rhs);
            return normalizedArguments;
        } else {
            logger.severe(className + "->" + methodName + "more than one property sensors: " +
                    fullExpression);
            throw new PolicyAnalysisException(className + "->" + methodName + "more than one property sensors: " +
                    fullExpression);
        }
    }

    /**
     * For comparisons where one operand is the sensor and the other can be evaluated directly; the
     * evaluated side becomes the boundary with no arithmetic.
     */
    private static Boundary computeBoundary(Expression fullExpression, Expression lhs, Expression rhs) throws PolicyAnalysisException {
        String methodName = "computeBoundary(Expression, Expression, Expression)";
        logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);
        if (!ExpressionUtilities.containsSinglePropertySensor(fullExpression)) {
            throw new PolicyAnalysisException(className + "->" + methodName + ": " +
                    "more than one property sensors: " + fullExpression);
        }
        try {
            // Presence of a sensor in each operand decides which side is evaluated and whether the
            // direction flips.
            boolean lhsRequiresSensorElements = ExpressionUtilities.containsSensor(lhs);
            boolean rhsRequiresSensorElements = ExpressionUtilities.containsSensor(rhs);
            Boundary result = new Boundary();
            result.propertyName = ExpressionUtilities.getPropertySensors(fullExpression)[0];
            result.flipFlag = false;
            // E.g. x > 5: the right side evaluates to 5 and the flag stays false, so the property
            // is compared to 5 in the original direction.
            if (lhsRequiresSensorElements && !rhsRequiresSensorElements) { //B value
                result.boundaryValue = rhs.evaluate();
                result.flipFlag = false;
                return result;
            } else if (!lhsRequiresSensorElements && rhsRequiresSensorElements) { //B value
                result.boundaryValue = lhs.evaluate();
                result.flipFlag = true;
                return result;
            }
            // Reached when both operands or neither contain a sensor.
            logger.severe(className + "->" + methodName + ": " +
                    "unsupported expression: " +
                    fullExpression);
            throw new PolicyAnalysisException(className + "->" + methodName + ": " +
                    "unsupported expression: " + fullExpression);
        } catch (SPLException e) {
            logger.severe(className + "->" + methodName + ": " +
                    "exception : " + e.toString());
            throw new PolicyAnalysisException(className + "->" + methodName + ": " +
                    "evaluation error : " + fullExpression);
        }
    }
}
