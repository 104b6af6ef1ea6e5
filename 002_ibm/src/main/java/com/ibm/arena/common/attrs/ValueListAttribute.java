package com.ibm.arena.common.attrs;

import java.util.ArrayList;
import java.util.List;

/**
 * Attribute holding a list of values of one element type. Its parsable form is the elements' text
 * forms separated by commas; a comma or backslash inside an element is written with a backslash
 * before it. Subclasses give the text form of one element and parse one back.
 */
public abstract class ValueListAttribute extends Attribute
{
	private static final long serialVersionUID = 3811520297216655012L;

	private static final char SEPARATOR = ',';
	private static final char ESCAPE = '\\';

	protected Class elementType;
	protected List<Object> values = new ArrayList<Object>();

	protected ValueListAttribute(String name, Class elementType)
	{
		super(name);
		this.elementType = elementType;
	}

	/**
	 * The list itself, so callers may change it.
	 */
	public List<Object> getValues()
	{
		return values;
	}

	/**
	 * Text form of one element, or null when it has none.
	 */
	protected abstract String formatListElement(Object element);

	protected abstract Object parseListElement(String value);

	/**
	 * Elements without a text form are left out.
	 */
	public String getParsableValue()
	{
		StringBuilder b = new StringBuilder();
		boolean first = true;
		for (Object element : values)
		{
			String s = formatListElement(element);
			if (s == null)
				continue;
			if (!first)
				b.append(SEPARATOR);
			first = false;
			for (int i = 0; i < s.length(); i++)
			{
				char c = s.charAt(i);
				if (c == SEPARATOR || c == ESCAPE)
					b.append(ESCAPE);
				b.append(c);
			}
		}
		return b.toString();
	}

	/**
	 * Empty text gives an empty list. Returns false, leaving the list unchanged, when an element
	 * does not parse to the element type.
	 */
	public boolean setFromParsableValue(String parsableValue)
	{
		if (parsableValue == null)
			return false;
		List<Object> parsed = new ArrayList<Object>();
		if (parsableValue.length() > 0)
		{
			StringBuilder element = new StringBuilder();
			for (int i = 0; i < parsableValue.length(); i++)
			{
				char c = parsableValue.charAt(i);
				if (c == ESCAPE && i + 1 < parsableValue.length())
					element.append(parsableValue.charAt(++i));
				else if (c == SEPARATOR)
				{
					parsed.add(parseListElement(element.toString()));
					element.setLength(0);
				}
				else
					element.append(c);
			}
			parsed.add(parseListElement(element.toString()));
		}
		for (Object o : parsed)
		{
			if (o == null || (elementType != null && !elementType.isInstance(o)))
				return false;
		}
		values = parsed;
		return true;
	}

	@Override
	public int hashCode()
	{
		return 31 * super.hashCode() + values.hashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		return super.equals(obj) && values.equals(((ValueListAttribute) obj).values);
	}

}
