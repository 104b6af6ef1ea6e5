package com.ibm.watson.dsm.platform.topology.physical.centralized;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.messaging.IMessage;
import com.ibm.watson.dsm.platform.messaging.IMessageListener;
import com.ibm.watson.dsm.platform.messaging.IMessageReceiver;
import com.ibm.watson.dsm.platform.messaging.IMessageSender;
import com.ibm.watson.dsm.platform.messaging.network.NetworkMessageReceiver;
import com.ibm.watson.dsm.platform.messaging.network.NetworkMessageSender;
import com.ibm.watson.dsm.platform.topology.IApplicationRegistration;
import com.ibm.watson.dsm.platform.topology.IPhysicalTopologyMonitor;
import com.ibm.watson.dsm.platform.topology.TopologyLogger;
import com.ibm.watson.dsm.platform.topology.physical.AbstractPhysicalTopologyMonitor;
import com.ibm.watson.dsm.platform.topology.registry.ApplicationRegistration;

import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides an interface for applications to register/de-register themselves to dsm or to look up applications registered with dsm.
 * This class allows the caller to specify the IP of the centralized registry as well as the port number.
 * If the address is left null then we are the server.
 * 
 *
 */
public class CentralizedTopologyMonitor extends AbstractPhysicalTopologyMonitor
											 implements IPhysicalTopologyMonitor, IMessageListener, Runnable {
	/**
	 * The message sender.
	 */
	protected static final IMessageSender sender = new NetworkMessageSender();
	
	/**
	 * The message receiver.
	 */
	protected IMessageReceiver receiver = null;

	/**
	 * Both the send period and the basis of the cleanout window, which is twice this value.
	 */
	private int heartBeatMsec;

	/**
	 * When false, start() decides isCentral from whether centralIPAddr is null.
	 */
	protected boolean isCentralSet;
	protected boolean isCentral;
	
	/**
	 * A peer suppresses listener notification for the first message it receives, because that
	 * message carries the whole existing population.
	 */
	protected boolean receivedFirstMessage = false;

	/**
	 * Keyed by descriptor, so registering the same app again replaces its earlier registration.
	 */
	Map<IApplicationDescriptor, IApplicationRegistration> localRegistrations
		= new HashMap<IApplicationDescriptor, IApplicationRegistration>();

	Map<IApplicationDescriptor, IApplicationRegistration> remoteRegistrations
		= new HashMap<IApplicationDescriptor, IApplicationRegistration>();

	/**
	 * Senders heard from and not yet expired. The central node sends its heartbeats to each of
	 * these.
	 */
	List<URI> remoteURIs = new ArrayList<URI>();

	/**
	 * The remoteURIs that have contacted this instance in the most recently received heart-beat interval.
	 */
	List<URI> recentRemoteURIs = new ArrayList<URI>();

	private String centralIPAddr;

	private int centralPort;

	private URI centralURI = null;

	private Thread heartBeatThread = null;

	/**
	 * The peers that have contacted this instance in the most recently received heart-beat interval.
	 */
	Collection<IApplicationDescriptor> recentRemoteRegistrations = new ArrayList<IApplicationDescriptor>();


	private volatile boolean isRunning;
	
	/**
	 * This constructor defaults in all the network information.  In particular, it assumes whether the caller is
	 * the central entity (no centralIPAddr specified) or a peer (centralIPAddr specified).
	 * @param centralIPAddr - The IP address of the centralized instance.
	 * @param port - The port number of the centralized instance.
	 * @param heartBeatMsecs - The frequency of heart beats in miliseconds.
	 */
	public CentralizedTopologyMonitor(
			String centralIPAddr,
			int port,
			int heartBeatMsecs){
		super();
		this.centralIPAddr = centralIPAddr;
		this.centralPort = port;
		this.heartBeatMsec = heartBeatMsecs;
		this.isCentralSet = false;
	}
	
	/**
	 * Construct a TopologyMonitor where isCentral is explicitly set.
	 * @param isCentral - the explicitly set state of isCentral.
	 * @param centralIPAddr - The IP address of the centralized instance.  Is used even if isCentral is specified.
	 * @param port - The port number of the centralized instance.
	 * @param heartBeatMsecs - The frequency of heart beats in miliseconds.
	 */
	protected CentralizedTopologyMonitor(
			boolean isCentral,
			String centralIPAddr,
			int port,
			int heartBeatMsecs){
		// Sets isCentralSet after the chained constructor, so start() keeps the explicit isCentral
		// value.
		this(centralIPAddr, port, heartBeatMsecs);
		//masquerade as setting isCentral in the super constructor.
		this.isCentral = isCentral;
		this.isCentralSet = true;
	}
	
	private static boolean isCentral(String centralIPAddr) throws UnknownHostException{
		//If the central IP Address is NULL, then we assume we are central.
		if( centralIPAddr == null ){
			return true;
		}else{
			return false;
		}
	}

	/** 
	 * Get the heart beat update interval.
	 * @return the update interval.
	 */
	public int getMonitoringInterval() {
		return heartBeatMsec;
	}
	
	/**
	 * Set the update interval for this monitor.  It specifies the frequency that this monitor checks the registrations
	 * in the naming space to verify their "liveness".
	 * @param msec - the number of miliseconds to pause between heart beats.
	 * @throws IllegalArgumentException - if msec is not a positive number
	 */
	public void setMonitoringInterval(int msec) {
		// Interrupting the heartbeat thread ends its current sleep, so the new interval takes
		// effect at once instead of after the old sleep.
		if( msec <= 0 ) {
			throw new IllegalArgumentException("msec must be a postive number of milliseconds");
		}
		this.heartBeatMsec = msec;
		Thread t = this.heartBeatThread;
		if( t != null ) {
			t.interrupt();
		}
	}
	
	/** {@inheritDoc} */
	public Set<IApplicationDescriptor> getNeighborPeers(IApplicationDescriptor app) {
		// Hop 1 includes remote registrations. Hop 0 includes only local ones, unless the first
		// remote URI has this receiver's host.
		return getReachablePeers(app, 1);
	}
	
	/** {@inheritDoc} */
	public synchronized IApplicationDescriptor getNextHop(IApplicationDescriptor src, IApplicationDescriptor dest) {
		IApplicationDescriptor nextHop = null;
		if( localRegistrations.containsKey(dest) ) {
			nextHop = dest;
		} else {
			// Returns null when there is neither a remote nor a local registration.
			nextHop = (remoteRegistrations.containsKey(dest) ? dest : null);
		}
		return nextHop;
	}
	
	/** {@inheritDoc} */
	public Set<IApplicationDescriptor> getReachablePeers(IApplicationDescriptor app) {
		// In this case, there is no multi-hop
		return getNeighborPeers(app);
	}
	
	/** {@inheritDoc} */
	public Set<IApplicationDescriptor> getReachablePeers(IApplicationDescriptor app, int hops) {
		// This monitor doesn't support multiple hops, so more than one hop gives the one-hop peers.
		Set<IApplicationDescriptor> set = new HashSet<IApplicationDescriptor>();
		synchronized(this) {
			set.addAll(localRegistrations.keySet());
			if( hops > 0 || remoteIsSameAddress() ) {
				set.addAll(remoteRegistrations.keySet());
			}
		}
		Iterator<IApplicationDescriptor> iter = set.iterator();
		String namespace = app.getApplicationNamespace();
		while( iter.hasNext() ) {
			IApplicationDescriptor appDesc = (IApplicationDescriptor)iter.next();
			// Drops peers in other namespaces and the querying app itself. The set.remove below
			// repeats that removal.
			if( !appDesc.getApplicationNamespace().equals(namespace) || appDesc.equals(app) ) {
				iter.remove();
			}
		}
		set.remove(app);
		return set;
	}
	
	/**
	 * Check to see if the remote URIs are the same as the one returned by the message receiver.
	 * @return true if they are the same, false otherwise.
	 */
	private boolean remoteIsSameAddress()
	{
		// Before start() there is no receiver, and remoteURIs is empty after clear(), so the
		// answer is false.
		if( !isStarted() ) {
			return false;
		}
		URI myURI;
		try {
			myURI = receiver.getTransportTarget();
		} catch (DSMException e) {
			return false;
		}
		if( remoteURIs.size() == 0 ) {
			return false;
		}
		URI remoteURI = remoteURIs.get(0);
		if( remoteURI == null ) {
			return false;
		}
		// Only the first remote URI is compared, and only by host. Ports are ignored, so a
		// different process on the same host counts as the same address.
		return remoteURI.getHost().equals(myURI.getHost());
	}
	
	/** {@inheritDoc} */
	public synchronized void clear() throws DSMException {
		localRegistrations.clear();
		remoteRegistrations.clear();
		remoteURIs.clear();
		recentRemoteRegistrations.clear();
		recentRemoteURIs.clear();
		this.receivedFirstMessage = false;
	}
	
	/** {@inheritDoc} */
	public boolean deregister(Object cookie) throws DSMException {
		if(cookie instanceof IApplicationRegistration){
			IApplicationRegistration appreg = (IApplicationRegistration) cookie;
			IApplicationDescriptor appDesc = appreg.getApplicationDescriptor();
			// Notification runs outside the lock so listener callbacks cannot block the heartbeat
			// thread. Removing an app that is not registered still notifies its peers.
			synchronized(this) {
				localRegistrations.remove(appDesc);
			}
			notifyNameSpacePopulationChange(appDesc, true);
			return true;
		}else{
			throw new IllegalArgumentException("cookie is not of the expected type");
		}
	}
	
	/** {@inheritDoc} */
	public Collection<IApplicationRegistration> getRegistrations(String appNamespace) {
		List<IApplicationRegistration> regs = new ArrayList<IApplicationRegistration>();
		synchronized( this ) {
			for( IApplicationRegistration appReg : localRegistrations.values() ) {
				if( appReg.getApplicationDescriptor().getApplicationNamespace().equals(appNamespace) ) {
					regs.add(appReg);
				}
			}
			for( IApplicationRegistration appReg : remoteRegistrations.values() ) {
				if( appReg.getApplicationDescriptor().getApplicationNamespace().equals(appNamespace) ) {
					regs.add(appReg);
				}
			}
			return regs;
		}
	}
	
	/**
	 * Has this instance already been started.
	 * @return true if it has been started and false if it hasn't.
	 */
	public boolean isStarted(){
		if( this.heartBeatThread != null ){
			return true;
		}else
			return false;
	}

	/** {@inheritDoc} */
	public IApplicationRegistration lookup(IApplicationDescriptor app) {
		IApplicationRegistration appreg;
		synchronized( this ) {
			appreg = localRegistrations.get(app);
			if (appreg == null)
				appreg = remoteRegistrations.get(app);
		}
		return appreg;
	}
	
	/** {@inheritDoc} */
	public Object register(IApplicationDescriptor app, URI recvr) throws DSMException {
		IApplicationRegistration reg = null;
		try {
			// The registration is built before the map is updated, so a bad URI leaves the maps
			// unchanged.
			reg = new ApplicationRegistration(app, recvr);
		} catch (UnknownHostException e) {
			throw new DSMException("Bad URI",e);
		}
		synchronized(this) {
			localRegistrations.put(app, reg);
		}
		// Wakes the heartbeat thread so the new registration is sent right away instead of at the
		// next interval.
		if( heartBeatThread != null ) {
			heartBeatThread.interrupt();
		}
		notifyNameSpacePopulationChange(app, true);
		return reg;
	}
	
	/**
	 * Initialize and start the Topology Monitor.
	 */
	public void start() throws DSMException {
		
		if( isStarted() ){
			return;
		}
		
		if( !isCentralSet ){
			try {
				this.isCentral = isCentral(centralIPAddr);
			} catch (UnknownHostException e) {
				throw new DSMException("Could not determine if this instance is central: "+e.getMessage(), e);
			}
		}

		String tName;

		if( isCentral ) {
			TopologyLogger.logger.info("Starting "+this.getClass().getSimpleName()+" as the central node on port "+this.centralPort);
			// The central node listens on the configured port. A peer uses a receiver with no port
			// given and reaches the central node at centralURI.
			receiver = new NetworkMessageReceiver(this.centralPort);
			tName = "Heart beat monitor";
		} else {
			centralURI = NetworkMessageReceiver.getTransportTarget(centralIPAddr, this.centralPort);
			TopologyLogger.logger.info("Starting "+this.getClass().getSimpleName()+" connecting to central node at "+centralURI);
			receiver = new NetworkMessageReceiver();
			tName = "Heart beat";
		}
		receiver.start();
		// The listener is added after receiver.start(). If the order were reversed, a message
		// arriving in between would not reach this monitor.
		receiver.addMessageListener(this);

		heartBeatThread = new Thread(this,tName);
		heartBeatThread.setDaemon(true);
		isRunning = false;
		heartBeatThread.start();

		// Spins until run() sets isRunning. isRunning is volatile, so this loop sees the write.
		while( !isRunning ) {
			Thread.yield();
		}
	}

/**
 * Stop the Topology monitor.
 */
	public void stop() throws DSMException {
		// Clearing the field first is the signal that makes run() leave its loop, and the
		// interrupt ends its sleep. Calling stop() before start() throws a NullPointerException.
		Thread t = heartBeatThread;
		heartBeatThread = null;
		t.interrupt();
		receiver.removeMessageListener(this);
		receiver.stop();
		// Waits for run() to exit before clear(), so the thread's last pass cannot refill the maps
		// after they are emptied.
		while( isRunning ) {
			Thread.yield();
		}
		clear();
	}

	/**
	 * Callback for new heartbeat received
	 */
	public void newMessageArrived(IApplicationDescriptor src, IMessage msg) throws DSMException {
		// Any message that is not an AppRegMessage throws ClassCastException.
		AppRegMessage appRegMsg = (AppRegMessage)msg;
		List<IApplicationRegistration> appRegs = appRegMsg.appRegs;
		List<IApplicationDescriptor> newApps = new ArrayList<IApplicationDescriptor>();
		boolean newSender;
		synchronized(this) {
			TopologyLogger.logger.finer("Received remoteRegistrations: "+remoteRegistrations.keySet());
			for( IApplicationRegistration reg : appRegs ) {
				IApplicationDescriptor appDesc = reg.getApplicationDescriptor();
				// Only descriptors not seen before count as new. Every entry still refreshes its
				// registration and is marked recent, which keeps it past the next cleanout.
				if (!this.remoteRegistrations.containsKey(appDesc)) {
					newApps.add(appDesc);
				}
				remoteRegistrations.put(appDesc, reg);
				if( !this.recentRemoteRegistrations.contains(appDesc) ) {
					recentRemoteRegistrations.add(appDesc);
				}
			}
			URI sender = appRegMsg.sender;
			newSender = !remoteURIs.contains(sender);
			if( !recentRemoteURIs.contains(sender) ) {
				recentRemoteURIs.add(sender);
			}
			if( !remoteURIs.contains(sender) ) {
				remoteURIs.add(sender);
			}
		}
		// receivedFirstMessage is set even when notification is suppressed, so only a peer's very
		// first message goes unannounced.
		if (isCentral || receivedFirstMessage) {
			notifyNameSpacePopulationChange(newApps, false);
		}
		receivedFirstMessage = true;
		// A sender heard for the first time gets this node's registrations right away, as a new
		// local registration does, instead of at the next interval.
		if( newSender && heartBeatThread != null ) {
			heartBeatThread.interrupt();
		}
	}
	
	/**
	 * The heartbeat payload: the sender's local registrations and the URI to reply to.
	 */
	private static class AppRegMessage implements IMessage {
		private static final long serialVersionUID = 2422585911728828262L;
		List<IApplicationRegistration> appRegs;
		URI sender;
	}

	/**
	 * Periodically sends the local registrations to the known peers and
	 * drops remote registrations that have not been refreshed recently.
	 */	
	public void run() {
		isRunning = true;
		Collection<URI> uris = new ArrayList<URI>();
		List<IApplicationRegistration> localRegistrationsCopy = new ArrayList<IApplicationRegistration>();
		Collection<URI> remoteURICopy = new ArrayList<URI>();
		Collection<IApplicationDescriptor> remoteAppDescCopy = new ArrayList<IApplicationDescriptor>();
		
		AppRegMessage registrationMessage = new AppRegMessage();
		List<IApplicationDescriptor> removedRemoteApps = new ArrayList<IApplicationDescriptor>();
		
		TopologyLogger.logger.fine("Heartbeat thread started: "+Thread.currentThread().getName());
		long lastCleanoutTime = 0;
		// Loops until stop() nulls heartBeatThread. The interval is read again on each pass, so a
		// change applies on the next iteration.
		while( heartBeatThread != null ) {
			long sendInterval = heartBeatMsec;
			// An entry must be refreshed at least once per two send intervals. With 10000 ms, a
			// silent peer is dropped 20000 to 40000 ms after its last heartbeat.
			long cleanOutInterval = 2*sendInterval;
			long start = System.currentTimeMillis();
			synchronized(this) {
				if( start - lastCleanoutTime >= cleanOutInterval ) {
					remoteAppDescCopy.addAll(remoteRegistrations.keySet());
					for( IApplicationDescriptor app : remoteAppDescCopy ) {
						if( !recentRemoteRegistrations.contains(app) ) {
							// remote registration isn't valid, remove it.
							remoteRegistrations.remove(app);
							removedRemoteApps.add(app);
						}
					}
					// Called inside the lock, so listener callbacks run while the monitor is
					// locked.
					notifyNameSpacePopulationChange(removedRemoteApps, true);
					removedRemoteApps.clear();
					remoteAppDescCopy.clear();

					TopologyLogger.logger.finer("remote registrations: "+remoteRegistrations.values());
					remoteURICopy.addAll(remoteURIs);
					for( URI uri : remoteURICopy) {
						if( !recentRemoteURIs.contains(uri) ) {
							remoteURIs.remove(uri);
						}
					}
					TopologyLogger.logger.finer("remote URIs: "+remoteURIs);
					remoteURICopy.clear();
					recentRemoteRegistrations.clear();
					recentRemoteURIs.clear();
					lastCleanoutTime = System.currentTimeMillis();
				}
				
				Collection<IApplicationRegistration> regs = localRegistrations.values();
				// Nothing is sent while there are no local registrations, so a node with none
				// never announces itself.
				if( regs.size() > 0 ) {
					localRegistrationsCopy.addAll(regs);
					if( isCentral ) {
						uris.addAll(remoteURIs);
					} else {
						uris.add(centralURI);
					}
					// The first local descriptor is passed as the source app of each send.
					IApplicationDescriptor ignored = localRegistrationsCopy.get(0).getApplicationDescriptor();
					for( URI dest : uris ) {
						try {
							registrationMessage.sender = this.receiver.getTransportTarget();
							registrationMessage.appRegs = localRegistrationsCopy;
							
							TopologyLogger.logger.fine(new Object[]{"Sending registrations to URI: ",dest,", ",localRegistrationsCopy});
							sender.sendMessage(dest, ignored, registrationMessage);
						}
						catch( DSMException e )
						{
							TopologyLogger.logger.severe(new Object[]{"Could not send heartbeat to "+dest+": ",e.getMessage()});
						}
					}
					uris.clear();
					localRegistrationsCopy.clear();
				}
			}
			// Subtracts the time spent on the pass from the sleep, with a 1 ms floor. For example,
			// with 10000 ms and a 300 ms pass, the thread sleeps 9700 ms.
			long s = sendInterval - (System.currentTimeMillis() - start);
			if( s <= 0 ) s = 1;
			// An interrupt only cuts the sleep short. The loop condition then decides whether to
			// continue.
			try {
				Thread.sleep( s );
			}
			catch( InterruptedException ex )
			{
			}
		}
		TopologyLogger.logger.fine("Heartbeat thread exiting: "+Thread.currentThread().getName());
		isRunning = false;
	}
	
}
