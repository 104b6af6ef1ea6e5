package com.ibm.watson.pml.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;

/**
 * Class matching, method lookup and object serialization helpers.
 */
public class ClassUtilities
{

	/**
	 * True when an instance of the provided class can be used where the required class is asked
	 * for, that is, the provided class is the required class or a subtype of it.
	 */
	public static boolean classMatch(Class required, Class provided) throws ClassNotFoundException
	{
		if (required == null || provided == null)
			return false;
		return required.isAssignableFrom(provided);
	}

	/**
	 * As classMatch on classes, loading both by name.
	 */
	public static boolean classMatch(String requiredClassName, String providedClassName) throws ClassNotFoundException
	{
		if (requiredClassName.equals(providedClassName))
			return true;
		return classMatch(Class.forName(requiredClassName), Class.forName(providedClassName));
	}

	/**
	 * The public method of that name and parameter types (null for none) of the named class.
	 */
	public static Method getMethod(String className, String methodName, Class[] argTypes)
		throws ClassNotFoundException, NoSuchMethodException
	{
		return Class.forName(className).getMethod(methodName, argTypes);
	}

	public static byte[] serialize(Object o) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(o);
		oos.close();
		return bos.toByteArray();
	}

	public static Object deserialize(byte[] data, int offset, int length) throws IOException, ClassNotFoundException
	{
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data, offset, length));
		try
		{
			return ois.readObject();
		}
		finally
		{
			ois.close();
		}
	}

}
