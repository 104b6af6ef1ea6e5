/*
 * Checked exception for data handler failures, which can carry the underlying cause, such as a
 * wrapped I/O or DSM error.
 */
package com.ibm.watson.dsm.services.dataHandler;

public class DataHandlerException extends Exception {

    private static final long serialVersionUID = -5322465075859212774L;

    public DataHandlerException(String msg) {
        super(msg);
    }


    public DataHandlerException(String msg, Throwable e) {
        super(msg, e);
    }
}
