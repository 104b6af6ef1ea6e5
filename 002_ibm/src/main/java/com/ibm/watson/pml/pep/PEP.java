/*
 * Holds package-wide statics: the package name string and one shared logger.
 */
package com.ibm.watson.pml.pep;

import com.ibm.watson.pml.util.ComponentLogger;
import com.ibm.watson.pml.util.PMLLogger;

/**
 * Package wide items from com.ibm.watson.pml.pep
 */
class PEP {

    static final String packageName = "com.ibm.watson.pml.pep";
    
    /**
     * Created once when the class is initialized, then shared by all callers.
     */
    static final ComponentLogger logger = new PMLLogger("com.ibm.watson.pml.pep");  //$NON-NLS-1$

}
