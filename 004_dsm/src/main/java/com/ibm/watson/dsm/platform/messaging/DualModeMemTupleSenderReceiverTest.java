/*
 * Runs the shared transport tests against a dual-mode receiver built from an in-memory receiver
 * and a network receiver, with the default message and thread counts.
 */
package com.ibm.watson.dsm.platform.messaging;

import com.ibm.watson.dsm.platform.messaging.dual.DualModeMessageReceiver;
import com.ibm.watson.dsm.platform.messaging.memory.MemoryMessageReceiver;
import com.ibm.watson.dsm.platform.messaging.network.NetworkMessageReceiver;

public class DualModeMemTupleSenderReceiverTest extends AbstractTupleSenderReceiverTest
{
	@Override
	protected IMessageReceiver getReceiver()
	{
		return new DualModeMessageReceiver(new MemoryMessageReceiver(),
		                                   new NetworkMessageReceiver());
	}

}
