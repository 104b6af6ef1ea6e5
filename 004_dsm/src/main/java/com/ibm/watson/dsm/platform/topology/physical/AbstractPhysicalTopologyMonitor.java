/*
 * Keeps a list of membership listeners for each application descriptor and fans change callbacks
 * out to them. Subclasses supply getReachablePeers and call notifyNameSpacePopulationChange when
 * applications join or leave. The peers reachable from those applications then have their
 * listeners told through membershipChanged(peer, this).
 */
package com.ibm.watson.dsm.platform.topology.physical;

import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.topology.IPhysicalTopologyListener;
import com.ibm.watson.dsm.platform.topology.IPhysicalTopologyMonitor;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * An abstract base class for other IPhysicalTopologyMonitor implementations.
 * 
 */
public abstract class AbstractPhysicalTopologyMonitor implements IPhysicalTopologyMonitor {
	/**
	 * The listeners
	 */
	protected Map<IApplicationDescriptor, Vector<IPhysicalTopologyListener>> listenerMap = 
		new Hashtable<IApplicationDescriptor, Vector<IPhysicalTopologyListener>>();

	/**
	 * Creates an empty AbstractPhysicalTopologyMonitor.
	 */
	public AbstractPhysicalTopologyMonitor() {
	}
	
	/**
	 * The list is created on first use. Vector.add always returns true and does not check for
	 * duplicates, so adding a listener twice means it is called twice.
	 */
	public boolean addPeerListener(IApplicationDescriptor app, IPhysicalTopologyListener l) {
		Vector<IPhysicalTopologyListener> v = listenerMap.get(app);
		if( v == null ) {
			v = new Vector<IPhysicalTopologyListener>();
			listenerMap.put(app, v);
		}
		return v.add(l);
	}

	/**
	 * Returns false when no listener was ever added for app. Otherwise it removes only the first
	 * matching entry and leaves the list in the map even if it is now empty.
	 */
	public boolean removePeerListener(IApplicationDescriptor app, IPhysicalTopologyListener l) {
		Vector<IPhysicalTopologyListener> v = listenerMap.get(app);
		if( v == null ) {
			return false;
		}
		return v.remove(l);
	}
	
	protected void notifyNameSpacePopulationChange(IApplicationDescriptor newApp, boolean peersOnly) {
		List<IApplicationDescriptor> newApps = new ArrayList<IApplicationDescriptor>(1);
		newApps.add(newApp);
		notifyNameSpacePopulationChange(newApps, peersOnly);
	}
	
	/**
	 * Unions the peers of every changed application, using zero as the hop argument, and calls
	 * each peer's listeners once.
	 */
	protected void notifyNameSpacePopulationChange(List<IApplicationDescriptor> newApps, boolean peersOnly) {
		Set<IApplicationDescriptor> peers = null;
		for( IApplicationDescriptor app : newApps ) {
			// The first set returned becomes the running union, and later sets are added into it
			// with addAll.
			Set<IApplicationDescriptor> t = getReachablePeers(app, 0);
			if( peers == null ) {
				peers = t;
			} else {
				peers.addAll(t);
			}
		}
		
		// An empty newApps list leaves peers null, so no listener is called.
		if( peers != null ) {
			for( IApplicationDescriptor peer : peers) {
				// With peersOnly false, applications named in newApps are skipped. For example,
				// newApps [A] with peers {A,B} calls only B's listeners, while peersOnly true
				// calls both.
				if( peersOnly || !newApps.contains(peer) ) {
					callListeners(peer);
				}
			}
		}
		
	}
	protected void callListeners(IApplicationDescriptor appDesc) {
		Vector<IPhysicalTopologyListener> listeners = listenerMap.get(appDesc);
		if( listeners == null || listeners.size() == 0 ) {
			return;
		}
		// Iterating a clone lets a listener add or remove listeners during its callback without
		// disturbing this loop.
		listeners = (Vector<IPhysicalTopologyListener>)listeners.clone();
		for( IPhysicalTopologyListener l : listeners ) {
			l.membershipChanged(appDesc, this);
		}
	}
}
