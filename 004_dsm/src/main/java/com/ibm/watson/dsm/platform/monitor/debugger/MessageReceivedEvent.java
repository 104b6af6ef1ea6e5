/*
 * Event for a message arriving at an application: the event source is the receiver, and appDesc
 * holds the sender.
 */
package com.ibm.watson.dsm.platform.monitor.debugger;

import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.messaging.IMessage;

public class MessageReceivedEvent extends MessageEvent 
{
	private static final long serialVersionUID = -8039609928214051191L;

	public MessageReceivedEvent(String statusMessage, boolean isSystemEvent, IApplicationDescriptor eventSource, IApplicationDescriptor src, IMessage msg) 
	{
		super(statusMessage, isSystemEvent, eventSource, src, msg);
	}

	/**
	 * Returns the src descriptor that was passed to the constructor.
	 */
	public IApplicationDescriptor getMessageSender() 
	{
		return appDesc;
	}

	/**
	 * The receiving application is the event source itself, so no separate field holds it.
	 */
	public IApplicationDescriptor getMessageDestination() 
	{
		return getEventSource();
	}

	@Override
	public IMessage getMessage() 
	{
		return  super.getMessage();
	}
}
