/*
 * Bundles the six listed topology test classes into one JUnit 4 suite, so running this empty class
 * runs all of them.
 */
package com.ibm.watson.dsm.platform.topology;

import com.ibm.watson.dsm.platform.topology.application.DirectedTopologyTest;
import com.ibm.watson.dsm.platform.topology.application.TreeTopologyTest;
import com.ibm.watson.dsm.platform.topology.centralized.CentralizedTopologyMonitorTest;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * The Suite runner supplies all behaviour, so the class body stays empty.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses( { PhysicalTopologyTest.class,
					   McastTopologyTest.class,
					   BcastTopologyTest.class,
					   CentralizedTopologyMonitorTest.class,
					   DirectedTopologyTest.class,
					   TreeTopologyTest.class
					  })

public class TopologyTestSuite {

}
