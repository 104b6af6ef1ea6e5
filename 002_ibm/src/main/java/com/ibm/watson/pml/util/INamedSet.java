package com.ibm.watson.pml.util;

import java.util.Set;

/**
 * This is an interface for named sets.
 * 
 * 
 **/
public interface INamedSet<T> extends Set<T>, INamedItem
{
	/**
	 * Sets the name of the set.
	 * 
	 * @param name
	 *            -The new name of the set.
	 **/
	public void setName(String name);

	/**
	 * Clones this set into a new set. The elements of the set are *not* cloned.
	 * 
	 * @return The cloned set.
	 **/
	public Object clone() throws CloneNotSupportedException;

}
