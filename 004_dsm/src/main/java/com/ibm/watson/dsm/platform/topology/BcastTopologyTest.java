package com.ibm.watson.dsm.platform.topology;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.topology.physical.bcast.BcastTopologyMonitor;

/**
 * Runs the shared neighbor test against a new broadcast topology monitor, built with the argument
 * false on each call.
 */
public class BcastTopologyTest extends AbstractTopologyTest
{
	@Override
	protected IPhysicalTopology getPhysicalTopology() throws DSMException
	{
		return new BcastTopologyMonitor(false);
	}
}
