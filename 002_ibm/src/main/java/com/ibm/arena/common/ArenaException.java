/*
 * Checked exception carrying a message, a cause or both; range parsing and attribute index lookups
 * throw it.
 */
package com.ibm.arena.common;

public class ArenaException extends Exception
{
	private static final long serialVersionUID = -4958188843491844003L;

	public ArenaException(Throwable t)
	{
		super(t);
	}

	public ArenaException(String msg, Throwable t)
	{
		super(msg,t);
	}

	public ArenaException(String msg)
	{
		super(msg);
	}

}
