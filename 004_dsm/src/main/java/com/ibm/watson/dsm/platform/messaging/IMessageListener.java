package com.ibm.watson.dsm.platform.messaging;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;

/**
 * An interface used to react to messages being delivered
 *
 * 
 */
public interface IMessageListener
{
	/**
	 * This method is invoked when a new message has been delivered
	 * @param src the application who sent the message
	 * @param msg the message contents
	 * @throws DSMException
	 */
	public void newMessageArrived(IApplicationDescriptor src, IMessage msg) throws DSMException;
}
