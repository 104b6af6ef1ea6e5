// Stand-in for Apache Imperius (org.apache.imperius.spl.core.TypeInfo): the SPL type of a value.
package org.apache.imperius.spl.core;

import java.util.Calendar;

public class TypeInfo
{
	public static final int BOOLEAN = 1, SHORT = 2, INT = 3, LONG = 4, FLOAT = 5, DOUBLE = 6,
			STRING = 7, DATETIME = 8, REFERENCE = 9;

	private final int type;

	public TypeInfo(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	/** The SPL type of values of a Java class (REFERENCE for any other class). */
	public static TypeInfo of(Class c)
	{
		if (c == Boolean.class || c == boolean.class) return new TypeInfo(BOOLEAN);
		if (c == Short.class || c == short.class) return new TypeInfo(SHORT);
		if (c == Integer.class || c == int.class) return new TypeInfo(INT);
		if (c == Long.class || c == long.class) return new TypeInfo(LONG);
		if (c == Float.class || c == float.class) return new TypeInfo(FLOAT);
		if (c == Double.class || c == double.class) return new TypeInfo(DOUBLE);
		if (c == String.class) return new TypeInfo(STRING);
		if (c != null && Calendar.class.isAssignableFrom(c)) return new TypeInfo(DATETIME);
		return new TypeInfo(REFERENCE);
	}
}
