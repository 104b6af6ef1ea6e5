package com.ibm.arena.repository.internal;

import com.ibm.arena.repository.IRepositoryItemID;

/**
 * Item id made of an int; its identifier is the decimal number.
 */
public class IntRepositoryItemID implements IRepositoryItemID
{
	private static final long serialVersionUID = -3950417839613725581L;

	public int id;

	public IntRepositoryItemID(int id)
	{
		this.id = id;
	}

	/**
	 * @throws NumberFormatException when the identifier is not a decimal int
	 */
	public IntRepositoryItemID(String identifier)
	{
		this.id = Integer.parseInt(identifier.trim());
	}

	public String getIdentifier()
	{
		return Integer.toString(id);
	}

	public String toString()
	{
		return getIdentifier();
	}

	@Override
	public int hashCode()
	{
		return id;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof IntRepositoryItemID && ((IntRepositoryItemID) obj).id == id;
	}

}
