/*
 * Base message holding a single UUID key; subclasses may pass null, as the one-shot query does.
 */
package com.ibm.watson.dsm.platform;

import com.ibm.watson.dsm.platform.messaging.IMessage;

import java.util.UUID;

class KeyedMessage implements IMessage {
	private static final long serialVersionUID = -4510482330085309689L;
	public final UUID uuid;
	
	public KeyedMessage(UUID uuid) {
		this.uuid = uuid;
	}
}
