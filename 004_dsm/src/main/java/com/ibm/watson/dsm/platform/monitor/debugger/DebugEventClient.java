package com.ibm.watson.dsm.platform.monitor.debugger;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.monitor.AbstractMonitoringClient;
import com.ibm.watson.dsm.platform.monitor.IClientEventHandler;

/**
 * API to associate an event handler with the monitoring 
 * activity of a given platform instance. For this implementation,
 * the only way to access the event stream is next door (over multicast).
 * 
 * @see IClientEventHandler
 * @see IDistributedApplicationRegistry
 * @see IPhysicalTopologyMonitor
 *  
 */
public class DebugEventClient extends AbstractMonitoringClient
{
	private Object listenerKey;

	public DebugEventClient(String monitoredNamespace, IClientEventHandler eventHandler) 
	{
		super(DebugEventServer.ApplicationName, monitoredNamespace, DebugEventServer.MonitoringTopologyMonitor, eventHandler);
	}
	
	public void start() throws DSMException 
	{
		super.start();
		// The listener is added only after super.start(), so the monitoring topology is running
		// first; a null filter takes every event.
		listenerKey = addListener(null);
	}
	
	public void stop() throws DSMException 
	{
		// The listener is removed before super.stop(), the reverse of start(), while the topology
		// it was added to is still running.
		removeListener(listenerKey);
		listenerKey = null;
		super.stop();
	}
}
