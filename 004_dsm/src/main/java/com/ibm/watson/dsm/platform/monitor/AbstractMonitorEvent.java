package com.ibm.watson.dsm.platform.monitor;

import com.ibm.watson.dsm.platform.IApplicationDescriptor;

/**
 * An event with its source application, a status message and whether the platform itself (rather
 * than the application) caused it.
 */
public abstract class AbstractMonitorEvent implements IMonitorEvent {

	private static final long serialVersionUID = 5023181264413911834L;

	private final IApplicationDescriptor eventSource;
	private final String statusMessage;
	private final boolean isSystemEvent;
	private final long timestamp = System.currentTimeMillis();

	protected AbstractMonitorEvent(IApplicationDescriptor eventSource, String statusMessage, boolean isSystemEvent) {
		this.eventSource = eventSource;
		this.statusMessage = statusMessage;
		this.isSystemEvent = isSystemEvent;
	}

	@Override
	public IApplicationDescriptor getEventSource() {
		return eventSource;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + timestamp + ", " + eventSource + ", " + statusMessage
				+ (isSystemEvent ? ", system" : "") + "]";
	}
}
