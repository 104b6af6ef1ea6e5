package com.ibm.watson.dsm.platform.monitor;

import com.ibm.watson.dsm.DSMLogger;
import com.ibm.watson.dsm.platform.ApplicationDescriptor;
import com.ibm.watson.dsm.platform.ISharedData;
import com.ibm.watson.dsm.platform.ISharedDataDescriptor;
import com.ibm.watson.dsm.platform.ISharedDataPlatform;
import com.ibm.watson.dsm.platform.beans.SharedBeanPlatform;
import com.ibm.watson.dsm.platform.topology.physical.mcast.McastTopologyMonitor;

/**
 * A bean platform of its own (namespace = the monitoring application name, on its own topology
 * monitor) that shares each logged event as the bean {@value #EVENT_BEAN_NAME}, so that
 * subscribed {@link AbstractMonitoringClient}s receive it. Its instance ID is the monitored
 * platform's descriptor; it is never monitored itself.
 */
public abstract class AbstractMonitoringServer extends SharedBeanPlatform implements IPlatformEventServer {

	public static final String EVENT_BEAN_NAME = "monitor.event";

	protected final ISharedDataPlatform monitoredPlatform;

	protected AbstractMonitoringServer(String applicationName, ISharedDataPlatform monitoredPlatform, McastTopologyMonitor topologyMonitor) {
		super(new ApplicationDescriptor(applicationName, monitoredPlatform.getApplicationDescriptor().toString()),
				null, null, topologyMonitor, null, false, false);
		this.monitoredPlatform = monitoredPlatform;
	}

	@Override
	public void logEvent(IMonitorEvent event) {
		if (!isStarted())
			return;
		try {
			shareBeanData(EVENT_BEAN_NAME, event);
		} catch (Exception e) {
			DSMLogger.logger.warning("Could not publish monitoring event ", event, ": ", e.getMessage());
		}
	}

	@Override
	public void logSharedData(ISharedData... sharedData) {
		ISharedDataDescriptor[] desc = new ISharedDataDescriptor[sharedData.length];
		for (int i = 0; i < sharedData.length; i++)
			desc[i] = sharedData[i].getDescriptor();
		logEvent(new SharedDataEvent(monitoredPlatform.getApplicationDescriptor(), true, desc));
	}
}
