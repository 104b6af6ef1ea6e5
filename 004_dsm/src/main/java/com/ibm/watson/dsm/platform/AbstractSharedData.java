/*
 * Base for serializable shared data that holds a fixed descriptor and answers application and name
 * requests by delegating to it, so the descriptor must be non-null for getApplication and getName
 * to work.
 */
package com.ibm.watson.dsm.platform;

import java.io.Serializable;

public abstract class AbstractSharedData<
	DESC extends ISharedDataDescriptor
>
	implements ISharedData<DESC>, Serializable
{
	private static final long serialVersionUID = 899355850351531662L;
	
	/** the data descriptor */
	protected final DESC descriptor;
	
	/**
	 * Constructor that sets the descriptor.
	 * 
	 * @param desc the data descriptor
	 */
	public AbstractSharedData(DESC desc)
	{
		this.descriptor = desc;
	}
	
	@Override
	public IApplicationDescriptor getApplication()
	{
		return this.descriptor.getApplication();
	}
	
	@Override
	public DESC getDescriptor()
	{
		return this.descriptor;
	}
	
	@Override
	public String getName()
	{
		return this.descriptor.getName();
	}
}
