/*
 * Runs the shared transport tests against a network receiver, cutting the multithreaded test to 5
 * threads of 100 messages each.
 */
package com.ibm.watson.dsm.platform.messaging;

import com.ibm.watson.dsm.platform.messaging.network.NetworkMessageReceiver;

public class NetworkTupleSenderReceiverTest extends
    AbstractTupleSenderReceiverTest
{

	@Override
  protected IMessageReceiver getReceiver()
	{
		return new NetworkMessageReceiver();
	}
	
	@Override
	protected int getMessageSendCount()
	{
	  return 100;
	}
	
	@Override
	protected int getMessageSenderThreadCount()
	{
		return 5;
	}

}
