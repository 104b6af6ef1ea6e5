/*
 * Runs a daemon thread that periodically recomputes the reachable peers of each listened-to
 * application. It uses a StarTopology built on the same registry and calls that application's
 * listeners when the set changes. The start method brings up the registry and then the thread. The
 * stop method clears the run flag, so the loop ends after its current pass and sleep.
 */
package com.ibm.watson.dsm.platform.topology.physical.star;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.topology.IDistributedApplicationRegistry;
import com.ibm.watson.dsm.platform.topology.IPhysicalTopologyMonitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class StarTopologyMonitor extends AbstractStarTopologyMonitor implements IPhysicalTopologyMonitor {
	
	public static final String LISTENER_THREAD_NAME = "Physical Topology Listener";

	protected class RegistryListener implements Runnable {
		public void run() {
			StarTopologyMonitor.this.run();
		}
	}
	
	protected int msecMonitorInterval;
	RegistryListener registryListener = new RegistryListener();
	/**
	 * Last peer set reported for each application, written only by the listener thread. An
	 * application with no entry has never had a non-empty set reported.
	 */
	Map<IApplicationDescriptor, Set<IApplicationDescriptor>> previousReachables = 
		new HashMap<IApplicationDescriptor, Set<IApplicationDescriptor>>();
	private Thread listenerThread = null;
	/**
	 * Volatile so the listener thread sees stop clearing it without other locking.
	 */
	protected volatile boolean runThread = false;
	protected StarTopology connectedTopology;

	public StarTopologyMonitor(IDistributedApplicationRegistry registry, int msecTimeout, int msecMonitorInterval) {
		super(registry);
		connectedTopology = new StarTopology(registry, msecTimeout);
		this.msecMonitorInterval = msecMonitorInterval;
	}

	public void start() throws DSMException {
		super.start();
		// The inner topology wraps the same registry. If that registry reports itself started
		// after super.start, this check skips starting it a second time.
		if (!connectedTopology.isStarted()) connectedTopology.start();

		listenerThread = new Thread(registryListener, LISTENER_THREAD_NAME);
		listenerThread.setDaemon(true);
		runThread = true;
		listenerThread.start();
		while (!listenerThread.isAlive()) Thread.yield();
	}
	
	public void stop() throws DSMException {
		runThread = false;
		listenerThread = null;
		connectedTopology.stop();
		super.stop();
	}

	protected void run() {
		
		while (runThread) {
			// Copies the keys of the inherited listenerMap on each pass, so the loop walks a
			// snapshot instead of the live key set.
			ArrayList<IApplicationDescriptor> descList = new ArrayList<IApplicationDescriptor>();
			descList.addAll(listenerMap.keySet());
			Iterator<IApplicationDescriptor> iter = descList.iterator();
			while (iter.hasNext()) {
				IApplicationDescriptor appDesc = iter.next();
				Set<IApplicationDescriptor> currentReachables = getReachablePeers(appDesc);
				Set<IApplicationDescriptor> previousReachables = this.previousReachables.get(appDesc);
				// A first result triggers listeners only if it is non-empty, and a later one only
				// if it differs. For example, no entry plus {} stays silent, while a change from
				// {B} to {} stores {} and notifies.
				if (  (previousReachables == null && currentReachables.size() != 0) 
				   || (previousReachables != null && !previousReachables.equals(currentReachables)) ) {

					this.previousReachables.put(appDesc, currentReachables);
					callListeners(appDesc);
				}
			}
			
			try {
				// The interval is reread on each pass, so setMonitoringInterval takes effect at
				// the next sleep. An interrupt only cuts the current sleep short.
				Thread.sleep(msecMonitorInterval);
			} catch (InterruptedException e) {
				// ignore
			}
		}
	}
	
	private void showDescriptors(String msg, Set<IApplicationDescriptor> appDescSet) {
		System.out.println(msg + " app descriptors...");
		if (appDescSet != null) {
			Iterator<IApplicationDescriptor> iter = appDescSet.iterator();
			while (iter.hasNext()) {
				System.out.println(iter.next());
			}
		} else {
			System.out.println("empty");
		}
	}
	public int getMonitoringInterval() {
		return msecMonitorInterval;
	}

	public void setMonitoringInterval(int msec) {
		msecMonitorInterval = msec;
	}
	
	public Set<IApplicationDescriptor> getNeighborPeers(IApplicationDescriptor app) {
		return connectedTopology.getNeighborPeers(app);
	}

	public IApplicationDescriptor getNextHop(IApplicationDescriptor src, IApplicationDescriptor dest) {
		return connectedTopology.getNextHop(src, dest);
	}

	public Set<IApplicationDescriptor> getReachablePeers(IApplicationDescriptor app) {
		return connectedTopology.getReachablePeers(app);
	}

	public Set<IApplicationDescriptor> getReachablePeers(IApplicationDescriptor app, int hops) {
		return getReachablePeers(app);
	}


}
