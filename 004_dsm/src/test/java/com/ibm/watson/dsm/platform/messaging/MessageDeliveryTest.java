/*
 * Sends messages through MessageSenderRegistry senders to memory and network receivers, and
 * collects them in an Inbox listener. Tests check that delivery happens only while a receiver is
 * started, that memory delivery hands over a copy, and that a restarted network receiver keeps its
 * URI and the order of messages. They also check that a rejected payload class or a silent
 * connection does not stop later messages.
 */
package com.ibm.watson.dsm.platform.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.ibm.watson.dsm.platform.ApplicationDescriptor;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.messaging.memory.MemoryMessageReceiver;
import com.ibm.watson.dsm.platform.messaging.network.NetworkMessageReceiver;

import java.net.Socket;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.Result;

/**
 * Delivery rules of the memory and network transports (network over 127.0.0.1, see dsm.properties).
 */
public class MessageDeliveryTest {

	/**
	 * The mutable StringBuilder makes a separate received copy observable with assertNotSame while
	 * the content still matches.
	 */
	private static class Text implements IMessage {
		private static final long serialVersionUID = 1L;
		final StringBuilder text;

		Text(String s) {
			text = new StringBuilder(s);
		}
	}

	/**
	 * Wraps any object, so a payload class outside the receiver's allowed set can be sent.
	 */
	private static class Carrier implements IMessage {
		private static final long serialVersionUID = 1L;
		final Object payload;

		Carrier(Object payload) {
			this.payload = payload;
		}
	}

	private static class Inbox implements IMessageListener {
		/**
		 * Messages are added on the receiver's thread while the test thread reads them, hence the
		 * thread-safe list.
		 */
		final List<IMessage> got = new CopyOnWriteArrayList<IMessage>();

		public void newMessageArrived(IApplicationDescriptor src, IMessage msg) {
			got.add(msg);
		}

		/**
		 * Polls at most 100 times 20 ms, about 2 s, and returns quietly; the caller asserts the
		 * count afterwards.
		 */
		void await(int n) throws InterruptedException {
			for (int i = 0; i < 100 && got.size() < n; i++)
				Thread.sleep(20);
		}
	}

	private final IApplicationDescriptor app = new ApplicationDescriptor("delivery", "1");

	@Test
	public void testMemoryDeliversCopyOnlyWhileStarted() throws Exception {
		MemoryMessageReceiver receiver = new MemoryMessageReceiver();
		Inbox inbox = new Inbox();
		receiver.addMessageListener(inbox);
		URI target = receiver.getTransportTarget();
		IMessageSender sender = MessageSenderRegistry.getSender(target);
		Text sent = new Text("hello");

		// The same message is sent three times, but only the send made while the receiver runs may
		// arrive, so the inbox ends with one entry.
		assertFalse("not started", sender.sendMessage(target, app, sent));
		receiver.start();
		assertTrue(sender.sendMessage(target, app, sent));
		receiver.stop();
		assertFalse("stopped", sender.sendMessage(target, app, sent));

		assertEquals(1, inbox.got.size());
		Text got = (Text) inbox.got.get(0);
		assertNotSame(sent, got);
		assertEquals("hello", got.text.toString());
	}

	@Test
	public void testNetworkRestartKeepsTarget() throws Exception {
		NetworkMessageReceiver receiver = new NetworkMessageReceiver();
		Inbox inbox = new Inbox();
		receiver.addMessageListener(inbox);
		receiver.start();
		URI target = receiver.getTransportTarget();
		assertEquals("127.0.0.1", target.getHost());
		IMessageSender sender = MessageSenderRegistry.getSender(target);
		receiver.stop();
		assertFalse("nobody listening", sender.sendMessage(target, app, new Text("lost")));

		receiver.start();
		// The port stays the same across the restart, so the sender fetched earlier still reaches
		// the receiver.
		assertEquals(target, receiver.getTransportTarget());
		assertTrue(sender.sendMessage(target, app, new Text("one")));
		assertTrue(sender.sendMessage(target, app, new Text("two")));
		inbox.await(2);
		receiver.stop();
		assertEquals(2, inbox.got.size());
		assertEquals("one", ((Text) inbox.got.get(0)).text.toString());
		assertEquals("two", ((Text) inbox.got.get(1)).text.toString());
	}

	@Test
	public void testNetworkRefusesClassesOutsideTheAllowList() throws Exception {
		NetworkMessageReceiver receiver = new NetworkMessageReceiver();
		Inbox inbox = new Inbox();
		receiver.addMessageListener(inbox);
		receiver.start();
		URI target = receiver.getTransportTarget();
		IMessageSender sender = MessageSenderRegistry.getSender(target);
		// The result is ignored: this message is expected to be dropped, and waiting for two
		// messages gives it time to arrive if it were not.
		sender.sendMessage(target, app, new Carrier(new Result()));
		assertTrue(sender.sendMessage(target, app, new Text("after")));
		inbox.await(2);
		receiver.stop();
		assertEquals(1, inbox.got.size());
		assertEquals("after", ((Text) inbox.got.get(0)).text.toString());
	}

	@Test
	public void testNetworkSilentConnectionDoesNotBlockTheNext() throws Exception {
		NetworkMessageReceiver receiver = new NetworkMessageReceiver();
		Inbox inbox = new Inbox();
		receiver.addMessageListener(inbox);
		receiver.start();
		URI target = receiver.getTransportTarget();
		// This socket connects but never writes, so the receiver must still take the sender's
		// connection that follows.
		try (Socket silent = new Socket(target.getHost(), target.getPort())) {
			assertTrue(MessageSenderRegistry.getSender(target).sendMessage(target, app, new Text("after")));
			// Up to five waits of about 2 s each.
			for (int i = 0; i < 5 && inbox.got.isEmpty(); i++)
				inbox.await(1);
			assertEquals(1, inbox.got.size());
		}
		receiver.stop();
	}
}
