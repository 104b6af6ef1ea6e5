/*
 * Binds repositories to PMLException and runs LibraryInitializer once, when this class is first
 * initialized.
 */
package com.ibm.watson.pml.repository;

import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.util.LibraryInitializer;

public abstract class AbstractPMLRepository<T> extends AbstractTypedRepository<T, PMLException> {
	
	static {
		LibraryInitializer.Initialize();
	}

}
