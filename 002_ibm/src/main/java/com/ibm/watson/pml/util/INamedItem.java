package com.ibm.watson.pml.util;

/**
 * This is an interface for objects that have an associated name.
 * 
 * 
 */
public interface INamedItem
{
	/**
	 * Returns the name associated with this object.
	 */
	public String getName();
}
