/*
 * Implements the registry side of a physical topology monitor by passing clear, register,
 * deregister, lookup, getRegistrations and the start/stop lifecycle straight to the registry given
 * at construction. Topology queries are left to subclasses.
 */
package com.ibm.watson.dsm.platform.topology.physical.star;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.topology.IApplicationRegistration;
import com.ibm.watson.dsm.platform.topology.IDistributedApplicationRegistry;
import com.ibm.watson.dsm.platform.topology.IPhysicalTopologyMonitor;
import com.ibm.watson.dsm.platform.topology.physical.AbstractPhysicalTopologyMonitor;

import java.net.URI;
import java.util.Collection;

public abstract class AbstractStarTopologyMonitor extends AbstractPhysicalTopologyMonitor implements IPhysicalTopologyMonitor {
	
	/**
	 * Package-visible so subclasses here can reach it. Every registry call in this class goes to
	 * it unchanged, so its state and its exceptions are what callers see.
	 */
	IDistributedApplicationRegistry registry;
	
	public AbstractStarTopologyMonitor(IDistributedApplicationRegistry reg) {
		registry = reg;
	}

	public void clear() throws DSMException {
		registry.clear();
	}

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

	/**
	 * Starting here starts the wrapped registry itself, so any other object holding the same
	 * registry will also see it as started.
	 */
	public void start() throws DSMException {
		registry.start();
		
	}

	public void stop() throws DSMException {
		registry.stop();
	}
}
