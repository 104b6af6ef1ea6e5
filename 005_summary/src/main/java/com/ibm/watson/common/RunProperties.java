package com.ibm.watson.common;

/**
 * The run properties of this program: the Java system properties it was started with
 * (e.g. -Dcom.ibm.uima.log.Filename=uima.log).
 */
public class RunProperties {
  private static final RunProperties INSTANCE = new RunProperties();

  private RunProperties() {
  }

  public static RunProperties getInstance() {
    return INSTANCE;
  }

  /** The value of the named run property, or null when it is not set. */
  public String getPropertyValue(String aName) {
    return System.getProperty(aName);
  }
}
