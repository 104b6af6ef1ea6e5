/*
 * Records an exception caught in the monitored application, flagged as caused by the application,
 * and appends the exception to the event's text form.
 */
package com.ibm.watson.dsm.platform.monitor;

import com.ibm.watson.dsm.platform.IApplicationDescriptor;

/** An exception caught in the monitored application. */
public class ExceptionEvent extends AbstractMonitorEvent {

	private static final long serialVersionUID = -4019734781905467718L;

	private final Exception exception;

	public ExceptionEvent(IApplicationDescriptor eventSource, String msg, Exception exception) {
		// Passing false marks the event as caused by the application, not the platform.
		super(eventSource, msg, false);
		this.exception = exception;
	}

	public Exception getException() {
		return exception;
	}

	@Override
	public String toString() {
		return super.toString() + ": " + exception;
	}
}
