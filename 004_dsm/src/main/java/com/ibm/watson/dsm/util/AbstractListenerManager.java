package com.ibm.watson.dsm.util;

import com.ibm.watson.dsm.DSMLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps listeners, each with the static user data given when it was added, and calls them
 * through {@link #callListener(Object, Object, Object, Object)}.
 *
 * @param <L> listener type
 * @param <N1> data passed on each notification
 * @param <N2> static user data kept with each listener
 * @param <N3> extra data passed on each notification
 */
public abstract class AbstractListenerManager<L, N1, N2, N3> {

	private static class Entry<L, N2> {
		final L listener;
		final N2 userData;

		Entry(L listener, N2 userData) {
			this.listener = listener;
			this.userData = userData;
		}

		boolean matches(Object l, Object data) {
			return listener.equals(l) && (userData == null ? data == null : userData.equals(data));
		}
	}

	private final List<Entry<L, N2>> listeners = new ArrayList<Entry<L, N2>>();

	/**
	 * @return false if the listener is already registered with the same user data.
	 */
	public boolean addListener(L listener, N2 staticUserData) {
		synchronized (listeners) {
			for (Entry<L, N2> e : listeners) {
				if (e.matches(listener, staticUserData))
					return false;
			}
			return listeners.add(new Entry<L, N2>(listener, staticUserData));
		}
	}

	/**
	 * The user data is part of the match: only the registration with equal user data is removed.
	 */
	public boolean removeListener(L listener, Object staticUserData) {
		synchronized (listeners) {
			for (int i = 0; i < listeners.size(); i++) {
				if (listeners.get(i).matches(listener, staticUserData)) {
					listeners.remove(i);
					return true;
				}
			}
			return false;
		}
	}

	public int getListenerCount() {
		synchronized (listeners) {
			return listeners.size();
		}
	}

	/**
	 * Calls every listener on the caller's thread. A listener that throws is logged and the others
	 * are still called.
	 */
	protected void notifyListeners(N1 dynamicCallbackData, N3 notifyData) {
		List<Entry<L, N2>> copy;
		synchronized (listeners) {
			copy = new ArrayList<Entry<L, N2>>(listeners);
		}
		for (Entry<L, N2> e : copy) {
			try {
				callListener(e.listener, dynamicCallbackData, e.userData, notifyData);
			} catch (RuntimeException ex) {
				DSMLogger.logger.warning("Ignoring exception thrown by listener ", e.listener, ": ", ex);
			}
		}
	}

	protected abstract void callListener(L listener, N1 dynamicCallbackData, N2 staticUserData, N3 notifyData);
}
