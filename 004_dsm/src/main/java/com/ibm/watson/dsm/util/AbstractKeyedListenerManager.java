package com.ibm.watson.dsm.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps listeners per key. Listeners added under a null key hear the notifications of every key.
 *
 * @param <K> key the listeners are registered under
 * @param <L> listener type
 * @param <N1> data passed on each notification
 * @param <N2> static user data kept with each listener
 * @param <N3> extra data passed on each notification
 */
public abstract class AbstractKeyedListenerManager<K, L, N1, N2, N3> {

	private final Map<K, AbstractListenerManager<L, N1, N2, N3>> managers = new HashMap<K, AbstractListenerManager<L, N1, N2, N3>>();

	private class KeyManager extends AbstractListenerManager<L, N1, N2, N3> {
		@Override
		protected void callListener(L listener, N1 dynamicCallbackData, N2 staticUserData, N3 notifyData) {
			AbstractKeyedListenerManager.this.callListener(listener, dynamicCallbackData, staticUserData, notifyData);
		}
	}

	public boolean addListener(K key, L listener, N2 staticUserData) {
		synchronized (managers) {
			AbstractListenerManager<L, N1, N2, N3> m = managers.get(key);
			if (m == null) {
				m = new KeyManager();
				managers.put(key, m);
			}
			return m.addListener(listener, staticUserData);
		}
	}

	public boolean removeListener(K key, L listener, N2 staticUserData) {
		synchronized (managers) {
			AbstractListenerManager<L, N1, N2, N3> m = managers.get(key);
			if (m == null || !m.removeListener(listener, staticUserData))
				return false;
			if (m.getListenerCount() == 0)
				managers.remove(key);
			return true;
		}
	}

	/**
	 * Calls the listeners of the key, then those added under the null key.
	 */
	protected void notifyListeners(K key, N1 dynamicCallbackData, N3 notifyData) {
		List<AbstractListenerManager<L, N1, N2, N3>> toCall = new ArrayList<AbstractListenerManager<L, N1, N2, N3>>(2);
		synchronized (managers) {
			if (key != null && managers.containsKey(key))
				toCall.add(managers.get(key));
			if (managers.containsKey(null))
				toCall.add(managers.get(null));
		}
		for (AbstractListenerManager<L, N1, N2, N3> m : toCall)
			m.notifyListeners(dynamicCallbackData, notifyData);
	}

	protected abstract void callListener(L listener, N1 dynamicCallbackData, N2 staticUserData, N3 notifyData);
}
