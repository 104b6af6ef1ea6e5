package com.ibm.watson.dsm.platform.topology;

import com.ibm.watson.dsm.platform.topology.physical.star.StarTopology;
import com.ibm.watson.dsm.platform.topology.registry.InternalRegistry;

public class PhysicalTopologyTest extends AbstractTopologyTest
{
	@Override
	protected IPhysicalTopology getPhysicalTopology()
	{
		// Every instance shares the singleton registry, so registrations made in one test remain
		// visible to others.
		return new StarTopology(InternalRegistry.instance());
	}
}
