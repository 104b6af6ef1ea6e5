/*
 * Holds an int value and turns it into decimal text and back; hash and equality combine the base
 * class's result with the value.
 */
package com.ibm.arena.common.attrs;

/**
 * Attribute holding an int; its parsable form is the decimal number.
 */
public class IntAttribute extends Attribute
{
	private static final long serialVersionUID = 7716308824021157652L;

	protected int value;

	public IntAttribute()
	{
		super();
	}

	public IntAttribute(String name, int value)
	{
		super(name);
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}

	public String getParsableValue()
	{
		return Integer.toString(value);
	}

	public boolean setFromParsableValue(String parsableValue)
	{
		if (parsableValue == null)
			return false;
		try
		{
			// Trims first, so " 42 " sets 42; text like "4x" throws, which keeps the old value and
			// returns false.
			value = Integer.parseInt(parsableValue.trim());
			return true;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	@Override
	public int hashCode()
	{
		return 31 * super.hashCode() + value;
	}

	@Override
	public boolean equals(Object obj)
	{
		return super.equals(obj) && value == ((IntAttribute) obj).value;
	}

}
