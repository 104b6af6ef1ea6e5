package com.ibm.watson.dsm.platform.monitor.debugger;

import com.ibm.watson.dsm.platform.ISharedDataPlatform;
import com.ibm.watson.dsm.platform.beans.ISharedBeanPlatform;
import com.ibm.watson.dsm.platform.monitor.AbstractMonitoringServer;
import com.ibm.watson.dsm.platform.monitor.IPlatformEventServer;
import com.ibm.watson.dsm.platform.topology.physical.mcast.McastTopologyMonitor;

/**
 * Implementation of event logging that pushes events out over wire to those
 * interested in looking over its shoulder... that is, those watching the
 * next-door "debugger" topology.
 * 
 */
public class DebugEventServer extends AbstractMonitoringServer implements ISharedBeanPlatform, IPlatformEventServer
{
	/**
	 * Clients pass this same name to their superclass, so it must match on both ends for events to
	 * reach them.
	 */
	final static protected String ApplicationName = "DebugPlatformMonitor";
	final static protected int McastMonitoringPort = 20435;
	/**
	 * Shared by this server and every DebugEventClient, so both ends use the same multicast port
	 * and meet on one topology.
	 */
	final static protected McastTopologyMonitor MonitoringTopologyMonitor = new McastTopologyMonitor(true, 255, McastMonitoringPort);

	public DebugEventServer(ISharedDataPlatform monitoredPlatform)
	{
		super(ApplicationName, monitoredPlatform, MonitoringTopologyMonitor);
	}
}
