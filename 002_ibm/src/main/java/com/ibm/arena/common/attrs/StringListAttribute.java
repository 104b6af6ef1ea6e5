/*
 * A ValueListAttribute whose elements are strings: elements are written as they are, parsed with
 * surrounding whitespace trimmed, and any element that is not a string formats as null.
 */
package com.ibm.arena.common.attrs;

public class StringListAttribute extends ValueListAttribute
{
	private static final long serialVersionUID = -3530003920957226113L;

	protected StringListAttribute()
	{
		super(null,String.class);
	}
	
	public StringListAttribute(String name)
	{
		super(name,String.class);
	}

	protected String formatListElement(Object element)
	{
		if (! (element instanceof String))
			return null;
		return (String)element;
	}
	
	protected Object parseListElement(String value)
	{
		return value.trim();
	}


}
