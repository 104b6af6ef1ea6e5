package com.ibm.watson.dsm.platform.monitor;

/**
 * Called by an {@link AbstractMonitoringClient} with each event of the monitored platforms.
 */
public interface IClientEventHandler {

	void handleEvent(IMonitorEvent event);
}
