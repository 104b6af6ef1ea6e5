/*
 * Gives the library a logger type whose settings come from the shared PMLProperties instance. The
 * static logger is the root one; the one-argument constructor makes non-root loggers.
 */
package com.ibm.watson.pml.util;

/**
 * Loggers of the library, configured from wpml.properties.
 */
public class PMLLogger extends ComponentLogger
{
	public static final String PML_ROOT_LOGGER_NAME = "com.ibm.watson.pml";
	public static final PMLLogger logger = new PMLLogger(PML_ROOT_LOGGER_NAME, true);

	public PMLLogger(String name)
	{
		this(name, false);
	}

	protected PMLLogger(String name, boolean isRoot)
	{
		super(name, isRoot);
	}

	@Override
	protected ComponentProperties getLoggerConfigProps()
	{
		return PMLProperties.instance();
	}

}
