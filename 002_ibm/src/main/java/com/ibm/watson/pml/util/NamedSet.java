package com.ibm.watson.pml.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * A hash set with a name. Two named sets are equal when they have the same name and elements.
 */
public class NamedSet<T> extends HashSet<T> implements INamedSet<T>
{
	private static final long serialVersionUID = -1437802395213391163L;

	private String name;

	public NamedSet(String name)
	{
		this.name = name;
	}

	/**
	 * A null set gives an empty set.
	 */
	public NamedSet(String name, Set<T> elements)
	{
		this.name = name;
		if (elements != null)
			addAll(elements);
	}

	/**
	 * A null array gives an empty set.
	 */
	public NamedSet(String name, T[] elements)
	{
		this.name = name;
		if (elements != null)
			addAll(Arrays.asList(elements));
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * A copy with the same name and the same (not copied) elements.
	 */
	@Override
	public Object clone()
	{
		return super.clone();
	}

	@Override
	public int hashCode()
	{
		return 31 * super.hashCode() + ((name == null) ? 0 : name.hashCode());
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof NamedSet) || !super.equals(obj))
			return false;
		String other = ((NamedSet) obj).name;
		return (name == null) ? other == null : name.equals(other);
	}

}
