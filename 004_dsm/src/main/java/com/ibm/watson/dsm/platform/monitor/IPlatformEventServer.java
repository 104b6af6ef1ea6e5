package com.ibm.watson.dsm.platform.monitor;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.ISharedData;

/**
 * Publishes the events of a monitored platform to monitoring clients.
 */
public interface IPlatformEventServer {

	void logEvent(IMonitorEvent event);

	/** Publishes the given data as shared by the monitored platform. */
	void logSharedData(ISharedData... sharedData);

	void start() throws DSMException;

	void stop() throws DSMException;
}
