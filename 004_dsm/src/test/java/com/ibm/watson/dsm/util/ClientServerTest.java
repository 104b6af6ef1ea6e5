package com.ibm.watson.dsm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.watson.dsm.platform.topology.TopologyLogger;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import org.junit.Test;

/**
 * A multicast address given to AbstractClientServer is replaced by the loopback setting, and all
 * instances of the JVM on one port hear each other.
 */
public class ClientServerTest {

	private static class Peer extends AbstractClientServer<Object, String, Object> {
		final String name;
		final Set<String> heard = new ConcurrentSkipListSet<String>();
		String receivingAddress;

		Peer(String name, int port) {
			super("224.0.2.233", port, "224.0.2.233", port, 50, null, TopologyLogger.logger);
			this.name = name;
		}

		@Override
		protected byte[] getOutboundPacketData() {
			return name.getBytes(StandardCharsets.UTF_8);
		}

		@Override
		protected String packetDataToObject(byte[] packetData, int length) throws IOException {
			return new String(packetData, 0, length, StandardCharsets.UTF_8);
		}

		@Override
		protected void processPacketData(String data) {
			heard.add(data);
		}

		@Override
		protected void callListener(Object listener, String data, Object userData, Object notifyData) {
		}

		@Override
		protected DatagramSocket getReceiverSocket(String address, int port) {
			receivingAddress = address;
			try {
				DatagramSocket s = new DatagramSocket(null);
				s.setReuseAddress(true);
				s.bind(new InetSocketAddress(address, port));
				return s;
			} catch (SocketException e) {
				return null;
			}
		}

		@Override
		protected DatagramSocket getSenderSocket() {
			try {
				return new DatagramSocket();
			} catch (SocketException e) {
				return null;
			}
		}
	}

	@Test
	public void testLoopbackPeers() throws Exception {
		int port;
		try (DatagramSocket free = new DatagramSocket()) {
			port = free.getLocalPort();
		}
		Peer a = new Peer("a", port), b = new Peer("b", port);
		a.start();
		b.start();
		try {
			long end = System.currentTimeMillis() + 5000;
			while ((a.heard.size() < 2 || b.heard.size() < 2) && System.currentTimeMillis() < end)
				Thread.sleep(20);
		} finally {
			a.stop();
			b.stop();
		}
		assertEquals("127.0.0.1", a.receivingAddress);
		assertTrue(a.heard.contains("b"));
		assertTrue(b.heard.contains("a"));
	}
}
