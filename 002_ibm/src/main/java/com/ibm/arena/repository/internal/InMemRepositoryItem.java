package com.ibm.arena.repository.internal;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.arena.repository.IRepositoryItemID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A repository entry held in memory: its id, the stored object and its attributes.
 */
public class InMemRepositoryItem implements Serializable
{
	private static final long serialVersionUID = 6020356941542129466L;

	public IRepositoryItemID id;
	public Serializable object;
	public AttributeList attributes;

	public InMemRepositoryItem(IRepositoryItemID id, Serializable object, AttributeList attributes)
	{
		this.id = id;
		this.object = object;
		this.attributes = attributes;
	}

	/**
	 * A deep copy of the stored object made by serializing it and reading it back; strings and
	 * null are returned as they are, since they cannot be changed.
	 */
	public Serializable cloneObject()
	{
		if (object == null || object instanceof String)
			return object;
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(object);
			oos.close();
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
			return (Serializable) ois.readObject();
		}
		catch (IOException e)
		{
			throw new IllegalStateException("Could not copy repository item " + id.getIdentifier(), e);
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException("Could not copy repository item " + id.getIdentifier(), e);
		}
	}

}
