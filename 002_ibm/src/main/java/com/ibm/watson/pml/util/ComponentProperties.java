package com.ibm.watson.pml.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Properties;

/**
 * The settings of one component, read from the file &lt;component&gt;.properties. The file is
 * looked for in the component's home directory (system property &lt;component&gt;.home, else the
 * working directory), then as a resource on the class path. A missing file gives no settings,
 * so every lookup returns its default.
 */
public class ComponentProperties
{
	protected final String componentName;
	private volatile Properties properties = new Properties();
	private volatile URL propertyURL;

	public ComponentProperties(String componentName)
	{
		this.componentName = componentName;
		String fileName = componentName + ".properties";
		File f = new File(getHomePath(), fileName);
		load(f.isFile() ? toURL(f) : ComponentProperties.class.getResource("/" + fileName));
	}

	/**
	 * The component's home directory: system property &lt;component&gt;.home, else the working
	 * directory.
	 */
	public String getHomePath()
	{
		return System.getProperty(componentName + ".home", System.getProperty("user.dir"));
	}

	/**
	 * Where the settings were read from, or null when no file was found.
	 */
	public URL getPropertyURL()
	{
		return propertyURL;
	}

	/**
	 * Replaces all settings by those of the given file, or of the class path resource of that
	 * name when there is no such file. Settings changed in memory are dropped.
	 */
	public void setPropertyFilePath(String path)
	{
		File f = new File(path);
		load(f.isFile() ? toURL(f) : ComponentProperties.class.getResource(path.startsWith("/") ? path : "/" + path));
	}

	private synchronized void load(URL url)
	{
		Properties p = new Properties();
		if (url != null)
		{
			try (InputStream in = url.openStream())
			{
				p.load(in);
			}
			catch (IOException e)
			{
				// Logging is set up from these settings, so the problem can only go to stderr.
				System.err.println("Could not read " + componentName + " properties from " + url + ": " + e);
			}
		}
		properties = p;
		propertyURL = url;
	}

	private static URL toURL(File f)
	{
		try
		{
			return f.getAbsoluteFile().toURI().toURL();
		}
		catch (MalformedURLException e)
		{
			throw new IllegalArgumentException(f.toString(), e);
		}
	}

	/**
	 * The settings themselves; changes to them are seen by later lookups.
	 */
	public Properties getProperties()
	{
		return properties;
	}

	public String getProperty(String key)
	{
		return properties.getProperty(key);
	}

	public String getProperty(String key, String defaultValue)
	{
		return properties.getProperty(key, defaultValue);
	}

	/**
	 * A missing value or one that is not a whole number gives the default.
	 */
	public int getProperty(String key, int defaultValue)
	{
		String v = properties.getProperty(key);
		if (v == null)
			return defaultValue;
		try
		{
			return Integer.parseInt(v.trim());
		}
		catch (NumberFormatException e)
		{
			System.err.println("Property " + key + " of " + componentName + " is not a number: '" + v + "'. Using "
				+ defaultValue);
			return defaultValue;
		}
	}

	/**
	 * A value counts as true only when it is "true", ignoring case and surrounding blanks.
	 */
	public boolean getProperty(String key, boolean defaultValue)
	{
		String v = properties.getProperty(key);
		return (v == null) ? defaultValue : Boolean.parseBoolean(v.trim());
	}

	/**
	 * Sets one setting (a null value removes it). With save, the settings are also written back to
	 * the file they came from, which must be a file, not a class path resource in a jar.
	 */
	public synchronized void changeProperty(String key, String value, boolean save)
	{
		if (value == null)
			properties.remove(key);
		else
			properties.setProperty(key, value);
		if (!save)
			return;
		if (propertyURL == null || !"file".equals(propertyURL.getProtocol()))
			throw new IllegalStateException("No " + componentName + " properties file to save to: " + propertyURL);
		try (OutputStream out = new FileOutputStream(new File(URI.create(propertyURL.toString()))))
		{
			properties.store(out, componentName + " properties");
		}
		catch (IOException e)
		{
			throw new UncheckedIOException("Could not save " + propertyURL, e);
		}
	}

}
