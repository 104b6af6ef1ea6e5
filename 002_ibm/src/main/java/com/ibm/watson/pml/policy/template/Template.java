/*
 * Holds this package's name and a static logger created under that name.
 */
package com.ibm.watson.pml.policy.template;

import com.ibm.watson.pml.util.ComponentLogger;
import com.ibm.watson.pml.util.PMLLogger;

class Template {
	
	/**
	 * package name
	 */
	final static String packageName = "com.ibm.watson.pml.policy.template";
	/**
	 * Logger for this package
	 */
	final static ComponentLogger logger = new PMLLogger(packageName);
	
}
