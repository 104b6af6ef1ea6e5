package com.ibm.watson.dsm.platform.messaging.memory;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.messaging.AbstractMessageReceiver;
import com.ibm.watson.dsm.platform.messaging.IMessage;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Receives messages sent from within this JVM. Each receiver has a unique id in its
 * transport target, {@value #URI_SCHEME}://localhost/&lt;id&gt;, and can be reached while started.
 */
public class MemoryMessageReceiver extends AbstractMessageReceiver {

	public static final String URI_SCHEME = "memory";

	private static final Map<String, MemoryMessageReceiver> started = new ConcurrentHashMap<String, MemoryMessageReceiver>();

	private final String id = UUID.randomUUID().toString();

	public MemoryMessageReceiver() {
		super();
	}

	/** @return the started receiver with the given transport target, or null. */
	static MemoryMessageReceiver getStartedReceiver(URI target) {
		String path = target.getPath();
		return path == null ? null : started.get(path.startsWith("/") ? path.substring(1) : path);
	}

	void deliver(IApplicationDescriptor src, IMessage msg) {
		notifyListeners(src, msg);
	}

	@Override
	public void start() throws DSMException {
		super.start();
		started.put(id, this);
	}

	@Override
	public void stop() throws DSMException {
		started.remove(id);
		super.stop();
	}

	@Override
	public URI getTransportTarget() throws DSMException {
		try {
			return new URI(URI_SCHEME, "localhost", "/" + id, null);
		} catch (URISyntaxException e) {
			throw new DSMException("Could not make memory URI", e);
		}
	}
}
