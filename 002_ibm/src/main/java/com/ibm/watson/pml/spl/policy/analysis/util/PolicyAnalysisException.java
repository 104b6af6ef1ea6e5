package com.ibm.watson.pml.spl.policy.analysis.util;

import java.util.logging.Logger;

import org.apache.imperius.util.SPLLogger;

/**
 * Exception that is thrown when an error is encountered during analysis of a policy.
 */
public class PolicyAnalysisException extends Exception {

  public static final String className = PolicyAnalysisException.class.getName();
  @SuppressWarnings("unused")
  private static Logger logger = SPLLogger.getSPLLogger().getLogger();
  @SuppressWarnings("unused")
  private static final String sourceClass = "PolicyAnalysisException";

  /**
   * Only a message is kept; there is no constructor that takes a cause.
   */
  public PolicyAnalysisException(String message) {
    super(message);
  }
}
