package com.ibm.watson.pml.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * A java.util.logging logger of one component. The logging methods taking several parts join them
 * into one message, building it only when the level is logged; a Throwable given as the last of
 * several parts is logged as the record's exception. Levels come from the component's settings:
 * a setting "&lt;logger name&gt;.level" (e.g. com.ibm.watson.pml.level=FINE) gives that logger
 * its level, and loggers without one take the level of the nearest logger above them.
 */
public abstract class ComponentLogger extends Logger
{
	public static final String LEVEL_SUFFIX = ".level";

	private static final Map<String, Level> configuredLevels = new ConcurrentHashMap<String, Level>();

	/**
	 * Takes the logger levels from the given settings and applies them to the loggers that exist
	 * and to those made later.
	 */
	public static void InitializeLogger(ComponentProperties props)
	{
		if (props == null)
			return;
		for (String key : props.getProperties().stringPropertyNames())
		{
			if (!key.endsWith(LEVEL_SUFFIX))
				continue;
			String loggerName = key.substring(0, key.length() - LEVEL_SUFFIX.length());
			Level level;
			try
			{
				level = Level.parse(props.getProperty(key).trim());
			}
			catch (IllegalArgumentException e)
			{
				System.err.println("Bad logging level in setting " + key + ": " + props.getProperty(key));
				continue;
			}
			configuredLevels.put(loggerName, level);
			Logger existing = LogManager.getLogManager().getLogger(loggerName);
			if (existing != null)
				existing.setLevel(level);
		}
	}

	/**
	 * A root logger, the top logger of its component, first applies the component's logging
	 * settings. Each logger joins the java.util.logging name tree, so it logs through the loggers
	 * above it.
	 */
	protected ComponentLogger(String name, boolean isRoot)
	{
		super(name, null);
		if (isRoot)
			InitializeLogger(getLoggerConfigProps());
		LogManager manager = LogManager.getLogManager();
		if (!manager.addLogger(this))
			setParent(manager.getLogger(name));
		Level level = configuredLevels.get(name);
		if (level != null)
			setLevel(level);
	}

	/**
	 * The settings of the component this logger belongs to.
	 */
	protected abstract ComponentProperties getLoggerConfigProps();

	public void severe(Object... parts)
	{
		logParts(Level.SEVERE, parts);
	}

	public void warning(Object... parts)
	{
		logParts(Level.WARNING, parts);
	}

	public void info(Object... parts)
	{
		logParts(Level.INFO, parts);
	}

	public void fine(Object... parts)
	{
		logParts(Level.FINE, parts);
	}

	public void finer(Object... parts)
	{
		logParts(Level.FINER, parts);
	}

	public void finest(Object... parts)
	{
		logParts(Level.FINEST, parts);
	}

	private void logParts(Level level, Object[] parts)
	{
		if (!isLoggable(level))
			return;
		int n = (parts == null) ? 0 : parts.length;
		Throwable thrown = null;
		if (n > 1 && parts[n - 1] instanceof Throwable)
			thrown = (Throwable) parts[--n];
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++)
			b.append(parts[i]);
		// Name the caller as the source, not this class.
		StackWalker.StackFrame caller = StackWalker.getInstance().walk(s -> s
			.dropWhile(f -> f.getClassName().equals(ComponentLogger.class.getName())).findFirst().orElse(null));
		if (caller == null)
			log(level, b.toString(), thrown);
		else
			logp(level, caller.getClassName(), caller.getMethodName(), b.toString(), thrown);
	}

}
