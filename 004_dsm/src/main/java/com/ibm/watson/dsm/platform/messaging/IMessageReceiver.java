package com.ibm.watson.dsm.platform.messaging;

import com.ibm.watson.dsm.DSMException;

import java.net.URI;

/**
 * The general interface used to receive messages
 * 
 */
public interface IMessageReceiver
{
	/**
	 * Add a new message listener to receive messages when they are
	 * delivered.
	 * @param listener
	 * @return returns true if the listener was added successfully
	 */
	public boolean addMessageListener(IMessageListener listener);
	
	/**
	 * Removes a previously added message listener.
	 * @param listener
	 * @return returns true if the listener was successfully removed
	 */
	public boolean removeMessageListener(IMessageListener listener);

	/**
	 * Has this receiver been started yet?
	 * @return true if the start() method has been invoked
	 */
	public boolean isStarted();
	
	/**
	 * Start/enable the message receiver. After this method is called the 
	 * receiver should be accepting new  messages. If {@link #isStarted()}
	 * returns true then this is illegal
	 * @exception DSMException
	 */	 
	public void start() throws DSMException;
	
	/**
	 * 
	 * Stop/disable the message receiver. After this method is called the
	 * receiver should no longer be accepting new messages and should release
	 * any resources for the transport. Existing notifications, however, must continue to be delivered until
	 * isStarted() returns false or the notification queue is empty
	 * @throws DSMException
	 */
	public void stop() throws DSMException;
		
	/**
	 * Return a URI to use as the destination to transmit messages to.
	 * 
	 * @return the destination URI of this receiver
	 * @throws DSMException
	 */
	public URI getTransportTarget() throws DSMException;
}
