/*
 * Provides one shared DSMLogger for the engine package, named after that package.
 */
package com.ibm.watson.dsm.engine;

import com.ibm.watson.dsm.DSMLogger;
import com.ibm.watson.pml.util.ComponentLogger;

public class EngineLogger {

  public static final String packageName = "com.ibm.watson.dsm.engine";

  public static final ComponentLogger logger = new DSMLogger(packageName);
}
