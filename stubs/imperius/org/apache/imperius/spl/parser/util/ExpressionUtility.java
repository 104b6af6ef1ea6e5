// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.util.ExpressionUtility): comparison
// and conversion of SPL values, shared by the expression classes.
package org.apache.imperius.spl.parser.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.imperius.spl.core.Expression;
import org.apache.imperius.spl.parser.exceptions.SPLException;
import org.apache.imperius.spl.parser.expressions.BooleanExpression;
import org.apache.imperius.spl.parser.expressions.CalendarExpression;
import org.apache.imperius.spl.parser.expressions.NumericExpression;
import org.apache.imperius.spl.parser.expressions.StringExpression;
import org.apache.imperius.spl.parser.expressions.impl.BooleanConstant;
import org.apache.imperius.spl.parser.expressions.impl.DateTimeConstant;
import org.apache.imperius.spl.parser.expressions.impl.DoubleConstant;
import org.apache.imperius.spl.parser.expressions.impl.FloatConstant;
import org.apache.imperius.spl.parser.expressions.impl.IntegerConstant;
import org.apache.imperius.spl.parser.expressions.impl.LongConstant;
import org.apache.imperius.spl.parser.expressions.impl.ShortConstant;
import org.apache.imperius.spl.parser.expressions.impl.StringConstant;

public class ExpressionUtility
{
	/** Compares two numbers by value, whatever their classes: negative, zero or positive. */
	public static int compare(Number a, Number b) throws SPLException
	{
		if (a == null || b == null)
			throw new SPLException("cannot compare " + a + " with " + b);
		if (isIntegral(a) && isIntegral(b))
			return Long.compare(a.longValue(), b.longValue());
		return Double.compare(a.doubleValue(), b.doubleValue());
	}

	public static boolean isIntegral(Number n)
	{
		return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
	}

	/** Orders two values of the same kind (numbers, strings, date-times, booleans). */
	public static int compareValues(Object a, Object b) throws SPLException
	{
		if (a instanceof Number && b instanceof Number)
			return compare((Number) a, (Number) b);
		if (a instanceof String && b instanceof String)
			return ((String) a).compareTo((String) b);
		if (isTime(a) && isTime(b) || isTime(a) && b instanceof String || a instanceof String && isTime(b))
			return toCalendar(a).compareTo(toCalendar(b));
		if (a instanceof Boolean && b instanceof Boolean)
			return ((Boolean) a).compareTo((Boolean) b);
		throw new SPLException("cannot compare " + describe(a) + " with " + describe(b));
	}

	/** Equality by value: numbers of any class, date-times by instant, collections element-wise. */
	public static boolean valuesEqual(Object a, Object b) throws SPLException
	{
		if (a == null || b == null)
			return a == b;
		if (a instanceof Number && b instanceof Number)
			return compare((Number) a, (Number) b) == 0;
		if (isTime(a) && isTime(b) || isTime(a) && b instanceof String || a instanceof String && isTime(b))
			return toCalendar(a).compareTo(toCalendar(b)) == 0;
		if (a instanceof List && b instanceof List)
		{
			List x = (List) a, y = (List) b;
			if (x.size() != y.size())
				return false;
			for (int i = 0; i < x.size(); i++)
				if (!valuesEqual(x.get(i), y.get(i)))
					return false;
			return true;
		}
		return a.equals(b);
	}

	private static boolean isTime(Object o)
	{
		return o instanceof Calendar || o instanceof Date;
	}

	public static Calendar toCalendar(Object o) throws SPLException
	{
		if (o instanceof Calendar)
			return (Calendar) o;
		if (o instanceof Date)
		{
			Calendar c = new GregorianCalendar();
			c.setTime((Date) o);
			return c;
		}
		DateTimeConstant d = o instanceof String ? DateTimeConstant.parse((String) o) : null;
		if (d != null)
			return (Calendar) d.evaluate();
		throw new SPLException("not a date-time: " + describe(o));
	}

	public static boolean toBoolean(Object o, Expression from) throws SPLException
	{
		if (o instanceof Boolean)
			return (Boolean) o;
		throw new SPLException("not a boolean: " + describe(o) + " from " + from);
	}

	public static Number toNumber(Object o, Expression from) throws SPLException
	{
		if (o instanceof Number)
			return (Number) o;
		throw new SPLException("not a number: " + describe(o) + " from " + from);
	}

	/** A collection value (List, Collection or array) as a List. */
	public static List toList(Object o, Expression from) throws SPLException
	{
		if (o instanceof List)
			return (List) o;
		if (o instanceof Collection)
			return new ArrayList((Collection) o);
		if (o != null && o.getClass().isArray())
		{
			List l = new ArrayList();
			for (int i = 0; i < Array.getLength(o); i++)
				l.add(Array.get(o, i));
			return l;
		}
		throw new SPLException("not a collection: " + describe(o) + " from " + from);
	}

	/** Applies PLUS, MINUS, MULTIPLY or DIVIDE to two numbers. */
	public static Number arithmetic(String op, Number a, Number b) throws SPLException
	{
		if (a == null || b == null)
			throw new SPLException("arithmetic on a missing value: " + a + " " + op + " " + b);
		boolean integral = isIntegral(a) && isIntegral(b);
		boolean wide = a instanceof Long || b instanceof Long;
		switch (op)
		{
		case "PLUS":
			return integral ? narrow(a.longValue() + b.longValue(), wide) : (Number) (a.doubleValue() + b.doubleValue());
		case "MINUS":
			return integral ? narrow(a.longValue() - b.longValue(), wide) : (Number) (a.doubleValue() - b.doubleValue());
		case "MULTIPLY":
			return integral ? narrow(a.longValue() * b.longValue(), wide) : (Number) (a.doubleValue() * b.doubleValue());
		case "DIVIDE":
			if (b.doubleValue() == 0)
				throw new SPLException("division by zero: " + a + " / " + b);
			if (integral && a.longValue() % b.longValue() == 0)
				return narrow(a.longValue() / b.longValue(), wide);
			return a.doubleValue() / b.doubleValue();
		default:
			throw new SPLException("unknown arithmetic operator " + op);
		}
	}

	private static Number narrow(long v, boolean wide)
	{
		if (!wide && v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE)
			return (int) v;
		return v;
	}

	/** Whether a OP b holds, for the operator names of AnyInCollection and AllInCollection. */
	public static boolean relation(String op, Object a, Object b) throws SPLException
	{
		switch (op)
		{
		case "AND": return toBoolean(a, null) && toBoolean(b, null);
		case "OR": return toBoolean(a, null) || toBoolean(b, null);
		case "XOR": return toBoolean(a, null) ^ toBoolean(b, null);
		case "EQUAL": return valuesEqual(a, b);
		case "NOT_EQUAL": return !valuesEqual(a, b);
		case "GREATER": return compareValues(a, b) > 0;
		case "GREATER_OR_EQUAL": return compareValues(a, b) >= 0;
		case "LESS": return compareValues(a, b) < 0;
		case "LESS_OR_EQUAL": return compareValues(a, b) <= 0;
		default: throw new SPLException("unknown collection operator " + op);
		}
	}

	/** The operator name held by the string constant operand of a collection function. */
	public static String operatorName(Expression e) throws SPLException
	{
		if (!(e instanceof StringConstant))
			throw new SPLException("the operator of a collection function must be a string constant, not " + e);
		return (String) e.evaluate();
	}

	/** The position of the first element equal by value to o, or -1. */
	public static int indexOf(List l, Object o) throws SPLException
	{
		for (int i = 0; i < l.size(); i++)
			if (valuesEqual(l.get(i), o))
				return i;
		return -1;
	}

	/** The largest (sign 1) or smallest (sign -1) element. */
	public static Object extreme(List l, int sign, Expression from) throws SPLException
	{
		if (l.isEmpty())
			throw new SPLException("no elements in " + from);
		Object best = l.get(0);
		for (Object o : l)
			if (compareValues(o, best) * sign > 0)
				best = o;
		return best;
	}

	/**
	 * Refuses a comparison of operands whose kinds are known and differ (a string with a number),
	 * or an ordering (&lt;, &gt;...) of booleans.
	 */
	public static void requireComparable(Expression a, Expression b, String operator, boolean ordered)
			throws SPLException
	{
		Class ka = kindOf(a), kb = kindOf(b);
		if (ka != null && kb != null && ka != kb)
			throw new SPLException(operator + " compares operands of different kinds: " + a + " and " + b);
		if (ordered && (ka == BooleanExpression.class || kb == BooleanExpression.class))
			throw new SPLException(operator + " cannot order booleans: " + a + " " + operator + " " + b);
	}

	/* The single kind marker an expression carries, or null when it has none or several. */
	private static Class kindOf(Expression e)
	{
		Class found = null;
		for (Class k : new Class[] { BooleanExpression.class, NumericExpression.class, StringExpression.class,
				CalendarExpression.class })
		{
			if (k.isInstance(e))
			{
				if (found != null)
					return null;
				found = k;
			}
		}
		return found;
	}

	/** An operand given as a plain value is taken as the constant of that value. */
	public static Expression toExpression(Object o) throws SPLException
	{
		if (o instanceof Expression)
			return (Expression) o;
		if (o instanceof Integer) return new IntegerConstant((Integer) o);
		if (o instanceof Double) return new DoubleConstant((Double) o);
		if (o instanceof Long) return new LongConstant((Long) o);
		if (o instanceof Float) return new FloatConstant((Float) o);
		if (o instanceof Short) return new ShortConstant((Short) o);
		if (o instanceof String) return new StringConstant((String) o);
		if (o instanceof Boolean) return new BooleanConstant((Boolean) o);
		throw new SPLException("not an expression: " + describe(o));
	}

	/**
	 * Refuses an operand whose kind is known and differs from the one an operator needs (a string
	 * constant added to a number, a comparison used as a number...).
	 */
	public static void requireKind(Expression e, Class kind, String operator) throws SPLException
	{
		boolean typed = e instanceof BooleanExpression || e instanceof NumericExpression
				|| e instanceof StringExpression || e instanceof CalendarExpression;
		if (typed && !kind.isInstance(e))
			throw new SPLException(operator + " needs a " + kind.getSimpleName().replace("Expression", "").toLowerCase()
					+ " operand, not " + e);
	}

	private static String describe(Object o)
	{
		return o == null ? "null" : o.getClass().getSimpleName() + " " + o;
	}
}
