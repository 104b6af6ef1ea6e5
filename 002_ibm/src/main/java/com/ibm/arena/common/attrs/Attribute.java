package com.ibm.arena.common.attrs;

import java.io.Serializable;

/**
 * A named value that can be written as text and read back. Subclasses hold the value and give its
 * parsable form; two attributes are equal when they have the same class and name, and subclasses
 * add their value to that.
 */
public abstract class Attribute implements Serializable, Cloneable
{
	private static final long serialVersionUID = 2284372637418294419L;

	protected String name;

	/**
	 * When true, the parsable value is a regular expression that lookups match against stored
	 * values instead of comparing them exactly.
	 */
	protected boolean valueRegex = false;

	public Attribute()
	{
	}

	public Attribute(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean isValueRegex()
	{
		return valueRegex;
	}

	/**
	 * The value as text that setFromParsableValue accepts.
	 */
	public abstract String getParsableValue();

	/**
	 * Sets the value from its parsable text; returns false, leaving the value unchanged, when the
	 * text does not parse.
	 */
	public abstract boolean setFromParsableValue(String parsableValue);

	public String toString()
	{
		return name + "=" + getParsableValue();
	}

	@Override
	public int hashCode()
	{
		return 31 + ((name == null) ? 0 : name.hashCode());
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Attribute other = (Attribute) obj;
		return (name == null) ? other.name == null : name.equals(other.name);
	}

}
