/*
 * Lazily creates one shared holder for two java.util.logging loggers used by the analysis code: an
 * audit logger named "AuditLog" that appends to AnalysisAudit.log, and an AnalysisLoggerClass
 * logger that writes to Analysis.log. The first getSPLLogger call runs initialize, which reads the
 * SPLHOME and ENABLE_SPL_LOGGING system properties before either file handler is built, so the log
 * directory is fixed at that point. The main logger's level is set only by enableSPLLogger and
 * disableSPLLogger.
 */
package com.ibm.watson.pml.spl.policy.analysis.util;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class AnalysisLogger {
	private static AnalysisLogger analysisLogger = null;

	private Logger auditLogger = null;

	private AnalysisLoggerClass logger = null;

	private static final String BUNDLE_NAME = "org.apache.imperius.util.messages"; //$NON-NLS-1$

	private static final String LOG_FILENAME = "Analysis";

	private static final String AUDIT_LOG_FILENAME = "AnalysisAudit";

	/**
	 * Cleared only when ENABLE_SPL_LOGGING equals "false" in any letter case; enableSPLLogger then
	 * lets only SEVERE messages through.
	 */
	private static boolean ENABLE_ANALYSIS_LOGGING = true;

	public static final String fileSeparator = System.getProperty("file.separator");

	/**
	 * Defaults to the working directory and is replaced by SPLHOME in initialize; changing it
	 * later does not move handlers that were already created.
	 */
	public static String ANALYSIS_HOME = System.getProperty("user.dir");

	private FileHandler loggerHandler = null;

	private AnalysisLogger()

	{
		initialize();
	}

	/**
	 * Synchronized, so two threads making the first call still share a single instance.
	 */
	public static synchronized AnalysisLogger getSPLLogger() {
		if(analysisLogger == null){
			analysisLogger = new AnalysisLogger();
		}
		return analysisLogger;
	}

	private void initialize() {
		try {

			String splHome = System.getProperty("SPLHOME");
			if (splHome != null)
				ANALYSIS_HOME = splHome;

			String enableLogging = System.getProperty("ENABLE_SPL_LOGGING");
			if (enableLogging != null && enableLogging.equalsIgnoreCase("false"))
				ENABLE_ANALYSIS_LOGGING = false;

			//Initialize Audit logger
			try {
				// The finally block runs main logger setup even when the audit file cannot be
				// opened; if both steps throw, the later exception replaces the earlier one.
				initSPLAuditLogger();
			} finally {
				//Intialize Logger
				initSPLLogger();
			}
		} catch (SecurityException se) {
			// Initialization failures are reported but not rethrown, so a logger may then
			// have no file handler.
			System.err.println("Error! while initializing logger "+se.getLocalizedMessage());
		} catch (IOException io) {
			System.err.println("Error! while initializing logger "+io.getLocalizedMessage());
		}
	}

	public void initSPLAuditLogger() throws SecurityException, IOException {
		// Repeated calls do nothing, and auditLogger is assigned before its FileHandler is opened,
		// so after a failed open later calls also return here.
		if (auditLogger != null)
			return;
		FileHandler auditHandler =  null;

		auditLogger = Logger.getLogger("AuditLog", BUNDLE_NAME);
		// Opens the file in append mode, so audit entries build up across runs.
		auditHandler = new FileHandler(ANALYSIS_HOME + fileSeparator + AUDIT_LOG_FILENAME + ".log", true);

		auditLogger.addHandler(auditHandler);

		SimpleFormatter auditFormatter = new SimpleFormatter();
		auditHandler.setFormatter(auditFormatter);

		auditLogger.setLevel(Level.ALL);

	}

	public void initSPLLogger() throws SecurityException, IOException {
		if (logger != null)
			return;

		// getInstance always returns the same object, so the name passed here only takes effect on
		// its first call.
		logger = AnalysisLoggerClass.getInstance(AnalysisLogger.class.getName(), BUNDLE_NAME);

		// Get the file handler and attach it to the logger.
		logger.addHandler(getSPLLogHandler());
	}

	public void enableSPLLogger() {
		if (!ENABLE_ANALYSIS_LOGGING)
			logger.setLevel(Level.SEVERE);
		else
			logger.setLevel(Level.ALL);
	}

	public synchronized AnalysisLoggerClass getLogger() {
		return logger;
	}

	public synchronized Logger getAuditLogger() {
		return auditLogger;
	}

	public void disableSPLLogger() {
		logger.setLevel(Level.OFF);
	}

	private FileHandler getSPLLogHandler() throws IOException {
		if (loggerHandler == null) {
			// Append is false, so Analysis.log is truncated when the handler is first created;
			// later calls reuse the cached handler.
			loggerHandler = new FileHandler(ANALYSIS_HOME + fileSeparator + LOG_FILENAME + ".log", false);
			// Set formatter.
			SimpleFormatter loggerFormatter = new SimpleFormatter();
			loggerHandler.setFormatter(loggerFormatter);
		}

		return loggerHandler;
	}

}
