/*
 * Checked throwable that carries an optional message; it extends Throwable directly, so handlers
 * for Exception do not catch it.
 */
package com.ibm.watson.sumit.summary;

public class BaseSummarizerException extends Throwable {
    public BaseSummarizerException() {
        super();
    }
    
    public BaseSummarizerException(String message) {
        super(message);
    }
}
