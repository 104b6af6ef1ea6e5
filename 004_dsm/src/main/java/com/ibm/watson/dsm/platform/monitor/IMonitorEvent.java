package com.ibm.watson.dsm.platform.monitor;

import com.ibm.watson.dsm.platform.IApplicationDescriptor;

import java.io.Serializable;

/**
 * An event a monitored platform reports to its {@link IPlatformEventServer}.
 */
public interface IMonitorEvent extends Serializable {

	/** @return the application the event happened in */
	IApplicationDescriptor getEventSource();
}
