/*
 * Names the typed repository contract whose operations throw PMLException.
 */
package com.ibm.watson.pml.repository;

import com.ibm.watson.pml.PMLException;

public interface IPMLRepository<T> extends ITypedRepository<T,PMLException> {

}
