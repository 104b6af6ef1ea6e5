/*
 * An Attribute holding an optional lower and upper bound of a comparable type, written as
 * "(low...high)". Subclasses decide how a single bound is converted from and to text, through
 * boundToComparable and boundToString. This class handles the surrounding format, membership
 * tests, equality and hashing. A null bound means there is no limit on that side, and it is
 * written as an empty string.
 */
package com.ibm.arena.common.attrs;

import com.ibm.arena.common.ArenaException;

import java.text.MessageFormat;
import java.text.ParseException;

public abstract class RangeAttribute<T extends Comparable> extends Attribute
{
	private static final long serialVersionUID = -8258622260317366587L;

	protected T lowerBound = null;
	protected T upperBound = null;

	/**
	 * Built lazily on the first parse; it is transient, so a deserialized instance rebuilds it.
	 */
	transient MessageFormat rangeParser = null;
	private static final String format = "({0}...{1})";

	public RangeAttribute()
	{
		super();
	}
	
	public RangeAttribute(String n){ super(n); }
	
	public RangeAttribute(String name, T lowerBound, T upperBound)
	{
		super(name);
		this.lowerBound = lowerBound;
		this.upperBound = upperBound;
	}

	public RangeAttribute(String name, String value) throws ArenaException
	{
		super(name);
		// The constructor throws when the text does not parse, so a constructed instance always
		// holds a parsed range.
		if (!setFromParsableValue(value))
			throw new ArenaException(new StringBuilder().append("Could not set value of ").append(this.getClass().getName())
				.append(" from value '").append(value).append("'").toString());
	}
	

	public String getParsableValue()
	{
		String lb = (lowerBound == null) ? "" : boundToString(lowerBound);
		String ub = (upperBound == null) ? "" : boundToString(upperBound);
		// Bounds 1.2 and 2.0 give "(1.2...2.0)", and a missing lower bound gives "(...2.0)". The
		// arguments are strings, so MessageFormat applies no number formatting.
		return MessageFormat.format(format, new Object[]
			{ lb, ub });
	}

	public boolean setFromParsableValue(String parsableValue)
	{
		if (rangeParser == null)
			rangeParser = new MessageFormat(format);

		Object[] bounds;
		try
		{
			// The text between "(" and "..." becomes bounds[0], and the text between "..." and ")"
			// becomes bounds[1].
			bounds = rangeParser.parse(parsableValue);
		}
		catch (ParseException e)
		{
			return false;
		}

		T lb;
		T ub;
		try
		{
			// A bound the parser left null becomes no limit, while empty text goes to
			// boundToComparable, which decides how to treat it.
			if (bounds[0] != null)
				lb = boundToComparable((String) bounds[0]);
			else
				lb = null;

			if (bounds[1] != null)
				ub = boundToComparable((String) bounds[1]);
			else
				ub = null;
		}
		catch (NumberFormatException e)
		{
			// A conversion failure, such as VersionString on a non-numeric part, leaves both old
			// bounds in place, because they are assigned only after both bounds convert.
			return false;
		}

		lowerBound = lb;
		upperBound = ub;

		return true;

	}

	protected abstract T boundToComparable(String bound);

	protected abstract String boundToString(T bound);

	/**
	 * Bounds are inclusive: with (1.0...2.0), both 1.0 and 2.0 are in range and 2.1 is not. The
	 * value goes through boundToComparable, so it can throw the same conversion exceptions.
	 */
	public boolean isInRange(String value)
	{
		T val = boundToComparable(value);

		if (lowerBound != null)
		{
			if (lowerBound.compareTo(val) > 0)
				return false;
		}
		if (upperBound != null)
		{
			if (upperBound.compareTo(val) < 0)
				return false;
		}
		return true;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((lowerBound == null) ? 0 : lowerBound.hashCode());
		result = prime * result + ((upperBound == null) ? 0 : upperBound.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// The exact runtime class must match, so ranges of different subclasses never compare
		// equal.
		if (getClass() != obj.getClass())
			return false;
		RangeAttribute other = (RangeAttribute) obj;
		if (lowerBound == null)
		{
			if (other.lowerBound != null)
				return false;
		}
		else if (!lowerBound.equals(other.lowerBound))
			return false;
		if (upperBound == null)
		{
			if (other.upperBound != null)
				return false;
		}
		else if (!upperBound.equals(other.upperBound))
			return false;
		return true;
	}
	
	

}
