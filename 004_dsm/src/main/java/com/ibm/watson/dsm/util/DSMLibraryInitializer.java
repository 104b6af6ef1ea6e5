package com.ibm.watson.dsm.util;

import com.ibm.watson.pml.util.LibraryInitializer;

/**
 * One-time initialization of the DSM library, run from the static blocks of its entry classes.
 * DSM sits on the policy library, so that library is initialized first.
 */
public class DSMLibraryInitializer {

	private static boolean isInitialized = false;

	public static synchronized void Initialize() {
		if (isInitialized)
			return;
		isInitialized = true;
		LibraryInitializer.Initialize();
	}
}
