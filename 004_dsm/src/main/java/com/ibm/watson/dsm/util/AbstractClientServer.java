package com.ibm.watson.dsm.util;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.DSMProperties;
import com.ibm.watson.pml.util.ComponentLogger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sends a datagram built by {@link #getOutboundPacketData()} every sending interval (or sooner
 * after {@link #sendSoon()}) and hands each datagram received to {@link #processPacketData(Object)}
 * and then to the listeners.
 * <p>
 * A null (broadcast) or multicast address given to the constructor is replaced by the address in
 * property {@value #LOCAL_ADDRESS_PROPERTY} (default {@value #DEFAULT_LOCAL_ADDRESS}), so packets
 * stay on this host. Instances of this JVM that receive on the same port share one socket and
 * each gets every datagram.
 *
 * @param <L> listener type
 * @param <D> object carried by a datagram
 * @param <U> static user data kept with each listener
 */
public abstract class AbstractClientServer<L, D, U> extends AbstractListenerManager<L, D, U, Object> {

	public static final String LOCAL_ADDRESS_PROPERTY = "clientserver.local.address";
	public static final String DEFAULT_LOCAL_ADDRESS = "127.0.0.1";
	private static final int MAX_PACKET_SIZE = 65507;

	private final String sendAddress, receiveAddress;
	private final int sendPort, receivePort;
	private volatile int intervalMsec;
	protected final List<InetAddress> fromAddresses;
	protected final ComponentLogger logger;

	private volatile boolean started = false;
	private final Object sendLock = new Object();
	private boolean sendNow = false;
	private DatagramSocket senderSocket;
	private Thread senderThread;
	private Receiver receiver;

	protected AbstractClientServer(String sendAddress, int sendPort, String receiveAddress, int receivePort,
			int intervalMsec, List<InetAddress> fromAddresses, ComponentLogger logger) {
		this.sendAddress = sendAddress;
		this.sendPort = sendPort;
		this.receiveAddress = receiveAddress;
		this.receivePort = receivePort;
		this.intervalMsec = intervalMsec;
		this.fromAddresses = fromAddresses;
		this.logger = logger;
	}

	/** @return the address itself, or the local address setting for a null or multicast one. */
	private static InetAddress toLocal(String address) throws UnknownHostException {
		InetAddress a = address == null ? null : InetAddress.getByName(address);
		if (a == null || a.isMulticastAddress())
			a = InetAddress.getByName(DSMProperties.instance().getProperty(LOCAL_ADDRESS_PROPERTY, DEFAULT_LOCAL_ADDRESS).trim());
		return a;
	}

	/**
	 * @throws DSMException if no sender socket can be made
	 */
	public synchronized void start() throws UnknownHostException, DSMException {
		if (started)
			return;
		final InetAddress target = toLocal(sendAddress);
		senderSocket = getSenderSocket();
		if (senderSocket == null)
			throw new DSMException("Could not create a sender socket");
		synchronized (receivers) {
			receiver = receivers.get(receivePort);
			if (receiver == null) {
				DatagramSocket socket;
				try {
					socket = getReceiverSocket(toLocal(receiveAddress).getHostAddress(), receivePort);
				} catch (UnknownHostException e) {
					senderSocket.close();
					senderSocket = null;
					throw e;
				}
				if (socket != null) {
					receiver = new Receiver(socket);
					receivers.put(receivePort, receiver);
					Thread t = new Thread(receiver, "Datagram receiver on port " + receivePort);
					t.setDaemon(true);
					t.start();
				}
			}
			if (receiver != null)
				receiver.servers.add(this);
			else
				logger.severe("No receiver socket on port ", receivePort, "; packets will not be received");
		}
		started = true;
		final DatagramSocket socket = senderSocket;
		senderThread = new Thread(new Runnable() {
			public void run() {
				send(socket, target);
			}
		}, getClass().getSimpleName() + " sender");
		senderThread.setDaemon(true);
		senderThread.start();
	}

	public synchronized void stop() {
		if (!started)
			return;
		started = false;
		synchronized (sendLock) {
			sendLock.notifyAll();
		}
		synchronized (receivers) {
			if (receiver != null && receiver.servers.remove(this) && receiver.servers.isEmpty()) {
				receivers.remove(receivePort);
				receiver.socket.close();
			}
			receiver = null;
		}
		if (senderSocket != null)
			senderSocket.close();
		if (senderThread != null && senderThread != Thread.currentThread()) {
			try {
				senderThread.join(1000);
			} catch (InterruptedException e) {
			}
		}
		senderSocket = null;
		senderThread = null;
	}

	public boolean isStarted() {
		return started;
	}

	public int getSendingInterval() {
		return intervalMsec;
	}

	public void setSendingInterval(int msec) {
		intervalMsec = msec;
		synchronized (sendLock) {
			sendLock.notifyAll();
		}
	}

	/** Asks the sender to send at once instead of at the end of the current interval. */
	public void sendSoon() {
		synchronized (sendLock) {
			sendNow = true;
			sendLock.notifyAll();
		}
	}

	private void send(DatagramSocket socket, InetAddress target) {
		while (started) {
			try {
				byte[] data = getOutboundPacketData();
				if (data != null)
					socket.send(new DatagramPacket(data, data.length, target, sendPort));
			} catch (IOException e) {
				if (started)
					logger.warning("Could not send packet to ", target, ":", sendPort, ": ", e.getMessage());
			} catch (RuntimeException e) {
				logger.severe("Could not build outbound packet: ", e);
			}
			synchronized (sendLock) {
				long end = System.currentTimeMillis() + intervalMsec;
				long wait;
				while (started && !sendNow && (wait = end - System.currentTimeMillis()) > 0) {
					try {
						sendLock.wait(wait);
					} catch (InterruptedException e) {
					}
					end = Math.min(end, System.currentTimeMillis() + intervalMsec);
				}
				sendNow = false;
			}
		}
	}

	/**
	 * One socket per receiving port in this JVM, shared by every started instance on that port, so
	 * that each of them gets every datagram (as each member of a multicast group would).
	 */
	private static final Map<Integer, Receiver> receivers = new HashMap<Integer, Receiver>();

	private static class Receiver implements Runnable {
		final DatagramSocket socket;
		final List<AbstractClientServer<?, ?, ?>> servers = new CopyOnWriteArrayList<AbstractClientServer<?, ?, ?>>();

		Receiver(DatagramSocket socket) {
			this.socket = socket;
		}

		public void run() {
			byte[] buffer = new byte[MAX_PACKET_SIZE];
			while (!socket.isClosed()) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				try {
					socket.receive(packet);
				} catch (IOException e) {
					continue;
				}
				for (AbstractClientServer<?, ?, ?> s : servers)
					s.received(packet);
			}
		}
	}

	private void received(DatagramPacket packet) {
		try {
			D data = packetDataToObject(packet.getData(), packet.getLength());
			if (data != null) {
				processPacketData(data);
				notifyListeners(data, null);
			}
		} catch (IOException e) {
			logger.warning("Ignoring unreadable packet from ", packet.getAddress(), ": ", e.getMessage());
		} catch (RuntimeException e) {
			logger.severe("Could not process packet: ", e);
		}
	}

	/** @return the data to send this interval, or null to send nothing. */
	protected abstract byte[] getOutboundPacketData();

	protected abstract D packetDataToObject(byte[] packetData, int length) throws IOException;

	protected abstract void processPacketData(D dynamicCallbackData);

	protected abstract DatagramSocket getReceiverSocket(String receivingAddress, int receivingPort);

	protected abstract DatagramSocket getSenderSocket();
}
