// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.exceptions.SPLException): any SPL
// parse or evaluation error.
package org.apache.imperius.spl.parser.exceptions;

public class SPLException extends Exception
{
	private static final long serialVersionUID = 1L;

	public SPLException(String message)
	{
		super(message);
	}
}
