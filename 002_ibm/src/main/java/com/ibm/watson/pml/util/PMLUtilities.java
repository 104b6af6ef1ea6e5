package com.ibm.watson.pml.util;

/**
 * Helpers of the library; the class also marks where the library's classes were loaded from.
 */
public class PMLUtilities
{

	/**
	 * See {@link ClassUtilities#classMatch(Class, Class)}.
	 */
	public static boolean classMatch(Class required, Class provided) throws ClassNotFoundException
	{
		return ClassUtilities.classMatch(required, provided);
	}

}
