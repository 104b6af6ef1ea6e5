/*
 * An item id held as a string; the no-argument constructor makes a random UUID string, and
 * equality and hash compare that string, treating two null ids as equal.
 */
package com.ibm.arena.repository.internal;

import com.ibm.arena.repository.IRepositoryItemID;

import java.util.UUID;

/**
 * Item id made of a UUID string, new and random unless given.
 */
public class UUIDRepositoryItemID implements IRepositoryItemID
{
	private static final long serialVersionUID = 1968335317027154839L;

	protected String id;

	public UUIDRepositoryItemID()
	{
		this(UUID.randomUUID().toString());
	}

	public UUIDRepositoryItemID(String id)
	{
		// Kept unchecked: it need not be in UUID form and may be null.
		this.id = id;
	}

	public String getIdentifier()
	{
		return id;
	}

	public String toString()
	{
		return id;
	}

	@Override
	public int hashCode()
	{
		return (id == null) ? 0 : id.hashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof UUIDRepositoryItemID))
			return false;
		String other = ((UUIDRepositoryItemID) obj).id;
		return (id == null) ? other == null : id.equals(other);
	}

}
