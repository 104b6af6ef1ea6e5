/*
 * Holds the PDP package name and the static logger, named after it, that PEPMatcher logs through.
 */
package com.ibm.watson.pml.pdp.internal;

import com.ibm.watson.pml.util.ComponentLogger;
import com.ibm.watson.pml.util.PMLLogger;

public class PDP {

    public static final String packageName = "com.ibm.watson.pml.pdp";
    public static final ComponentLogger logger =
            new PMLLogger(PDP.packageName);
}
