/*
 * Singleton holding the DSM component's configuration properties under the name dsm. It is created
 * once when the class loads.
 */
package com.ibm.watson.dsm;

import com.ibm.watson.dsm.util.DSMLibraryInitializer;
import com.ibm.watson.pml.util.ComponentProperties;

public class DSMProperties extends ComponentProperties {
    
  static { DSMLibraryInitializer.Initialize(); }
    
  private static DSMProperties instance = null;
  static {
    instance = new DSMProperties();
  }

  public static DSMProperties instance() {
    return instance;
  }

  protected DSMProperties() {
    super("dsm");
  }
}
