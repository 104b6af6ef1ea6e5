package com.ibm.watson.pml.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Command line arguments read by name. An option is written "-name value", a flag "-name". Names
 * match whether they are written with or without leading dashes, both by the caller and on the
 * command line ("help", "-help" and "--help" are the same). Reading a flag, an option or the next
 * argument takes it out of the arguments, and getArgs returns what is left.
 */
public class CommandArgs
{
	private final List<String> args;

	public CommandArgs(String[] args)
	{
		this.args = (args == null) ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(args));
	}

	private static String bareName(String s)
	{
		int i = 0;
		while (i < s.length() && s.charAt(i) == '-')
			i++;
		return s.substring(i);
	}

	/**
	 * Position of the option or flag of that name, or -1.
	 */
	private int indexOf(String name)
	{
		String bare = bareName(name);
		for (int i = 0; i < args.size(); i++)
		{
			String a = args.get(i);
			if (a.startsWith("-") && bareName(a).equals(bare))
				return i;
		}
		return -1;
	}

	/**
	 * True, taking the flag out, when it is given.
	 */
	public boolean getFlag(String name)
	{
		int i = indexOf(name);
		if (i < 0)
			return false;
		args.remove(i);
		return true;
	}

	/**
	 * True when the option or flag is given; nothing is taken out.
	 */
	public boolean hasArgument(String name)
	{
		return indexOf(name) >= 0;
	}

	/**
	 * The value after the option, taking both out; null when the option is not given or has no
	 * value after it.
	 */
	public String getOption(String name)
	{
		int i = indexOf(name);
		if (i < 0)
			return null;
		args.remove(i);
		return (i < args.size()) ? args.remove(i) : null;
	}

	public String getOption(String name, String defaultValue)
	{
		String v = getOption(name);
		return (v == null) ? defaultValue : v;
	}

	/**
	 * The value after the option, which must be one of the allowed values (any value when allowed
	 * is null). When the value is optional, a word after the option that is not allowed is taken out
	 * and returned for the caller to refuse; with no word after it (nothing, or another option) the
	 * option is taken out alone and null is returned.
	 * 
	 * @throws IllegalArgumentException when a required value is missing or not allowed
	 */
	public String getOption(String name, String[] allowed, boolean valueOptional)
	{
		int i = indexOf(name);
		if (i < 0)
			return null;
		args.remove(i);
		String v = (i < args.size()) ? args.get(i) : null;
		if (v != null && (allowed == null && !valueOptional || allowed != null && Arrays.asList(allowed).contains(v) || valueOptional && !v.startsWith("-")))
			return args.remove(i);
		if (valueOptional)
			return null;
		throw new IllegalArgumentException("Option -" + bareName(name) + " needs a value"
			+ (allowed == null ? "" : " among " + Arrays.toString(allowed)) + (v == null ? "" : ", not '" + v + "'"));
	}

	/**
	 * Takes out and returns the first argument left that is not an option or flag.
	 * 
	 * @throws IllegalArgumentException when there is none and it is not optional
	 */
	public String nextArgument(boolean optional)
	{
		for (int i = 0; i < args.size(); i++)
		{
			if (!args.get(i).startsWith("-") || args.get(i).equals("-"))
				return args.remove(i);
		}
		if (optional)
			return null;
		throw new IllegalArgumentException("Missing argument");
	}

	/**
	 * The arguments not yet taken out, in their order.
	 */
	public String[] getArgs()
	{
		return args.toArray(new String[args.size()]);
	}

}
