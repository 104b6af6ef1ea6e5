package com.ibm.watson.pml.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a main class in a JVM of its own, with the test class path, as its README command does.
 */
public class JavaProgram
{
	public final int exitCode;
	public final String output;

	private JavaProgram(int exitCode, String output)
	{
		this.exitCode = exitCode;
		this.output = output;
	}

	/** Starts "java [jvmArgs] mainClass [args]" in dir, stderr joined to stdout. */
	public static Process start(File dir, List<String> jvmArgs, String mainClass, String... args) throws IOException
	{
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("-cp");
		cmd.add(absoluteClassPath());
		cmd.addAll(jvmArgs);
		cmd.add(mainClass);
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
	}

	/** Runs the program to its end (at most two minutes). */
	public static JavaProgram run(File dir, List<String> jvmArgs, String mainClass, String... args)
		throws IOException, InterruptedException
	{
		Process p = start(dir, jvmArgs, mainClass, args);
		p.getOutputStream().close();
		String out = read(p.getInputStream());
		if (!p.waitFor(2, TimeUnit.MINUTES))
			p.destroyForcibly();
		return new JavaProgram(p.exitValue(), out);
	}

	private static String read(InputStream in) throws IOException
	{
		return new String(in.readAllBytes(), Charset.defaultCharset());
	}

	/** The test class path with each entry made absolute, so it holds in any working folder. */
	private static String absoluteClassPath()
	{
		StringBuilder b = new StringBuilder();
		for (String e : System.getProperty("java.class.path").split(File.pathSeparator))
		{
			if (b.length() > 0)
				b.append(File.pathSeparator);
			b.append(new File(e).getAbsolutePath());
		}
		return b.toString();
	}
}
