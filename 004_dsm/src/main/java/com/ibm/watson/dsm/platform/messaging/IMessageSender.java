package com.ibm.watson.dsm.platform.messaging;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;

import java.net.URI;

/**
 * This is the interface from the platform to the transport used to send messages
 *
 * 
 */
public interface IMessageSender
{
	/**
	 * Send a message to the destination
	 * @param dest the endpoint to send a message to
	 * @param source the application sending the message
	 * @param msg the message contents
	 * @return true if the message was successfully delivered
	 * @throws DSMException 
	 */
	public boolean sendMessage(URI dest, IApplicationDescriptor source, IMessage msg) throws DSMException;
}
