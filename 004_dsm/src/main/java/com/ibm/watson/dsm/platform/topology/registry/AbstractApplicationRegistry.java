/*
 * Gives registries a shared register that wraps the descriptor and receiver URI in an
 * ApplicationRegistration and hands it to the subclass's storeRegistration. It also supplies key
 * building, a started flag and a linear lookup.
 */
package com.ibm.watson.dsm.platform.topology.registry;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.topology.IApplicationRegistration;
import com.ibm.watson.dsm.platform.topology.IDistributedApplicationRegistry;

import java.net.URI;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Iterator;

public abstract class AbstractApplicationRegistry implements IDistributedApplicationRegistry {
	
	protected boolean isStarted = false;

	protected abstract Object storeRegistration(IApplicationRegistration registration) 
			throws DSMException;

	public Object register(IApplicationDescriptor app, URI recvr) throws DSMException {
		try {
			return storeRegistration(new ApplicationRegistration(app, recvr));
		} catch (UnknownHostException e) {
			// ApplicationRegistration resolves the URI's host when it is built, so a host that
			// cannot be resolved surfaces here as a DSMException.
			throw new DSMException("Can't get local host address", e);
		}
	}

	protected static String makeKey(IApplicationDescriptor app) {
		return makeKey(app.getApplicationNamespace(), app.getInstanceID());
	}

	/**
	 * A key is the namespace, a slash and the instance ID. ("chat", "7") gives "chat/7", and
	 * ("chat", null) gives "chat/", which also serves as the namespace prefix.
	 */
	protected static String makeKey(String appName, String instanceID) {
		if (instanceID != null)
			return appName + '/' + instanceID;
		else
			return appName + '/';
	}
	
	public boolean isStarted() {
		return isStarted;
	}

	public void start() throws DSMException {
		isStarted = true;
	}
	
	public void stop() throws DSMException {
		isStarted = false;
	}

	/**
	 * Scans the namespace's registrations for one whose descriptor equals app, and returns null
	 * when none match.
	 */
	public IApplicationRegistration lookup(IApplicationDescriptor app) {
		Collection<IApplicationRegistration> regs = getRegistrations(app.getApplicationNamespace());
		if (regs.size() == 0) return null;
		Iterator<IApplicationRegistration> iter = regs.iterator();
		while (iter.hasNext()) {
			IApplicationRegistration r = iter.next();
			if (r.getApplicationDescriptor().equals(app)) return r;
		}
		return null;
	}

}
