package com.ibm.watson.dsm.platform.messaging.memory;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.messaging.AbstractMessageSender;
import com.ibm.watson.dsm.platform.messaging.IMessage;

import java.io.IOException;
import java.net.URI;

import com.ibm.watson.pml.util.ClassUtilities;

/**
 * Delivers to a {@link MemoryMessageReceiver} of this JVM. The receiver gets copies of the source
 * and message, as it would over a network, so neither side sees the other's later changes.
 */
public class MemoryMessageSender extends AbstractMessageSender {

	/**
	 * @return false if no started receiver has the destination URI
	 */
	@Override
	public boolean sendMessage(URI dest, IApplicationDescriptor source, IMessage msg) throws DSMException {
		MemoryMessageReceiver receiver = MemoryMessageReceiver.getStartedReceiver(dest);
		if (receiver == null)
			return false;
		Object[] copy = (Object[]) copy(new Object[] { source, msg });
		receiver.deliver((IApplicationDescriptor) copy[0], (IMessage) copy[1]);
		return true;
	}

	private static Object copy(Object o) throws DSMException {
		try {
			byte[] data = ClassUtilities.serialize(o);
			return ClassUtilities.deserialize(data, 0, data.length);
		} catch (IOException | ClassNotFoundException e) {
			throw new DSMException("Could not copy message: " + e.getMessage(), e);
		}
	}
}
