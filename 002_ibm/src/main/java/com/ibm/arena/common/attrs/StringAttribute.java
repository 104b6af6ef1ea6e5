/*
 * Holds a string value whose text form is the value unchanged; hash and equality combine the base
 * class's result with a null-aware comparison of the value.
 */
package com.ibm.arena.common.attrs;

/**
 * Attribute holding a string; its parsable form is the string itself.
 */
public class StringAttribute extends Attribute
{
	private static final long serialVersionUID = -5281943610271865330L;

	protected String value;

	public StringAttribute()
	{
		super();
	}

	public StringAttribute(String name, String value)
	{
		super(name);
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}

	public String getParsableValue()
	{
		return value;
	}

	public boolean setFromParsableValue(String parsableValue)
	{
		// Accepts any text, null included, so it never returns false.
		value = parsableValue;
		return true;
	}

	@Override
	public int hashCode()
	{
		return 31 * super.hashCode() + ((value == null) ? 0 : value.hashCode());
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!super.equals(obj))
			return false;
		// The cast runs only after super.equals returned true.
		String v = ((StringAttribute) obj).value;
		return (value == null) ? v == null : value.equals(v);
	}

}
