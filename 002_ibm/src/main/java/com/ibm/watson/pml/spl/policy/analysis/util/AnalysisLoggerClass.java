package com.ibm.watson.pml.spl.policy.analysis.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A helper class to output optional data in a log message. 
 * It is similar to the Logger class except the logging methods are overloaded to check Level before logging messages.
 * 
 *</p>The message written to log file can be changed from the property file.
 *
 */
public class AnalysisLoggerClass extends Logger {

	private static AnalysisLoggerClass singletonObj = null;

	//	 resourceBundleName is passed in from AnalysisLogger's bundle name
	private AnalysisLoggerClass(String name, String resourceBundleName) {
		super(name, resourceBundleName);
	}

	/**
	 * Get the singleton object of this class
	 * 
	 * @param name : Name of the Logger
	 * @param resourceBundleName : resource bundle that contains the logging messages to be displayed
	 * 
	 * @return the AnalysisLoggerClass object
	 */
	public static AnalysisLoggerClass getInstance(String name, String resourceBundleName) {
		// Unsynchronized; AnalysisLogger.getSPLLogger serializes the usual first call.
		if (singletonObj == null) {
			singletonObj = new AnalysisLoggerClass(name, resourceBundleName);
		}
		return singletonObj;
	}

	@Override
	public void entering(String sourceClass, String sourceMethod) {
		if (isLoggable(Level.FINE)) {
			super.entering(sourceClass, sourceMethod);
		}
	}

	@Override
	public void exiting(String sourceClass, String sourceMethod) {
		if (isLoggable(Level.FINE)) {
			super.exiting(sourceClass, sourceMethod);
		}
	}

	@Override
	public void log(Level level, String msg, Object[] params) {
		// Logs whenever the logger is enabled at WARNING or below, whatever the level of the
		// message; super.log still filters by that level.
		if (isLoggable(Level.SEVERE) || isLoggable(Level.INFO) || isLoggable(Level.WARNING)) {
			super.log(level, msg, params);
		}
	}

	@Override
	public void log(Level level, String msg) {
		if (isLoggable(Level.SEVERE) || isLoggable(Level.INFO) || isLoggable(Level.WARNING)) {
			super.log(level, msg);
		}
	}

	@Override
	public void fine(String msg) {
		if (isLoggable(Level.FINE)) {
			super.fine(msg);
		}
	}

	@Override
	public void severe(String msg) {
		if (isLoggable(Level.SEVERE)) {
			super.severe(msg);
		}
	}
}
