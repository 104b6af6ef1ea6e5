/*
 * Puts a memory receiver and a network receiver behind one receiver. Both feed a single forwarding
 * listener that passes each message on to this object's listeners. The transport target merges the
 * network host and port with the memory id, so a sender in the same JVM can deliver in memory.
 */
package com.ibm.watson.dsm.platform.messaging.dual;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.messaging.AbstractMessageReceiver;
import com.ibm.watson.dsm.platform.messaging.IMessage;
import com.ibm.watson.dsm.platform.messaging.IMessageListener;
import com.ibm.watson.dsm.platform.messaging.IMessageReceiver;
import com.ibm.watson.dsm.platform.messaging.memory.MemoryMessageReceiver;
import com.ibm.watson.dsm.platform.messaging.network.NetworkMessageReceiver;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Receives both through an in-JVM (memory) receiver and a network receiver. Its transport target,
 * dual-mode://&lt;network host&gt;:&lt;network port&gt;/?localid=&lt;memory id&gt;, lets a
 * {@link DualModeMessageSender} in the same JVM deliver in memory and any other over the network.
 */
public class DualModeMessageReceiver extends AbstractMessageReceiver {

	public static final String URI_SCHEME = "dual-mode";
	static final String LOCAL_ID = "localid";

	private final IMessageReceiver memoryReceiver, networkReceiver;

	/**
	 * Registered on both inner receivers by the constructor. It drops any message that arrives
	 * while this outer receiver is not started, even if an inner receiver still delivers.
	 */
	private final IMessageListener forwarder = new IMessageListener() {
		public void newMessageArrived(IApplicationDescriptor src, IMessage msg) {
			if (isStarted())
				notifyListeners(src, msg);
		}
	};

	public DualModeMessageReceiver() {
		this(new MemoryMessageReceiver(), new NetworkMessageReceiver());
	}

	public DualModeMessageReceiver(IMessageReceiver memoryReceiver, IMessageReceiver networkReceiver) {
		super();
		this.memoryReceiver = memoryReceiver;
		this.networkReceiver = networkReceiver;
		memoryReceiver.addMessageListener(forwarder);
		networkReceiver.addMessageListener(forwarder);
	}

	@Override
	public void start() throws DSMException {
		// The outer receiver is marked started before the inner ones start. Otherwise the
		// forwarder would drop messages that arrive as soon as an inner receiver starts.
		super.start();
		memoryReceiver.start();
		networkReceiver.start();
	}

	@Override
	public void stop() throws DSMException {
		// Stops the inner receivers first and the outer state last, the reverse of start.
		memoryReceiver.stop();
		networkReceiver.stop();
		super.stop();
	}

	@Override
	public URI getTransportTarget() throws DSMException {
		URI net = networkReceiver.getTransportTarget();
		String localID = memoryReceiver.getTransportTarget().getPath().substring(1);
		try {
			return new URI(URI_SCHEME, null, net.getHost(), net.getPort(), "/", LOCAL_ID + "=" + localID, null);
		} catch (URISyntaxException e) {
			throw new DSMException("Could not make dual-mode URI", e);
		}
	}
}
