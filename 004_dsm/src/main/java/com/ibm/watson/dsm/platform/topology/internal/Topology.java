/*
 * Holds the topology package's name string and a shared logger taken from DSMLogger.
 */
package com.ibm.watson.dsm.platform.topology.internal;

import com.ibm.watson.dsm.DSMLogger;
import com.ibm.watson.pml.util.ComponentLogger;

/**
 * Base class for the topology package.
 * 
 */
public class Topology
{
	static final String packageName = "com.ibm.watson.dsm.platform.topology";
	public static final ComponentLogger logger = DSMLogger.logger;
}
