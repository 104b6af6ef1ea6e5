package com.ibm.watson.dsm.platform.messaging.network;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.DSMLogger;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.messaging.AbstractMessageReceiver;
import com.ibm.watson.dsm.platform.messaging.IMessage;
import com.ibm.watson.dsm.util.HostAddress;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Objects;

/**
 * Receives messages over TCP at network://&lt;host&gt;:&lt;port&gt;, the host being
 * {@link HostAddress#getLocalIPAddress()}. Each message comes on its own connection as the source
 * descriptor followed by the message; connections are read one after another, so messages from
 * one sender arrive in the order sent.
 */
public class NetworkMessageReceiver extends AbstractMessageReceiver {

	public static final String URI_SCHEME = "network";

	/** A connection silent this long is dropped, so the next one is read; stop() waits as long. */
	private static final int READ_TIMEOUT_MSEC = 5000;

	/**
	 * Classes a message may hold: the platform's, the JDK's and those the JVM-wide filter
	 * (jdk.serialFilter) allows, which is where an application names the packages of its own beans.
	 */
	private static final ObjectInputFilter CLASS_FILTER = ObjectInputFilter.rejectUndecidedClass(ObjectInputFilter.merge(
			ObjectInputFilter.Config.createFilter("com.ibm.watson.**;java.**"),
			Objects.requireNonNullElse(ObjectInputFilter.Config.getSerialFilter(), info -> ObjectInputFilter.Status.UNDECIDED)));

	private int port;
	private String host;
	private volatile ServerSocket serverSocket;
	private Thread acceptor;

	/** Listens on a free port, kept across restarts. */
	public NetworkMessageReceiver() {
		this(0);
	}

	public NetworkMessageReceiver(int port) {
		super();
		this.port = port;
	}

	public static URI getTransportTarget(String host, int port) throws DSMException {
		try {
			return new URI(URI_SCHEME, null, host, port, null, null, null);
		} catch (URISyntaxException e) {
			throw new DSMException("Could not make network URI for " + host + ":" + port, e);
		}
	}

	@Override
	public synchronized void start() throws DSMException {
		try {
			host = HostAddress.getLocalIPAddress();
			ServerSocket ss = new ServerSocket();
			try {
				ss.setReuseAddress(true);
				ss.bind(new InetSocketAddress(InetAddress.getByName(host), port));
			} catch (IOException e) {
				try {
					ss.close();
				} catch (IOException ce) {
				}
				throw e;
			}
			port = ss.getLocalPort();
			serverSocket = ss;
		} catch (UnknownHostException e) {
			throw new DSMException("Could not resolve the local host address", e);
		} catch (IOException e) {
			throw new DSMException("Could not listen on " + host + ":" + port + ": " + e.getMessage(), e);
		}
		super.start();
		final ServerSocket ss = serverSocket;
		acceptor = new Thread(new Runnable() {
			public void run() {
				accept(ss);
			}
		}, "Network message receiver on port " + port);
		acceptor.setDaemon(true);
		acceptor.start();
	}

	@Override
	public synchronized void stop() throws DSMException {
		ServerSocket ss = serverSocket;
		serverSocket = null;
		try {
			if (ss != null)
				ss.close();
		} catch (IOException e) {
		}
		if (acceptor != null && acceptor != Thread.currentThread()) {
			try {
				acceptor.join(5000);
			} catch (InterruptedException e) {
			}
		}
		acceptor = null;
		super.stop();
	}

	private void accept(ServerSocket ss) {
		while (serverSocket == ss) {
			IApplicationDescriptor src;
			IMessage msg;
			try (Socket s = ss.accept()) {
				s.setSoTimeout(READ_TIMEOUT_MSEC);
				ObjectInputStream in = new ObjectInputStream(s.getInputStream());
				in.setObjectInputFilter(CLASS_FILTER);
				src = (IApplicationDescriptor) in.readObject();
				msg = (IMessage) in.readObject();
			} catch (IOException | ClassNotFoundException | ClassCastException e) {
				if (serverSocket == ss)
					DSMLogger.logger.warning("Could not read message on port ", port, ": ", e);
				continue;
			}
			try {
				if (isStarted())
					notifyListeners(src, msg);
			} catch (RuntimeException e) {
				DSMLogger.logger.warning("Could not deliver message from ", src, ": ", e.getMessage());
			}
		}
	}

	@Override
	public URI getTransportTarget() throws DSMException {
		if (host == null) {
			try {
				host = HostAddress.getLocalIPAddress();
			} catch (UnknownHostException e) {
				throw new DSMException("Could not resolve the local host address", e);
			}
		}
		return getTransportTarget(host, port);
	}
}
