/*
 * Server side of the named-data monitoring channel, bound to a fixed application name and to one
 * multicast topology monitor on its own port. The client in this package reuses the same name and
 * monitor, so both sides meet on one channel.
 */
package com.ibm.watson.dsm.platform.monitor.ndn;

import com.ibm.watson.dsm.platform.ISharedData;
import com.ibm.watson.dsm.platform.ISharedDataPlatform;
import com.ibm.watson.dsm.platform.beans.ISharedBeanPlatform;
import com.ibm.watson.dsm.platform.monitor.AbstractMonitoringServer;
import com.ibm.watson.dsm.platform.monitor.IPlatformEventServer;
import com.ibm.watson.dsm.platform.topology.physical.mcast.McastTopologyMonitor;

class NDNEventServer extends AbstractMonitoringServer implements ISharedBeanPlatform, IPlatformEventServer
{
	final static protected String ApplicationName = "NamedDataNetworker";
	final static protected int McastMonitoringPort = 20189;
	/**
	 * This monitor is static and shared: the server and the client in this package both hand this
	 * one instance to their base classes.
	 */
	final static protected McastTopologyMonitor MonitoringTopologyMonitor = new McastTopologyMonitor(true, 255, McastMonitoringPort);

	public NDNEventServer(ISharedDataPlatform monitoredPlatform) 
	{
		super(ApplicationName, monitoredPlatform, MonitoringTopologyMonitor);
	}

	/**
	 * The method body is empty, so shared data passed to this server produces no output.
	 */
	@Override
	public void logSharedData(ISharedData... sharedData) 
	{
	}
}
