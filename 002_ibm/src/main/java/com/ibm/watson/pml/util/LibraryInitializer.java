package com.ibm.watson.pml.util;

/**
 * This class ensures that the copyright notice is presented.
 * 
 */
public class LibraryInitializer
{

	private static boolean isInitialized = false;

	/**
	 * Any necessary initializations goes here
	 */
	public static synchronized void Initialize()
	{
		// The flag, guarded by synchronized, makes repeated calls from static initializers no-ops
		// after the first.
		if (isInitialized) {
			return;
		}
		isInitialized = true;
		CopyrightNotice.IssueCopyright();
		// Add the library's jar files to the class path.
		ClassPathUtilities.AddJarsToClassPath();
	}
}
