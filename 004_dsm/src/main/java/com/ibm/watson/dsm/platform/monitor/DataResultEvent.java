/*
 * Records a data query result the platform received, as a system event, and keeps the result
 * message for monitoring clients.
 */
package com.ibm.watson.dsm.platform.monitor;

import com.ibm.watson.dsm.platform.DataResultMessage;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;

/** A data query result the platform received. */
public class DataResultEvent extends AbstractMonitorEvent {

	private static final long serialVersionUID = 6408316425546470203L;

	private final DataResultMessage<?, ?> result;

	public DataResultEvent(IApplicationDescriptor eventSource, String msg, DataResultMessage<?, ?> result) {
		// Passing true marks this as caused by the platform rather than the application.
		super(eventSource, msg, true);
		this.result = result;
	}

	public DataResultMessage<?, ?> getResult() {
		return result;
	}
}
