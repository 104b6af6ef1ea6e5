/*
 * Stores a double and round-trips it through text; equality adds the exact number to Attribute's
 * class-and-name check.
 */
package com.ibm.arena.common.attrs;

/**
 * Attribute holding a floating point number; its parsable form is the number as Double writes it.
 */
public class FloatAttribute extends Attribute
{
	private static final long serialVersionUID = -1203581964732086418L;

	protected double value;

	public FloatAttribute()
	{
		super();
	}

	public FloatAttribute(String name, double value)
	{
		super(name);
		this.value = value;
	}

	public double getValue()
	{
		return value;
	}

	public String getParsableValue()
	{
		return Double.toString(value);
	}

	public boolean setFromParsableValue(String parsableValue)
	{
		if (parsableValue == null)
			return false;
		try
		{
			// Surrounding spaces are trimmed, and value is assigned only after a successful parse,
			// so bad text leaves it unchanged.
			value = Double.parseDouble(parsableValue.trim());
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
		return 31 * super.hashCode() + Double.hashCode(value);
	}

	@Override
	public boolean equals(Object obj)
	{
		// super.equals has already checked the class, so the cast cannot fail. Double.compare
		// treats NaN as equal to NaN and 0.0 as different from -0.0, matching Double.hashCode.
		return super.equals(obj) && Double.compare(value, ((FloatAttribute) obj).value) == 0;
	}

}
