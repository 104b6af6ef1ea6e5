/*
 * Checked exception subclass of Exception, built either with no message or with one message
 * string.
 */
package com.ibm.watson.sumit.summary;

public class BaseSummarizerInitializationException extends Exception {

    public BaseSummarizerInitializationException() {
    }
    
    public BaseSummarizerInitializationException (String s) {
        super (s);
    }

}
