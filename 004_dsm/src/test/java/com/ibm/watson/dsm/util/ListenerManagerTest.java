package com.ibm.watson.dsm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The add/remove/notify rules of the listener managers behind AbstractRuleEngine and RouterTables.
 */
public class ListenerManagerTest {

	/** Records "listener:data:userData:notifyData" for each call; listener "bad" throws. */
	private static class Manager extends AbstractListenerManager<String, String, Object, Boolean> {
		final List<String> calls = new ArrayList<String>();

		@Override
		protected void callListener(String listener, String data, Object userData, Boolean notifyData) {
			if (listener.equals("bad"))
				throw new IllegalStateException("bad listener");
			calls.add(listener + ":" + data + ":" + userData + ":" + notifyData);
		}
	}

	private static class KeyedManager extends AbstractKeyedListenerManager<String, String, String, Object, Object> {
		final List<String> calls = new ArrayList<String>();

		@Override
		protected void callListener(String listener, String data, Object userData, Object notifyData) {
			calls.add(listener + ":" + data);
		}
	}

	@Test
	public void testAddRemoveNotify() {
		Manager m = new Manager();
		assertTrue(m.addListener("a", "tag1"));
		assertFalse("same listener and tag twice", m.addListener("a", "tag1"));
		assertTrue("same listener, other tag", m.addListener("a", "tag2"));
		assertTrue(m.addListener("bad", null));
		assertEquals(3, m.getListenerCount());

		m.notifyListeners("d", Boolean.FALSE);
		// the throwing listener does not keep the others from being called
		assertEquals(2, m.calls.size());
		assertTrue(m.calls.contains("a:d:tag1:false"));
		assertTrue(m.calls.contains("a:d:tag2:false"));

		assertFalse("the tag is part of the match", m.removeListener("a", "other"));
		assertTrue(m.removeListener("a", "tag1"));
		assertTrue(m.removeListener("bad", null));
		m.calls.clear();
		m.notifyListeners("e", Boolean.TRUE);
		assertEquals(1, m.getListenerCount());
		assertEquals("[a:e:tag2:true]", m.calls.toString());
	}

	@Test
	public void testKeyedNotify() {
		KeyedManager m = new KeyedManager();
		m.addListener("k1", "one", null);
		m.addListener("k2", "two", null);
		m.addListener(null, "any", null);

		m.notifyListeners("k1", "d", null);
		assertEquals("[one:d, any:d]", m.calls.toString());

		m.calls.clear();
		assertFalse("listener not under this key", m.removeListener("k2", "one", null));
		assertTrue(m.removeListener("k1", "one", null));
		m.notifyListeners("k1", "e", null);
		assertEquals("[any:e]", m.calls.toString());
	}
}
