/*
 * Checked throwable with an optional message; it extends Throwable directly, not Exception.
 */
package com.ibm.watson.sumit.summary;

public class InvalidLanguageCodeException extends Throwable {
    public InvalidLanguageCodeException() {
        super();
    }
    
    public InvalidLanguageCodeException(String aMessage)
    {
        super(aMessage);
    }
}
