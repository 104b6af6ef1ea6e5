// Stand-in for Apache Imperius (org.apache.imperius.javaspl.JavaSPLTypeConstants): maps SPL types to
// Java classes.
package org.apache.imperius.javaspl;

import java.lang.reflect.Array;
import java.util.Calendar;

import org.apache.imperius.spl.core.TypeInfo;

public class JavaSPLTypeConstants
{
	/**
	 * The Java class for an SPL type: primitives for the basic types, Calendar for date-times, the
	 * named class for references; the array class when isArray.
	 */
	public static Class convertInternalTypeToJavaType(int type, boolean isArray, String referenceTypeName)
			throws ClassNotFoundException
	{
		Class c;
		switch (type)
		{
		case TypeInfo.BOOLEAN: c = boolean.class; break;
		case TypeInfo.SHORT: c = short.class; break;
		case TypeInfo.INT: c = int.class; break;
		case TypeInfo.LONG: c = long.class; break;
		case TypeInfo.FLOAT: c = float.class; break;
		case TypeInfo.DOUBLE: c = double.class; break;
		case TypeInfo.STRING: c = String.class; break;
		case TypeInfo.DATETIME: c = Calendar.class; break;
		default:
			if (referenceTypeName == null)
				throw new ClassNotFoundException("no class named for SPL type " + type);
			c = Class.forName(referenceTypeName);
		}
		return isArray ? Array.newInstance(c, 0).getClass() : c;
	}
}
