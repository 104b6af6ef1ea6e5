/*
 * Runs the monitor tests on multicast topology monitors. Each call builds a new instance, so the
 * two monitors a test asks for are distinct peers.
 */
package com.ibm.watson.dsm.platform.topology;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.topology.physical.mcast.McastTopologyMonitor;

public class McastTopologyTest extends AbstractTopologyMonitorTest
{
	@Override
	protected IPhysicalTopologyMonitor getPhysicalTopologyMonitor() throws DSMException
	{
		return new McastTopologyMonitor(false, 1, -1, 1000);
	}
}
