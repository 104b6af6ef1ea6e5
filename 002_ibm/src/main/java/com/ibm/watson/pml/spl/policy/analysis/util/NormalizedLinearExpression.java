package com.ibm.watson.pml.spl.policy.analysis.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Logger;

import org.apache.imperius.spl.core.Expression;
import org.apache.imperius.spl.parser.compiler.symboltable.SPLSymbolTable;
import org.apache.imperius.spl.parser.exceptions.SPLException;
import org.apache.imperius.spl.parser.expression.primary.PrimaryExpression;
import org.apache.imperius.spl.parser.expressions.impl.Addition;
import org.apache.imperius.spl.parser.expressions.impl.Product;
import org.apache.imperius.spl.parser.expressions.impl.Subtraction;
import org.apache.imperius.spl.parser.util.ExpressionUtility;

/**
 * A class that represent a linear expression in normal form. A normalized
 * linear expression has the form:
 *
 * q1*t1 + q2*t2 + ... +qn*tn + c
 *
 * Where c is a constant term and qi is a property sensor.
 *
 */
public class NormalizedLinearExpression {

  public static final String className = NormalizedLinearExpression.class.getName();
  private static Logger logger = AnalysisLogger.getSPLLogger().getLogger();
  @SuppressWarnings("unused")
  private static final String sourceClass = "NormalizedLinearExpression";

	/**
	 * Hash table where the key is the property sensor that this term of the
	 * linear expression represents and the value is the coefficient of the
	 * normalized linear expression corresponding to that property sensor.
	 */
	private Hashtable multipliers = new Hashtable();

    /**
     * The constant term in the expression.
     */
    private Number constantTerm = null;

    /**
     * Constructor for a normal linear expression.
     *
     * @param _constantTerm - The constant term in the expression.
     * @param _multipliers - The hashtable representing the terms that have a
     *                       multiplier in the expression.
     */
    public NormalizedLinearExpression(Number _constantTerm, Hashtable _multipliers) {
      constantTerm = _constantTerm;
      multipliers = _multipliers;
    }

    /**
     * Builds the expression from a parse tree already in normal form: an Addition whose children
     * are either a two-operand Product of one sensor and one numeric constant, or a single numeric
     * constant. Anything else throws IllegalArgumentException.
     */
    public NormalizedLinearExpression(Expression e) throws SPLException {
      String methodName = "NormalizedLinearExpression(Expression)";

      // Counts constant children so that a second one is rejected rather than silently overwriting
      // the first.
      int noConstantTerms = 0;

      if (e instanceof Addition) {
        Addition addition = (Addition) e;

        Iterator iter = addition.getSubexpressions();
        while(iter.hasNext()) {
          Expression child = (Expression) iter.next();
          if (child instanceof Product) {
            Iterator grandChildren = ((Product) child).getSubexpressions();
            // Only the first two operands of a Product are read; a Product with fewer than two
            // throws from next(), and any extra operands are ignored.
            Expression firstGrandChild = (Expression) grandChildren.next();
            Expression secondGrandChild = (Expression) grandChildren.next();

            if (firstGrandChild instanceof PrimaryExpression &&
                ExpressionUtilities.isConstantNumericExpression(secondGrandChild)) {
              // The sensor may appear on either side of the Product, so both orders are accepted
              // and the constant is always stored as the value.
              multipliers.put(firstGrandChild, secondGrandChild.evaluate());
            } else if (secondGrandChild instanceof PrimaryExpression &&
                       ExpressionUtilities.isConstantNumericExpression(firstGrandChild)) {
              multipliers.put(secondGrandChild, firstGrandChild.evaluate());
            } else {
              throw new IllegalArgumentException("Each Product term underneath Plus should " +
                                                 "have exactly one constant term and one " +
                                                 "property sensor.");
            }
          } else {
            // constant expression
            if (!ExpressionUtilities.isConstantNumericExpression(child)) {
              throw new IllegalArgumentException("A term directly underneath Plus that is not a " +
                                                 "Product should be a constant expression.");
            }
            // When the Addition has no constant child, constantTerm stays null rather than zero.
            constantTerm = (Number) child.evaluate();
            noConstantTerms++;

            // The check runs after the assignment, so the exception is thrown on the second
            // constant found.
            if (noConstantTerms > 1) {
              throw new IllegalArgumentException("Underneath Plus there should be no more " +
                                                 "than one constant term.");
            }
          }

        }
      } else {
        throw new IllegalArgumentException("A normalized linear expression ought to be a Plus.");
      }
    }

    /**
     * Create a new normalized linear expression which is equal to a normalized
     * linear expression multiplied by a number.
     *
     * @param c - The number to multiply the normalized linear expression by.
     * @param e - The normalized linear expression to multiply by the number.
     *
     * @return Resulting normalized linear expression.
     *
     * @see #minus(NormalizedLinearExpression)
     * @see #minus(NormalizedLinearExpression, NormalizedLinearExpression)
     * @see #add(NormalizedLinearExpression[])
     * @see #getNormalizedLinearExpression(Expression)
     */
    public static NormalizedLinearExpression
    multiply(Number c, NormalizedLinearExpression e) throws SPLException {
      String methodName = "NormalizedLinearExpression multiply(Number, NormalizedLinearExpression)";

      // The constant term is passed as it stands, so e must carry a non-null constant term;
      // products of a null constant depend on Product.product.
      Number newConstantTerm = Product.product(c, e.constantTerm);
      Hashtable newMultipliers = new Hashtable();

      Set sensors = e.multipliers.keySet();
      // Every sensor of e is kept, even when c is zero, so multiplying by zero yields zero
      // coefficients rather than an empty table.
      for (Iterator iter = sensors.iterator(); iter.hasNext(); ) {
        PrimaryExpression sensor = (PrimaryExpression) iter.next();
        Number multiplier = (Number) e.multipliers.get(sensor);
        Number newMultiplier = Product.product(c, multiplier);
        newMultipliers.put(sensor, newMultiplier);
      }

      return new NormalizedLinearExpression(newConstantTerm, newMultipliers);
    }

    /**
     * Create a new normalized linear expression corresponding to the negative
     * of a normalized linear expression.
     *
     * @param firstExpression - The normalized linear expression to negate.
     * @return Resulting normalized linear expression.
     *
     * @see #minus(NormalizedLinearExpression, NormalizedLinearExpression)
     * @see #add(NormalizedLinearExpression[])
     * @see #multiply(Number, NormalizedLinearExpression)
     * @see #getNormalizedLinearExpression(Expression)
     * @see #getMultiplier(String)
     */
    public static NormalizedLinearExpression
    minus(NormalizedLinearExpression firstExpression) throws SPLException {
      String methodName =
        "NormalizedLinearExpression minus(NormalizedLinearExpression)";
      // Negation is computed as 0 minus the expression, with 0 as an Integer constant and no
      // sensors.
      return minus(new NormalizedLinearExpression(new Integer(0), new Hashtable()),
                   firstExpression);
    }

    /**
     * Create a new normalized linear expression equal to the difference
     * of two normalized linear expressions.
     *
     * @param firstExpression - The first normalized linear expression.
     * @param secondExpression - The second normalized linear expression.
     *
     * @return Resulting normalized linear expression.
     *
     * @see #minus(NormalizedLinearExpression)
     * @see #add(NormalizedLinearExpression[])
     * @see #multiply(Number, NormalizedLinearExpression)
     * @see #getNormalizedLinearExpression(Expression)
     * @see #getMultiplier(String)
     */
    public static NormalizedLinearExpression
    minus(NormalizedLinearExpression firstExpression, NormalizedLinearExpression secondExpression)
          throws SPLException {

      String methodName = "minus(NormalizedLinearExpression, NormalizedLinearExpression)";

      Hashtable newMultipliers = new Hashtable();
      Number newConstantTerm = null;

      if (firstExpression == null) {
        // A null first operand is treated as zero, giving the negation of the second.
        return minus(new NormalizedLinearExpression(new Integer(0), new Hashtable()),
                     secondExpression);
      } else if (secondExpression == null) {
        newConstantTerm = firstExpression.constantTerm;
        // A null second operand yields a copy of the first; the table is copied so the result does
        // not share the caller's Hashtable.
        newMultipliers.putAll(firstExpression.multipliers);
        return new NormalizedLinearExpression(newConstantTerm, newMultipliers);
      }

      newConstantTerm = Subtraction.minus(firstExpression.constantTerm, secondExpression.constantTerm);

      Hashtable firstExpressionTable = firstExpression.multipliers;
      Hashtable secondExpressionTable = secondExpression.multipliers;

      HashSet sensors = new HashSet();
      sensors.addAll(firstExpressionTable.keySet());
      sensors.addAll(secondExpressionTable.keySet());

      // The union of both key sets is walked so a sensor present on only one side is still carried
      // over; for example (3p + 1) - (2q + 4) gives 3p - 2q - 3.
      for (Iterator iter = sensors.iterator(); iter.hasNext(); ) {
        PrimaryExpression sensor = (PrimaryExpression) iter.next();

        Number firstValue = (Number) firstExpressionTable.get(sensor);
        Number secondValue = (Number) secondExpressionTable.get(sensor);

        if (firstValue == null) {
          // A sensor that appears only in the subtrahend keeps its coefficient with the sign
          // flipped.
          Number newValue = Subtraction.minus(secondValue);
          newMultipliers.put(sensor, newValue);
        } else if (secondValue == null) {
          Number newValue = firstValue;
          newMultipliers.put(sensor, newValue);
        } else {
          // Equal coefficients produce a zero entry; the sensor is not removed from the table.
          Number newValue = Subtraction.minus(firstValue, secondValue);
          newMultipliers.put(sensor, newValue);
        }
      }

      return new NormalizedLinearExpression(newConstantTerm, newMultipliers);
    }

    /**
     * Create a new normalized linear expression equal to the sum of a
     * collection of normalized linear expressions.
     *
     * @param expressions - The collection of normalized linear expressions.
     *
     * @return Resulting normalized linear expression.
     *
     * @see #minus(NormalizedLinearExpression)
     * @see #minus(NormalizedLinearExpression, NormalizedLinearExpression)
     * @see #multiply(Number, NormalizedLinearExpression)
     * @see #getNormalizedLinearExpression(Expression)
     * @see #getMultiplier(String)
     */
    public static NormalizedLinearExpression
    add(NormalizedLinearExpression[] expressions) throws SPLException {

      String methodName = "add(NormalizedLinearExpression[])";

      Hashtable newMultipliers = new Hashtable();
      Number newConstantTerm = null;

      if (expressions == null) {
        throw new IllegalArgumentException("Invalid parameter passed in add of " +
                                           "NormalizedLinearExpression.");
      } else if (expressions.length == 0) {
        throw new IllegalArgumentException("Parameter passed in add of " +
                                           "NormalizedLinearExpression has no elements.");
      }

      // Every constant term is gathered before summing, so a single Addition.plus call handles
      // mixed Number types together.
      Vector constantTerms = new Vector();
      for (int i = 0; i < expressions.length; i++) {
        constantTerms.add(expressions[i].constantTerm);
      }

      newConstantTerm = Addition.plus(constantTerms);

      Hashtable sensorsToMultiplierVector = new Hashtable();

      for (int i = 0; i < expressions.length; i++) {
        NormalizedLinearExpression expression = expressions[i];
        Map coefficients = expression.multipliers;

        // For each sensor associated (i.e. being multiplied) with an
        // expression, add the coefficient to a vector.
        for (Iterator iter = coefficients.keySet().iterator(); iter.hasNext(); ) {
          PrimaryExpression sensor = (PrimaryExpression)iter.next();
          Number coefficient = (Number)coefficients.get(sensor);

          // Coefficients are grouped per sensor first and summed afterwards, for example 2p + 3p +
          // 5q gives p -> [2, 3], q -> [5], and then p -> 5, q -> 5.
          Vector vectorOfMultipliers = (Vector)sensorsToMultiplierVector.get(sensor);
          if (vectorOfMultipliers != null) {
            vectorOfMultipliers.add(coefficient);
          } else {
            vectorOfMultipliers = new Vector(Arrays.asList(new Number[] {coefficient}));
            sensorsToMultiplierVector.put(sensor, vectorOfMultipliers);
          }
        }
      }

      // The resulting multiplier for a sensor is the sum of all the values
      // in the vector of multipliers
      for (Iterator iter = sensorsToMultiplierVector.keySet().iterator(); iter.hasNext(); ) {
        PrimaryExpression sensor = (PrimaryExpression) iter.next();
        Vector vectorOfMultipliers = (Vector) sensorsToMultiplierVector.get(sensor);
        newMultipliers.put(sensor, Addition.plus(vectorOfMultipliers));
      }

      return new NormalizedLinearExpression(newConstantTerm, newMultipliers);
    }

    /**
     * Converts any linear SPL expression recursively into normal form. Non-linear input throws
     * NonLinearArgumentException, and an expression kind other than a sensor, constant, Addition,
     * Subtraction or Product throws UnsupportedExpressionArguementException.
     */
    public static NormalizedLinearExpression getNormalizedLinearExpression(Expression expression)
      throws SPLException, UnsupportedExpressionArguementException,
    PolicyAnalysisException, NonLinearArgumentException {
      String methodName = "getNormalizedLinearExpression(Expression)";

      // If arguments are not linear, we jump out immediately
      if (!ExpressionUtilities.isLinear(expression)) {
        throw new NonLinearArgumentException();
      }

      if (expression instanceof PrimaryExpression) {
        Hashtable coefficients = new Hashtable(1);
        // A bare sensor becomes 1*sensor + 0, so downstream arithmetic always sees a non-null
        // constant term.
        coefficients.put(expression, new Integer(1));
        return new NormalizedLinearExpression(new Integer(0), coefficients);
      }

      // If the expression does not contain a sensor return an
      // expression with constant value
      if (!ExpressionUtilities.containsSensor(expression)) {
        // Sensor-free subtrees are evaluated up front; this is the recursion's base case for
        // constants.
        Object constantValue = expression.evaluate();
        if (constantValue instanceof Number) {
          return new NormalizedLinearExpression((Number) constantValue, new Hashtable());
        } else {
          logger.severe(className + "->" + methodName + ": " + "The linear expression to be normalized has a constant value that is not an instance of Number");
          throw new IllegalArgumentException("The linear expression to be normalized has a constant value that is not an instance of Number");
        }
      }

      if (expression instanceof Addition) {
        Vector v = new Vector();
        Addition addition = (Addition) expression;
        Iterator it = addition.getSubexpressions();
        while (it.hasNext()) {
          Expression e = (Expression) it.next();
          v.add(getNormalizedLinearExpression(e));
        }
        return NormalizedLinearExpression.add((NormalizedLinearExpression[]) v.toArray(new NormalizedLinearExpression[0]));
      } else if (expression instanceof Subtraction) {
        Subtraction subtraction = (Subtraction) expression;
        Iterator it = subtraction.getSubexpressions();
        NormalizedLinearExpression first = NormalizedLinearExpression.getNormalizedLinearExpression((Expression) it.next());
        // Only the first two operands of a Subtraction are used.
        NormalizedLinearExpression second = NormalizedLinearExpression.getNormalizedLinearExpression((Expression) it.next());
        return NormalizedLinearExpression.minus(first, second);
      } else if (expression instanceof Product) {
        // The Linearity check ensures that each product will have exactly one
        // non-constant expression
        Vector v = new Vector();
        NormalizedLinearExpression variableTerm = null;
        Product product = (Product) expression;
        Iterator it = product.getSubexpressions();
        while (it.hasNext()) {
          Expression e = (Expression) it.next();
          if (!ExpressionUtilities.containsSensor(e)) {
            v.add(e.evaluate());
          } else {
            // Because the linearity check has already passed, at most one operand contains a
            // sensor, so this assignment happens once. The constant operands are multiplied
            // together, for example 2*p*3 becomes 6p.
            variableTerm = getNormalizedLinearExpression(e);
          }
        }
        return multiply(Product.product(v), variableTerm);
      }

      throw new UnsupportedExpressionArguementException();
    }

    /**
     * Checks to see if two constant terms in a normalized linear expression
     * are equal.
     *
     * @param number1 - First constant term.
     * @param number2 - Second constant term.
     *
     * @return True if the constant terms are equal. False otherwise.
     *
     * @see #equals(Object)
     */
    public static boolean isConstantTermsEqual(Number number1, Number number2) {
      String methodName = "isConstantTermsEqual(Number, Number)";
      // Two nulls count as equal; a null against a number does not.
      if (number1 == null) {
        if (number2 == null) {
          return true;
        } else {
          return false;
        }
      } else {
        if (number2 == null) {
          return false;
        } else {
          try {
            // The comparison goes through ExpressionUtility.compare so that numbers of different
            // types, such as 2 and 2.0, compare by value.
            if (ExpressionUtility.compare(number1, number2) == 0) {
              return true;
            } else {
              return false;
            }
          } catch (SPLException e) {
            logger.severe(className + "->" + methodName + ": " + "isConstantTermsEqual, we should not have been here. Check the code for this method.");
            return false;
          }
        }
      }
    }

    /**
     * Determine if the multipliers for two normalized linear expressions are
     * equal.
     *
     * @param multiplier1 - The first list of multipliers.
     * @param multiplier2 - The second list of multipliers.
     *
     * @return True if the lists of multipliers are equal. False otherwise.
     *
     * @see #equals(Object)
     */
    private static boolean isMultipliersEqual(Hashtable multiplier1, Hashtable multiplier2) {
      String methodName = "isMultipliersEqual(Hashtable, Hashtable)";

      // Sensors with a zero coefficient still count as keys here, so 0*p + 1 and 1 are not equal.
      if (multiplier1.keySet().equals(multiplier2.keySet())) {
          Set sensors = multiplier1.keySet();
          for (Iterator iter = sensors.iterator(); iter.hasNext(); ) {
            PrimaryExpression sensor = (PrimaryExpression) iter.next();
            Number value1 = (Number) multiplier1.get(sensor);
            Number value2 = (Number) multiplier2.get(sensor);
            if (!isConstantTermsEqual(value1, value2)) {
              return false;
            }
          }
          return true;
        } else {
          return false;
        }
    }

    /**
     * Builds the linear expression corresponding to the normalized linear
     * expression.
     *
     * @return Linear expression.
     */
    public Expression getExpression() throws SPLException, PolicyAnalysisException {
      String methodName = "getExpression()";

      // The extra slot is for the constant term.
      int numberOfTerms = multipliers.size() + 1;
      Vector subexpressions = new Vector(numberOfTerms);

      if (constantTerm != null) {
        subexpressions.add(ExpressionUtilities.createConstantExpression(constantTerm));
      }

      Set sensors = multipliers.keySet();
      for (Iterator iter = sensors.iterator(); iter.hasNext(); ) {
        PrimaryExpression sensor = (PrimaryExpression) iter.next();
        Number multiplier = (Number) multipliers.get(sensor);
        Vector v = new Vector(2);
        v.add(sensor);
        v.add(ExpressionUtilities.createConstantExpression(multiplier));
        subexpressions.add(new Product(v, false));
      }

      if (subexpressions.size() == 1) {
        return (Expression) subexpressions.get(0);
      }

      Vector v = new Vector();
      // A single subexpression is returned as it is; with a null constant and no sensors at all,
      // get(0) throws.
      v.add(subexpressions.get(0));
      v.add(subexpressions.get(1));

      Addition result = new Addition(v, false);
      if (subexpressions.size() == 2) {
        return result;
      }

      // Further terms are nested left to build a chain of binary Additions, ((a + b) + c) + d. The
      // vector v is reused, so this depends on the Addition constructor not keeping a reference to
      // it.
      for (int i = 2; i < subexpressions.size(); i++) {
        v.clear();
        v.add(result);
        v.add(subexpressions.get(i));
        result = new Addition(v, false);
      }

      return result;
    }

    /**
     * Get the constant term in the normalized linear expression.
     *
     * @return Constant term.
     *
     * @see #add(NormalizedLinearExpression[])
     * @see #isConstantTermsEqual(Number, Number)
     * @see #getExpression()
     */
    public Number getConstantTerm() {
      String methodName = "getConstantTerm()";
      return constantTerm;
    }

    /**
     * Get the multipliers for the normalized linear expression. When the
     * normalized linear expression is represented as
     *
     * 5p1 + 2p2 + 3p3 + 8
     *
     * the multipliers would be the key-value pairs -
     *  p1 - 5, p2 - 2 and p3 - 3
     *
     * @return The hash table of multipliers for the normalized linear
     *         expression.
     *
     * @see #isMultipliersEqual(Hashtable, Hashtable)
     */
    public Hashtable getMultipliers() {
      String methodName = "getMultipliers()";
      // The live table is returned, so changes made by the caller alter this expression.
      return multipliers;
    }

    /**
     * Get the multiplier for a given sensor (or property)
     *
     * @param propertyName - The name of the property.
     * @return The multiplier of the property, or null if it has none.
     */
    public Number getMultiplier(String propertyName) throws SPLException {
      String methodName = "getMultiplier(String)";
      String classOrOperationName = propertyName;
      List paramOrIdentTupleList = new Vector();
      // The lookup key is a fresh PrimaryExpression with an empty parameter list; it can only
      // match when PrimaryExpression equality and hashing depend on the name and these settings.
      SPLSymbolTable symTab = new SPLSymbolTable();
      symTab.setSymbolTableType(1);

      return (Number) multipliers.get(new PrimaryExpression(classOrOperationName,
                                                            paramOrIdentTupleList, symTab));
    }

    /**
     * Checks to see if two normalized linear expression objects are equal.
     *
     * @param arg0 - The normalized linear expression object to compare this
     *               object to.
     *
     * @return True if the normalized linear expression objects are equal.
     *         False if they are not equal or the specified is not a
     *         normalized linear expression object.
     */
    @Override
    public boolean equals(Object arg0) {
      String methodName = "equals(Object)";
      if (arg0 instanceof NormalizedLinearExpression) {
        NormalizedLinearExpression that = (NormalizedLinearExpression) arg0;

          // Equality is by value for every constant and coefficient; hashCode is not overridden to
          // match.
          if (isConstantTermsEqual(this.constantTerm, that.constantTerm) &&
              isMultipliersEqual(this.multipliers, that.multipliers)) {
            return true;
          }
      }
      return false;
    }

    public static class NonLinearArgumentException extends Exception {

    }

    public static class UnsupportedExpressionArguementException extends Exception {

    }

}
