/*
 * Base for message monitor events. It carries the message and a second application descriptor, the
 * party other than the event source. Subclasses expose that descriptor as either the sender or the
 * destination, depending on the message's direction.
 */
package com.ibm.watson.dsm.platform.monitor.debugger;

import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.messaging.IMessage;
import com.ibm.watson.dsm.platform.monitor.AbstractMonitorEvent;
import com.ibm.watson.dsm.platform.monitor.IMonitorEvent;

public class MessageEvent extends AbstractMonitorEvent implements
		IMonitorEvent 
{
	private static final long serialVersionUID = 6873232710126646330L;
	
	private final IMessage message;
	protected final IApplicationDescriptor appDesc;

	public IMessage getMessage() 
	{
		return message;
	}

	/**
	 * The constructor is package-private, so only subclasses in this package can build these
	 * events. The second descriptor is stored in appDesc.
	 */
	MessageEvent(String statusMessage, boolean isSystemMessage, IApplicationDescriptor eventSource, IApplicationDescriptor appDesc, IMessage msg) 
	{
		super(eventSource, statusMessage, isSystemMessage);
		this.message = msg;
		this.appDesc = appDesc;
	}
}
