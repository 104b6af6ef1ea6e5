package com.ibm.arena.repository;

import com.ibm.arena.common.ArenaException;

/**
 * Raised by repositories when an operation on the stored items fails.
 */
public class RepositoryException extends ArenaException
{
	private static final long serialVersionUID = -2402755311954616233L;

	public RepositoryException(String msg)
	{
		super(msg);
	}

	public RepositoryException(Throwable t)
	{
		super(t);
	}

	public RepositoryException(String msg, Throwable t)
	{
		super(msg, t);
	}

}
