/*
 * Extends IRuleEngine with what the tests need: writable tuple storage, the application
 * descriptor, and a monitoring interval setter, which the SQL test engine refuses before start.
 */
package com.ibm.watson.dsm.engine.app;

import com.ibm.watson.dsm.engine.IRuleEngine;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.tuples.ITupleStorage;

public interface ITestRuleEngine extends IRuleEngine {
	
	public abstract ITupleStorage getTupleStorage();
	public abstract IApplicationDescriptor getApplicationDescriptor();

	public abstract void setMonitoringInterval(int msec);
}
