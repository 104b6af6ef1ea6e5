package com.ibm.watson.dsm.platform.messaging;

import com.ibm.watson.dsm.platform.messaging.dual.DualModeMessageSender;
import com.ibm.watson.dsm.platform.messaging.memory.MemoryMessageReceiver;
import com.ibm.watson.dsm.platform.messaging.memory.MemoryMessageSender;
import com.ibm.watson.dsm.platform.messaging.network.NetworkMessageSender;

import java.net.URI;
import java.util.HashMap;

/**
 * Process-wide map from URI scheme to sender, built once when the class is loaded.
 */
public class MessageSenderRegistry
{
	/**
	 * A plain HashMap with no synchronization; registerSender writes to the same map that
	 * getSender reads.
	 */
	HashMap<String,IMessageSender> map = new HashMap<String,IMessageSender>();

	private static MessageSenderRegistry registry = new MessageSenderRegistry();
	
	/**
	 * Get the message sender based on some scheme of the URI passed in
	 * @param uri 
	 * @return an {@link IMessageSender} that can be used to transmit
	 * messages via the scheme of the supplied URI
	 */
	public static IMessageSender getSender(URI uri)
	{
		String scheme=uri.getScheme();
		// Returns null for a scheme with no sender; a URI without a scheme looks up the null key.
		return registry.map.get(scheme);
	}
	
	/**
	 * Register a new message sender that will be used when a URI is found
	 * that contains the associated scheme.
	 * @param uriScheme
	 * @param sender 
	 */
	public static void registerSender(String uriScheme, IMessageSender sender)
	{
		// Replaces any sender already mapped to the scheme, built-in ones included.
		registry.map.put(uriScheme, sender);
	}
	
	private MessageSenderRegistry() {
		//NOTE: if this code is moved, the imports at the top of the file
		// must be updated
		map.put("network", new NetworkMessageSender());
		map.put(MemoryMessageReceiver.URI_SCHEME, new MemoryMessageSender());
		map.put("dual-mode",new DualModeMessageSender());
	}
}
