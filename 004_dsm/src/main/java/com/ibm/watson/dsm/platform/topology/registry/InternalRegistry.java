/*
 * Keeps registrations in one process-wide Hashtable keyed by namespace and instance, reached
 * through the lazily created instance(). Registering the same descriptor again replaces the
 * earlier entry, and the returned key is the cookie that deregister expects.
 */
package com.ibm.watson.dsm.platform.topology.registry;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.topology.IApplicationRegistration;
import com.ibm.watson.dsm.platform.topology.IDistributedApplicationRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

public class InternalRegistry extends AbstractApplicationRegistry implements IDistributedApplicationRegistry {

	
	Hashtable<String, IApplicationRegistration> registry = new Hashtable<String, IApplicationRegistration>();
	
	private static InternalRegistry singleton = null;

	public static synchronized InternalRegistry instance() {
		if (singleton == null)
			singleton = new InternalRegistry();
		return singleton;
	}
	
	protected InternalRegistry() {
		
	}
	
	public void clear() throws DSMException {
		registry.clear();
	}

	public boolean deregister(Object cookie) throws DSMException {
		if (registry.remove(cookie) != null) return true;
		else return false;
	}

	/**
	 * Replaces the inherited scan with a direct key lookup, so a match needs the same namespace
	 * and instance ID rather than descriptor equality.
	 */
	public IApplicationRegistration lookup(IApplicationDescriptor app) {
		return registry.get(makeKey(app));
	}

	protected Object storeRegistration(IApplicationRegistration reg) {
		String key = makeKey(reg.getApplicationDescriptor());
		registry.put(key, reg);
		return key;
	}
	
	public Collection<IApplicationRegistration> getRegistrations(String appName) {
		Collection<IApplicationRegistration> apps = new ArrayList<IApplicationRegistration>();
		String key, partialKey = makeKey(appName, null);
		// Locks the table while walking its key set. Hashtable's own puts and removes take the
		// same lock, so they cannot change the set mid-iteration.
		synchronized (registry) {
			Iterator<String> iter = registry.keySet().iterator();
			while (iter.hasNext()) {
				key = iter.next();
				// Matches on the prefix "name/", so "chat" finds "chat/7" but not "chatty/7".
				if (key.startsWith(partialKey, 0)) {
					IApplicationRegistration reg = registry.get(key);
					apps.add(reg);
				}
			}
		}
		return apps;
	}
}
