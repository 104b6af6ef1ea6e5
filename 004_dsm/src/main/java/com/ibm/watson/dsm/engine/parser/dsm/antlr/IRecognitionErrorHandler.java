package com.ibm.watson.dsm.engine.parser.dsm.antlr;

import org.antlr.runtime.RecognitionException;

/**
 * Used for notification of errors while parsing DSM strings
 *
 */
public interface IRecognitionErrorHandler {
   /**
    * Called for each parse error with a header, the offending DSM string and the ANTLR exception.
    */
   public void handleError(String header, String string, RecognitionException e);
}
