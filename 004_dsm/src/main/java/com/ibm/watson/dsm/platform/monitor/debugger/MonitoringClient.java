/*
 * A debug event client under another name: it adds no behaviour and passes the namespace and
 * handler straight through.
 */
package com.ibm.watson.dsm.platform.monitor.debugger;

import com.ibm.watson.dsm.platform.monitor.IClientEventHandler;

public class MonitoringClient extends DebugEventClient
{
	public MonitoringClient(String monitoredNamespace, IClientEventHandler eventHandler)
	{
		super(monitoredNamespace, eventHandler);
	}
}
