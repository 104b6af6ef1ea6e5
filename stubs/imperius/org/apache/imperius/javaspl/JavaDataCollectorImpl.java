// Stand-in for Apache Imperius (org.apache.imperius.javaspl.JavaDataCollectorImpl): reads a property
// of a Java object through its public getter (getX/isX/x()), else its field, or a Map entry.
package org.apache.imperius.javaspl;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

import org.apache.imperius.spl.core.DataCollector;
import org.apache.imperius.spl.parser.exceptions.SPLException;

public class JavaDataCollectorImpl implements DataCollector
{
	public JavaDataCollectorImpl()
	{
	}

	@Override
	public Object getPropertyValue(String className, String qualifier, Object instance, String propertyName)
			throws SPLException
	{
		if (instance == null)
			throw new SPLException("no instance for " + qualifier + " to read " + propertyName + " from");
		if (instance instanceof Map)
			return ((Map) instance).get(propertyName);
		Class c = instance.getClass();
		String cap = Character.toUpperCase(propertyName.charAt(0)) + propertyName.substring(1);
		try
		{
			for (String name : new String[] { "get" + cap, "is" + cap, propertyName })
			{
				Method m = findGetter(c, name);
				if (m != null)
					return m.invoke(instance);
			}
			for (Class k = c; k != null; k = k.getSuperclass())
			{
				try
				{
					Field f = k.getDeclaredField(propertyName);
					if (!Modifier.isPublic(f.getModifiers()) || !Modifier.isPublic(k.getModifiers()))
						f.setAccessible(true);
					return f.get(instance);
				}
				catch (NoSuchFieldException e)
				{
					// look in the superclass
				}
			}
		}
		catch (InvocationTargetException e)
		{
			throw new SPLException("reading " + qualifier + "." + propertyName + " failed: " + e.getCause());
		}
		catch (IllegalAccessException | RuntimeException e)
		{
			throw new SPLException("cannot read " + qualifier + "." + propertyName + ": " + e);
		}
		throw new SPLException(c.getName() + " has no property " + propertyName);
	}

	private static Method findGetter(Class c, String name)
	{
		try
		{
			Method m = c.getMethod(name);
			if (m.getReturnType() == void.class)
				return null;
			if (!Modifier.isPublic(m.getDeclaringClass().getModifiers()))
				m.setAccessible(true);
			return m;
		}
		catch (NoSuchMethodException | RuntimeException e)
		{
			return null;
		}
	}
}
