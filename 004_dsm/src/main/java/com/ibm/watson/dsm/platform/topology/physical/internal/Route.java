/*
 * Immutable route entry naming a destination registration, the next-hop registration used to reach
 * it and a cost, stamped with its local creation time. Both ends must share an application
 * namespace.
 */
package com.ibm.watson.dsm.platform.topology.physical.internal;

import com.ibm.watson.dsm.platform.topology.IApplicationRegistration;

import java.io.Serializable;

public class Route implements Serializable {
	private static final long serialVersionUID = -2503336845540213751L;
	final IApplicationRegistration destination;
	final IApplicationRegistration nextHop;
	final int cost;
	/**
	 * Transient, so it is not sent; deserialization skips instance initializers of serializable
	 * classes, so a received Route holds 0 here.
	 */
	final transient long timestamp;
	{
		this.timestamp=System.currentTimeMillis();
	}
	
	Route(IApplicationRegistration destination,IApplicationRegistration nextHop,int cost) {
		// A namespace mismatch is rejected with IllegalArgumentException before any field is set.
		if(!destination.getApplicationDescriptor().getApplicationNamespace().equals(nextHop.getApplicationDescriptor().getApplicationNamespace())) {
			throw new IllegalArgumentException("Routes must be between application in the same namespace");
		}
		this.destination=destination;
		this.nextHop=nextHop;
		this.cost=cost;
	}

	@Override
	public String toString() {
		return new StringBuilder("dest:").append(destination).append(", next:").append(nextHop).append(", cost:").append(cost).toString();
	}
}
