package com.ibm.arena.repository.file;

import com.ibm.arena.repository.RepositoryException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Writes objects to files with Java serialization and reads them back.
 */
public class FileRepositoryUtility
{

	/**
	 * Replaces the file's content with the serialized object.
	 */
	public static void serialize(File f, Object o) throws RepositoryException
	{
		try
		{
			ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
			try
			{
				oos.writeObject(o);
			}
			finally
			{
				oos.close();
			}
		}
		catch (IOException e)
		{
			throw new RepositoryException("Could not write " + f, e);
		}
	}

	/**
	 * Returns null when the file does not exist.
	 */
	public static Object deserialize(File f) throws RepositoryException
	{
		if (!f.exists())
			return null;
		try
		{
			ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(f)));
			try
			{
				return ois.readObject();
			}
			finally
			{
				ois.close();
			}
		}
		catch (IOException e)
		{
			throw new RepositoryException("Could not read " + f, e);
		}
		catch (ClassNotFoundException e)
		{
			throw new RepositoryException("Could not read " + f, e);
		}
	}

}
