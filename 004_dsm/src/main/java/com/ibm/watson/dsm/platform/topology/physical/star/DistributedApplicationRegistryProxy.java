/*
 * Wraps another registry and passes each call through to it unchanged, exceptions included.
 * Subclasses inherit the registry operations and can add behaviour on top.
 */
package com.ibm.watson.dsm.platform.topology.physical.star;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.topology.IApplicationRegistration;
import com.ibm.watson.dsm.platform.topology.IDistributedApplicationRegistry;

import java.net.URI;
import java.util.Collection;

public class DistributedApplicationRegistryProxy implements IDistributedApplicationRegistry {

	/**
	 * Protected so subclasses such as StarTopology can query the wrapped registry directly instead
	 * of going through these forwarding methods.
	 */
	protected IDistributedApplicationRegistry registry;
	
	public DistributedApplicationRegistryProxy(IDistributedApplicationRegistry reg) {
		registry = reg;
	}

	public void clear() throws DSMException {
		registry.clear();
	}

	/**
	 * The cookie is whatever the wrapped registry returned from register, and its meaning belongs
	 * to that registry.
	 */
	public boolean deregister(Object cookie) throws DSMException {
		return registry.deregister(cookie);
	}

	public Collection<IApplicationRegistration> getRegistrations(String appNamespace) {
		return registry.getRegistrations(appNamespace);
	}

	public boolean isStarted() {
		return registry.isStarted();
	}

	public IApplicationRegistration lookup(IApplicationDescriptor app) {
		return registry.lookup(app);
	}

	public Object register(IApplicationDescriptor app, URI recvr) throws DSMException {
		return registry.register(app, recvr);
	}

	public void start() throws DSMException {
		registry.start();
	}

	public void stop() throws DSMException {
		registry.stop();
	}

}
