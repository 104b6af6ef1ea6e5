/*
 * Routes a message addressed to a dual-mode target. Each localid parameter is first tried as an
 * in-JVM memory target, and only if none accepts the message does it go over the network.
 */
package com.ibm.watson.dsm.platform.messaging.dual;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.messaging.AbstractMessageSender;
import com.ibm.watson.dsm.platform.messaging.IMessage;
import com.ibm.watson.dsm.platform.messaging.MessageSenderRegistry;
import com.ibm.watson.dsm.platform.messaging.memory.MemoryMessageReceiver;
import com.ibm.watson.dsm.platform.messaging.network.NetworkMessageReceiver;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Sends to a {@link DualModeMessageReceiver}: in memory when its memory receiver is started in
 * this JVM, otherwise over the network.
 */
public class DualModeMessageSender extends AbstractMessageSender {

	@Override
	public boolean sendMessage(URI dest, IApplicationDescriptor source, IMessage msg) throws DSMException {
		String query = dest.getQuery();
		String prefix = DualModeMessageReceiver.LOCAL_ID + "=";
		if (query != null) {
			for (String param : query.split("&")) {
				if (param.startsWith(prefix)) {
					URI memory;
					try {
						memory = new URI(MemoryMessageReceiver.URI_SCHEME, "localhost", "/" + param.substring(prefix.length()), null);
					} catch (URISyntaxException e) {
						throw new DSMException("Bad " + prefix + " in " + dest, e);
					}
					// A false result falls through to the next parameter and then to the network.
					// For example, the memory sender returns false when no started memory receiver
					// has that id.
					if (MessageSenderRegistry.getSender(memory).sendMessage(memory, source, msg))
						return true;
				}
			}
		}
		// Only the host and port of the dual-mode URI are reused; its path and query are dropped.
		URI network = NetworkMessageReceiver.getTransportTarget(dest.getHost(), dest.getPort());
		return MessageSenderRegistry.getSender(network).sendMessage(network, source, msg);
	}
}
