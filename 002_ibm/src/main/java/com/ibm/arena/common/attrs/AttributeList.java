/*
 * An ordered list of Attribute objects that allows duplicates and adds lookups by name and by
 * equality. getAttribute and removeAttribute act on the first attribute with a name, while
 * replaceAttribute acts on every one. mergeAttributes builds on replaceAttribute, so incoming
 * attributes overwrite same-named ones. The comparison helpers rely on Attribute.equals to check
 * values.
 */
package com.ibm.arena.common.attrs;

import java.util.ArrayList;
import java.util.Iterator;

public class AttributeList extends ArrayList<Attribute> implements Cloneable
{
	private static final long serialVersionUID = 16304665969520879L;

	public String toString()
	{
		// Two attributes print as "[ a, b ]", and an empty list prints as "[  ]".
		StringBuffer b = new StringBuffer();
		
		Iterator<Attribute> iter = iterator();
		b.append("[ ");
		while (iter.hasNext())
		{
			Attribute a = iter.next();
			b.append(a.toString());
			if (iter.hasNext())
				b.append(", ");
		}
		
		b.append(" ]");
		
		return b.toString();
	}
	
	// is this subset of that
	public boolean isSubsetOf(AttributeList superSet)
	{
		int size = size();
		// Every attribute here must be found in superSet through has(), so an empty list is a
		// subset of any list.
		for (int i=0; i < size;i++)
		{
			Attribute a = (Attribute)get(i);
			if (!superSet.has(a))
				return false;
		}
		
		return true;
	}
	
	
	/**
	 * Only names present in both lists are compared. A same-named pair of different classes is
	 * skipped rather than counted as unequal, and names found in just one list are ignored.
	 */
	public boolean isIntersectionEqual(AttributeList attrs)
	{
		Iterator<Attribute> iter = attrs.iterator();
		while (iter.hasNext())
		{
			Attribute theirs = iter.next();
			Attribute ours = getAttribute(theirs.getName());
			if (ours != null)
				if (theirs.getClass() != ours.getClass())
					continue;
				else
					if (!theirs.equals(ours))
						return false;
		}
		
		return true;		
		
	}
	
	public boolean has(Attribute attr)
	{
		// A match is found by Attribute.equals rather than by identity.
		if (contains(attr))
			return true;
		else
		{
			Iterator<Attribute> iter = iterator();
			while (iter.hasNext())
			{
				Attribute a = iter.next();
				if (attr.equals(a))
					return true;
			}
			
			return false;
		}
	}
	
	// get an attribute by name
	public Attribute getAttribute(String name)
	{
		Iterator<Attribute> iter = iterator();
		while (iter.hasNext())
		{
			Attribute a = iter.next();
			if (a.getName().equals(name))
				return a;
		}
		
		return null;	
		
	}
	
	
	public boolean removeAttribute(String name)
	{
		Iterator<Attribute> iter = iterator();
		while (iter.hasNext())
		{
			Attribute a = iter.next();
			if (a.getName().equals(name))
			{
				iter.remove();
				return true;
			}
		}
		
		return false;
	}
	
	
	public void replaceAttribute(Attribute attr)
	{
		Iterator<Attribute> iter = iterator();
		String name = attr.getName();
		
		// Matches are collected first and removed afterwards, because removing from the list while
		// its iterator is open makes the iterator fail. The new attribute is then appended at the
		// end, so replacing an attribute moves it to the end.
		ArrayList<Attribute> toRemove = new ArrayList<Attribute>();
		
		while (iter.hasNext())
		{
			Attribute a = iter.next();
			if ( name.equals(a.getName()) )
				toRemove.add(a);
		}
		
		iter = toRemove.iterator();
		while (iter.hasNext())
			remove(iter.next());
		
		add(attr);
		
	}
	
	/**
	 * Attributes are applied in alist's order, so when alist holds a name twice the later one
	 * wins.
	 */
	public void mergeAttributes(AttributeList alist)
	{
		Iterator<Attribute> iter = alist.iterator();
		while (iter.hasNext())
		{
			Attribute a = iter.next();
			replaceAttribute(a);
		}
	}

}
