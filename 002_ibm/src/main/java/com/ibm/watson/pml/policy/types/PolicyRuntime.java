/*
 * Gives policy code the clock, environment, system properties, calendar time, logging and console
 * output, each method forwarding to the JVM or the shared logger.
 */
package com.ibm.watson.pml.policy.types;

import com.ibm.watson.pml.util.PMLLogger;

public class PolicyRuntime {

	public PolicyRuntime() {
	}

	public long currentTimeMillis() {
		return System.currentTimeMillis();
	}
	
	public String getenv(String varName) {
		String v=System.getenv().get(varName);
		// A missing variable yields an empty string, so callers never get null.
		if (v==null)
			return "";
		return v;
	}
	
	public String getProperty(String propName,String dflt) {
		String v=System.getProperty(propName);
		// An unset property returns the caller's default, which may itself be null.
		if (v==null)
			return dflt;
		return v;
	}
	
	public Time getTime() {
		return new Time();
	}
	
	public void info(String msg) {
		PMLLogger.logger.info(msg);
	}
	
	public void warning(String msg) {
		PMLLogger.logger.warning(msg);
	}
	
	public void println(String msg) {
		System.out.println(msg);
	}

}
