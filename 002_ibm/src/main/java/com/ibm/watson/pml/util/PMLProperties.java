package com.ibm.watson.pml.util;

/**
 * The library's settings, read from wpml.properties. Settings of one class are named by the
 * class name, a dot and the short name.
 */
public class PMLProperties extends ComponentProperties
{
	private static final PMLProperties instance = new PMLProperties();

	public static PMLProperties instance()
	{
		return instance;
	}

	protected PMLProperties()
	{
		super("wpml");
	}

	public String getProperty(Class c, String shortName)
	{
		return getProperty(c.getName() + "." + shortName);
	}

	public int getProperty(Class c, String shortName, int defaultValue)
	{
		return getProperty(c.getName() + "." + shortName, defaultValue);
	}

}
