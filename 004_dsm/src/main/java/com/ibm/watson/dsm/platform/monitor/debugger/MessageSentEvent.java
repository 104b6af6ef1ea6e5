/*
 * Event for a message leaving an application, the mirror of the received event: the event source
 * is the sender, and appDesc holds the destination.
 */
package com.ibm.watson.dsm.platform.monitor.debugger;

import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.messaging.IMessage;

public class MessageSentEvent extends MessageEvent 
{
	public MessageSentEvent(String statusMessage, boolean isSystemMessage, IApplicationDescriptor src, IApplicationDescriptor dest, IMessage msg) 
	{
		super(statusMessage, isSystemMessage, src, dest, msg);
	}

	/**
	 * Returns the dest descriptor that was passed to the constructor.
	 */
	public IApplicationDescriptor getMessageDestination() 
	{
		return appDesc;
	}

	/**
	 * The sender is the event source, which is the src argument given to the constructor.
	 */
	public IApplicationDescriptor getMessageSource() 
	{
		return getEventSource();
	}

	@Override
	public IMessage getMessage() 
	{
		return super.getMessage();
	}

	private static final long serialVersionUID = 4735594639873448639L;

}
