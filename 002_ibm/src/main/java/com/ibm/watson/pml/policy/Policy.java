package com.ibm.watson.pml.policy;

import com.ibm.watson.pml.util.ComponentLogger;
import com.ibm.watson.pml.util.PMLLogger;

/**
 * Common package static methods and variables
 */
class Policy {
    /**
     * Name passed to the shared logger that every class in this package uses.
     */
    static final String packageName = "com.ibm.watson.pml.policy";
    /**
     * The component logger for this policy infrastructure.
     */
    static final ComponentLogger logger = new PMLLogger(packageName);
}
