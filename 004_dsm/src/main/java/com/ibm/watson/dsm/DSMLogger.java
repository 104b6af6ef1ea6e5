/*
 * Logger for the DSM component, configured from the DSM properties singleton. The static block
 * runs before the root logger field is initialized, so the shared logging setup and library
 * initialization are done before any DSMLogger is built.
 */
package com.ibm.watson.dsm;

import com.ibm.watson.dsm.util.DSMLibraryInitializer;
import com.ibm.watson.pml.util.ComponentLogger;
import com.ibm.watson.pml.util.ComponentProperties;

public class DSMLogger extends ComponentLogger {
  
  static {
    ComponentLogger.InitializeLogger(DSMProperties.instance());
    DSMLibraryInitializer.Initialize();
  }

  public static final String DSM_ROOT_LOGGER_NAME = "com.ibm.watson.dsm";
  public static final DSMLogger logger = new DSMLogger(DSM_ROOT_LOGGER_NAME, true);
  
  public DSMLogger(String name) { this(name, false); }
  protected DSMLogger(String name, boolean isRoot) { super(name, isRoot); }

  @Override
  protected ComponentProperties getLoggerConfigProps() {
    return DSMProperties.instance();
  }
    
}
