package com.ibm.watson.pml.spl.transformation;

public class PolicyTransformException
		extends
			Exception
{
	/**
	 * <p>This constructor creates a new exception with a given message.</p>
	 *
	 * @param msg Message describing the exception.
	 */
	public PolicyTransformException(String msg)
	{
		super(msg);
	}
	
	/**
	 * Keep this value so that exceptions serialized earlier still deserialize.
	 */
	private static final long serialVersionUID = 2968182691637673080L;
}
