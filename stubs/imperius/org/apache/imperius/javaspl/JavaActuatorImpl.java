// Stand-in for Apache Imperius (org.apache.imperius.javaspl.JavaActuatorImpl): calls a public method
// of a Java object, found by the SPL types of the arguments or else by name, count and convertible
// argument values.
package org.apache.imperius.javaspl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.imperius.spl.core.Actuator;
import org.apache.imperius.spl.core.Argument;
import org.apache.imperius.spl.parser.exceptions.SPLException;

public class JavaActuatorImpl implements Actuator
{
	public JavaActuatorImpl()
	{
	}

	@Override
	public Object invokeMethod(String className, String qualifier, Object instance, String methodName,
			List arguments) throws SPLException
	{
		if (instance == null)
			throw new SPLException("no instance for " + qualifier + " to call " + methodName + " on");
		int n = arguments.size();
		Class[] types = new Class[n];
		Object[] values = new Object[n];
		boolean typed = true;
		for (int i = 0; i < n; i++)
		{
			Argument a = (Argument) arguments.get(i);
			values[i] = a.getValue();
			try
			{
				types[i] = JavaSPLTypeConstants.convertInternalTypeToJavaType(a.getType().getType(),
						a.getIsArray(), a.getReferenceTypeName());
			}
			catch (ClassNotFoundException e)
			{
				typed = false;
			}
		}
		Class c = instance.getClass();
		Method method = null;
		Object[] params = values;
		if (typed)
		{
			try
			{
				method = c.getMethod(methodName, types);
			}
			catch (NoSuchMethodException e)
			{
				// fall back to a lenient match below
			}
		}
		if (method == null)
		{
			for (Method m : c.getMethods())
			{
				if (!m.getName().equals(methodName) || m.getParameterCount() != n)
					continue;
				Object[] converted = convert(m.getParameterTypes(), values);
				if (converted != null)
				{
					method = m;
					params = converted;
					break;
				}
			}
		}
		if (method == null)
			throw new SPLException(c.getName() + " has no public method " + methodName + " for " + n + " argument(s)");
		try
		{
			if (!Modifier.isPublic(method.getDeclaringClass().getModifiers()))
				method.setAccessible(true);
			return method.invoke(instance, params);
		}
		catch (InvocationTargetException e)
		{
			throw new SPLException(qualifier + "." + methodName + " failed: " + e.getCause());
		}
		catch (IllegalAccessException | RuntimeException e)
		{
			throw new SPLException("cannot call " + qualifier + "." + methodName + ": " + e);
		}
	}

	/* The values converted to the parameter types, or null when one does not fit. */
	private static Object[] convert(Class[] types, Object[] values)
	{
		Object[] out = new Object[values.length];
		for (int i = 0; i < values.length; i++)
		{
			Class t = types[i];
			Object v = values[i];
			if (v == null)
			{
				if (t.isPrimitive())
					return null;
				out[i] = null;
			}
			else if (t.isInstance(v))
				out[i] = v;
			else if (t == boolean.class && v instanceof Boolean)
				out[i] = v;
			else if (v instanceof Number && (t.isPrimitive() || Number.class.isAssignableFrom(t)))
			{
				Number x = (Number) v;
				if (t == int.class || t == Integer.class) out[i] = x.intValue();
				else if (t == long.class || t == Long.class) out[i] = x.longValue();
				else if (t == double.class || t == Double.class) out[i] = x.doubleValue();
				else if (t == float.class || t == Float.class) out[i] = x.floatValue();
				else if (t == short.class || t == Short.class) out[i] = x.shortValue();
				else if (t == byte.class || t == Byte.class) out[i] = x.byteValue();
				else return null;
			}
			else if (v instanceof Calendar && t == Date.class)
				out[i] = ((Calendar) v).getTime();
			else
				return null;
		}
		return out;
	}
}
