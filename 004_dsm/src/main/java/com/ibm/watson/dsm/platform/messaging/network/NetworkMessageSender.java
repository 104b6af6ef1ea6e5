package com.ibm.watson.dsm.platform.messaging.network;

import com.ibm.watson.dsm.DSMLogger;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.messaging.AbstractMessageSender;
import com.ibm.watson.dsm.platform.messaging.IMessage;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.URI;

/**
 * Sends a message to a {@link NetworkMessageReceiver} over a new TCP connection.
 */
public class NetworkMessageSender extends AbstractMessageSender {

	/**
	 * @return false if the receiver could not be reached or the message not written
	 */
	@Override
	public boolean sendMessage(URI dest, IApplicationDescriptor source, IMessage msg) {
		try (Socket s = new Socket(dest.getHost(), dest.getPort());
				ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream())) {
			out.writeObject(source);
			out.writeObject(msg);
			out.flush();
			return true;
		} catch (IOException e) {
			DSMLogger.logger.warning("Could not send message to ", dest, ": ", e.getMessage());
			return false;
		}
	}
}
