/*
 * Base for engine tests. It holds a shared application name, section-header strings that each end
 * in a newline, and a sleep helper.
 */
package com.ibm.watson.dsm.engine.app;

public class AbstractEngineTest {

	protected static final String AppName = "engine-junit-test";
	protected static final String PERSISTENT = "PERSISTENT\n";
	protected static final String INPUT = "INPUT\n";
	protected static final String TRANSIENT = "TRANSIENT\n";
	protected static final String TRANSPORT = "TRANSPORT\n";
	protected static final String CLAUSE = "CLAUSE\n";
	protected static final String BLOCK = "BLOCK\n";

	protected void sleep( int msec ) {
		try {
			// An interrupt ends the pause early and raises no error.
			Thread.sleep(msec);
		} catch( InterruptedException e ) {
			// don't care
		}
	}

}
