/*
 * Client side of the named-data monitoring channel. It joins the server's application name and
 * multicast monitor with a null namespace, and keeps one listener registered while started.
 */
package com.ibm.watson.dsm.platform.monitor.ndn;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.monitor.AbstractMonitoringClient;
import com.ibm.watson.dsm.platform.monitor.IClientEventHandler;

class NDNEventClient extends AbstractMonitoringClient 
{
	private Object listenerKey;

	public NDNEventClient(IClientEventHandler eventHandler) 
	{
		super(NDNEventServer.ApplicationName, null, NDNEventServer.MonitoringTopologyMonitor, eventHandler);
	}
	
	public void start() throws DSMException 
	{
		// The listener is added only after the base has started, and stop removes it before
		// stopping the base, so the listener's lifetime sits inside the base's.
		super.start();
		listenerKey = addListener(null);
	}
	
	public void stop() throws DSMException 
	{
		removeListener(listenerKey);
		listenerKey = null;
		super.stop();
	}
}
