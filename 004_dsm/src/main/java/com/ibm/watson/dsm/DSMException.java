/*
 * Checked exception for DSM configuration and engine failures, with an optional cause.
 */
package com.ibm.watson.dsm;

public class DSMException extends Exception {

	private static final long serialVersionUID = -985685561192978543L;

	public DSMException(String msg) {
		super(msg);
	}
	public DSMException(String msg, Throwable e) {
		super(msg, e);
	}
}
