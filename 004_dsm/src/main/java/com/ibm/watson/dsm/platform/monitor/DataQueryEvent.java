/*
 * Records a data query message the platform sent, as a system event, and keeps the query for
 * monitoring clients to inspect.
 */
package com.ibm.watson.dsm.platform.monitor;

import com.ibm.watson.dsm.platform.DataQueryMessage;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;

/** A data query the platform sent. */
public class DataQueryEvent extends AbstractMonitorEvent {

	private static final long serialVersionUID = -1544186441377426023L;

	private final DataQueryMessage<?, ?, ?> query;

	public DataQueryEvent(IApplicationDescriptor eventSource, String msg, DataQueryMessage<?, ?, ?> query) {
		// Passing true marks this as caused by the platform, not the application.
		super(eventSource, msg, true);
		this.query = query;
	}

	public DataQueryMessage<?, ?, ?> getQuery() {
		return query;
	}
}
