/*
 * Holds one logger for the topology package, created once from the package name string.
 */
package com.ibm.watson.dsm.platform.topology;

import com.ibm.watson.dsm.DSMLogger;
import com.ibm.watson.pml.util.ComponentLogger;

public class TopologyLogger {

	final public static String packageName = "com.ibm.watson.dsm.platform.topology";
	final public static ComponentLogger logger = new DSMLogger(packageName);
	
	
}
