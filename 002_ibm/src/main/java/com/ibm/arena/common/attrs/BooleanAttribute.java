/*
 * An Attribute holding a boolean that is written and read as "true" or "false"; equality and the
 * hash code add the value to whatever Attribute itself compares.
 */
package com.ibm.arena.common.attrs;

public class BooleanAttribute extends Attribute
{

	private static final long serialVersionUID = -27354268972292532L;

	protected boolean value = false;
	private static final String TRUE = "true";
	private static final String FALSE = "false";

	public BooleanAttribute()
	{
		super();
		value = false;
	}
	
	public BooleanAttribute(String name, boolean value)
	{
		super(name);
		this.value = value;
	}
	
	public void set(boolean newValue)
	{
		value = newValue;
	}
	
	public boolean booleanValue()
	{
		return value;
	}
	

	public String getParsableValue()
	{
		return value ? TRUE : FALSE;
	}

	public boolean setFromParsableValue(String parsableValue)
	{
		// Matching ignores case, so "TRUE" parses as true; any other text returns false and leaves
		// the value unchanged.
		if (TRUE.equalsIgnoreCase(parsableValue))
			value = true;
		else if (FALSE.equalsIgnoreCase(parsableValue))
			value = false;
		else
			return false;

		return true;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = super.hashCode();
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (value ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (!(obj instanceof BooleanAttribute))
			return false;
		BooleanAttribute other = (BooleanAttribute) obj;

		if (value != other.value)
			return false;
		return true;
	}

	
}
