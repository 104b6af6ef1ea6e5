/*
 * Runs the shared transport tests against an in-memory receiver with the default counts.
 */
package com.ibm.watson.dsm.platform.messaging;

import com.ibm.watson.dsm.platform.messaging.memory.MemoryMessageReceiver;

public class MemoryTupleSenderReceiverTest extends
    AbstractTupleSenderReceiverTest
{
	@Override
  protected IMessageReceiver getReceiver()
	{
		return new MemoryMessageReceiver();
	}
}
