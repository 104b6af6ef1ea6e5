package com.ibm.watson.dsm.platform;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.arena.common.attrs.StringAttribute;
import com.ibm.arena.common.locking.ReaderWriterThreadLock;
import com.ibm.watson.dsm.DSMConfig;
import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.DSMLogger;
import com.ibm.watson.dsm.DSMProperties;
import com.ibm.watson.dsm.platform.messaging.IMessage;
import com.ibm.watson.dsm.platform.messaging.IMessageListener;
import com.ibm.watson.dsm.platform.messaging.IMessageReceiver;
import com.ibm.watson.dsm.platform.messaging.IMessageSender;
import com.ibm.watson.dsm.platform.messaging.MessageSenderRegistry;
import com.ibm.watson.dsm.platform.messaging.dual.DualModeMessageReceiver;
import com.ibm.watson.dsm.platform.monitor.DataQueryEvent;
import com.ibm.watson.dsm.platform.monitor.DataResultEvent;
import com.ibm.watson.dsm.platform.monitor.IPlatformEventServer;
import com.ibm.watson.dsm.platform.monitor.SharedDataEvent;
import com.ibm.watson.dsm.platform.monitor.debugger.DebugEventServer;
import com.ibm.watson.dsm.platform.monitor.debugger.MessageReceivedEvent;
import com.ibm.watson.dsm.platform.monitor.debugger.MessageSentEvent;
import com.ibm.watson.dsm.platform.monitor.debugger.TopologyEvent;
import com.ibm.watson.dsm.platform.topology.IApplicationRegistration;
import com.ibm.watson.dsm.platform.topology.IApplicationTopology;
import com.ibm.watson.dsm.platform.topology.IPhysicalTopology;
import com.ibm.watson.dsm.platform.topology.IPhysicalTopologyListener;
import com.ibm.watson.dsm.platform.topology.IPhysicalTopologyMonitor;
import com.ibm.watson.dsm.platform.topology.ITopologyMonitor;
import com.ibm.watson.dsm.platform.topology.TopologyMonitor;
import com.ibm.watson.dsm.platform.topology.TopologyRelationship;
import com.ibm.watson.dsm.platform.topology.application.UnstructuredTopology;
import com.ibm.watson.dsm.util.DSMLibraryInitializer;
import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.pep.IObjectPEP;
import com.ibm.watson.pml.pep.StrictTwoStagePEP;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.logging.Level;

/**
 * Abstract base class for a runtime instance of a {@link ISharedDataPlatform}.
 * <p>
 * Sub-classes must implement {@link #newQueryResult(IApplicationDescriptor, SharedDataNotificationTrigger, List)}.
 * 
 * Sub-classes may choose to override the {@link #newMessageArrived(IApplicationDescriptor, IMessage)} and
 * {@link #membershipChanged(IApplicationDescriptor, IPhysicalTopology)} event callbacks. They should
 * ensure that they always invoke the those methods from their respective overrides.
 */
public abstract class AbstractSharedDataPlatform<
	DESC extends ISharedDataDescriptor, 
	DATA extends ISharedData<DESC>,
	STORAGE extends IDataStorage<DESC,DATA>,
	QUERY extends IDataQuery<DESC,DATA>,
	QUERYRESULT extends IQueryResult<DESC,DATA>,
	CONDITION extends IDataCondition<DESC, DATA, QUERY, QUERYRESULT>,
	ACTION extends IDataAction<DESC, DATA, STORAGE, QUERYRESULT>
> implements ISharedDataPlatform <DESC, DATA, STORAGE, QUERY, QUERYRESULT, CONDITION, ACTION> {

	/**
	 * Runs once when the class is loaded, before any instance is constructed.
	 */
	static
	{
		DSMLibraryInitializer.Initialize();
	}

	/**
	 * Default lease in milliseconds for remote subscriptions. The maintenance thread sleeps for
	 * half of the current lease between rounds, which is 15000 ms with this default.
	 */
	static final int DEFAULT_SUBSCRIPTION_LEASE_MSEC = 30000;

	/**
	 * Static, so every platform instance in the JVM shares it. It is read when a remote
	 * subscription is created and again for each maintenance sleep, so a change affects new
	 * subscriptions and the next round's sleep.
	 */
	protected static int subscriptionLeaseMsec = DEFAULT_SUBSCRIPTION_LEASE_MSEC;

	public final static String SUBSCRIPTION_REFRESH_MSEC_PROPERTY = "platform.subscription.refresh.msec";
	
	private final static String ENABLE_PLATFORM_MONITORING_PROPERTY = "platform.monitoring.enabled";
	private final static String ENABLE_PLATFORM_POLICY_CONTROL_PROPERTY = "platform.policy.enabled";
	
	private final static int DEFAULT_QUERY_TIMEOUT = 1000;
	public final static String QUERY_TIMEOUT_PROPERTY = "platform.query.timeout";
		
	/**
	 * Milliseconds, read from properties with 1000 as the default. The constructor rejects zero or
	 * negative values. It bounds the retry loop of queryRemoteData and the collection window of
	 * aggregate subscriptions.
	 */
	private long queryTimeout = DSMProperties.instance().getProperty(QUERY_TIMEOUT_PROPERTY, DEFAULT_QUERY_TIMEOUT);

	/**
	 * Set true near the end of start, only after registration succeeds; the maintenance thread's
	 * loop reads it through isStarted.
	 */
	private boolean isStarted = false;
	protected IApplicationDescriptor application;
	protected IApplicationTopology appTopology;
	/**
	 * Receives only application messages, meaning anything that is not a forward, query or result
	 * message. A Vector is used, so each add and remove is synchronized.
	 */
	protected Collection<IMessageListener> messageListeners = new Vector<IMessageListener>();
	/**
	 * Subscriptions this instance has placed on its peers, keyed by the UUID that is returned to
	 * the caller as the listener key. Incoming subscription results are matched to an entry by
	 * that UUID. A result whose UUID is not found here makes this instance send a cancel back to
	 * the source.
	 */
	protected Map<UUID, RemoteDataSubscription> remoteDataSubscriptions = new Hashtable<UUID, RemoteDataSubscription>();
	
	/**
	 * Subscriptions that peers have placed on this instance; updates to local data are checked
	 * against them.
	 */
	protected LocalSubscriptionContainer localSubscriptions = new LocalSubscriptionContainer();
	protected Collection<IPhysicalTopologyListener> topologyListeners = new Vector<IPhysicalTopologyListener>();
	
	/**
	 * Stays null until start creates one. sendMessage, the peer lookups and getRegistration
	 * dereference it, so they need start to have run.
	 */
	protected ITopologyMonitor topologyMonitor = null;

	/**
	 * Key returned by register during start; stop passes it to deregister and then clears it.
	 */
	private Object registrationKey = null;
	
	protected IMessageReceiver msgReceiver;

	/**
	 * A single adapter object is registered both as the peer listener and as the message listener,
	 * and the same instance is passed again to remove them.
	 */
	private Listeners listeners = new Listeners();
	
	protected STORAGE dataStorage;

	/**
	 * Opaque object handed to every query and isQueryMatch call made by this platform; it is
	 * replaced through setUserQueryData.
	 */
	protected Object userQueryData = null;
	
	/**
	 * One entry per one-shot query that a thread is waiting on, keyed by the query UUID; the entry
	 * exists only while that thread waits.
	 */
	private Map<UUID, PendingResults> savedRequestData = new Hashtable<UUID, PendingResults>();
	
	/**
	 * May be null after construction; start then builds a configured monitor.
	 */
	private IPhysicalTopologyMonitor physTopoMonitor;
	
	/**
	 * Created only when monitoring is enabled in the constructor; every event-logging step first
	 * checks that it is non-null.
	 */
	protected DebugEventServer monitoringPlatform;
	
	/**
	 * Monitoring and policy control are enabled according to the platform properties.
	 */
	protected AbstractSharedDataPlatform(IApplicationDescriptor appDesc, STORAGE dataStorage, IApplicationTopology appTopo, IPhysicalTopologyMonitor physTopoMonitor, IMessageReceiver msgReceiver){
		// Both flags come from platform properties and default to false when the property is
		// absent.
		this(
			appDesc, 
			dataStorage, 
			appTopo, 
			physTopoMonitor, 
			msgReceiver, 
			DSMProperties.instance().getProperty(ENABLE_PLATFORM_MONITORING_PROPERTY, false),
			DSMProperties.instance().getProperty(ENABLE_PLATFORM_POLICY_CONTROL_PROPERTY, false)
		);
	}
	/**
	 * Read only in start, to decide whether the policy enforcement points are created.
	 */
	boolean isPolicyEnabled = false;
	
	/**
	 * Both stay null until start runs with policy enabled. sendMessage and newMessageArrived apply
	 * policy only while the matching field is non-null.
	 */
	transient IObjectPEP inboundMessagePEP = null, outboundMessagePEP = null;

	/**
	 * 
	 * @param appDesc an instance of IApplicationDescriptor that indicates the namespace, type, unique ID, etc... of this platform to network
	 * @param dataStorage and implementation of IDataStorage in which platform will save all data that it contains
	 * @param appTopo an instance of IApplicationTopology that specifies overlay topology (and optionally participating peers)
	 * @param physTopoMonitor An implementation of a topology monitor that will inform this runtime instance about the 
	 * 			underlying network topology. If null, this abstract class will create and configure one based on
	 * 			DSMConfig.newConfiguredPhysicalTopologyMonitor().
	 * @param msgReceiver An IMessageReceiver that will receive message from other peers.
	 * @param enableMonitoring if true, the server that monitors this platform will be created (and available using getPlatformEventLogger())
	 * @param isPolicyEnabled if true, policy enforcement points for inbound and outbound messages are created on start
	 */
	protected AbstractSharedDataPlatform(
		IApplicationDescriptor appDesc, 
		STORAGE dataStorage, 
		IApplicationTopology appTopo, 
		IPhysicalTopologyMonitor physTopoMonitor, 
		IMessageReceiver msgReceiver, 
		boolean enableMonitoring, 
		boolean isPolicyEnabled
	) {
		// The descriptor is checked before any field is set. A missing topology is replaced by an
		// unstructured default, but a missing storage is rejected.
		if (appDesc == null)
			throw new RuntimeException("application descriptor must not be null");

		if (appTopo == null)
			appTopo = new UnstructuredTopology(); /* default topology */

		this.appTopology = appTopo;
		this.application = appDesc;
		
		if (dataStorage == null) 
			throw new RuntimeException("dataStorage must not be null");

		this.dataStorage = dataStorage; 
		this.physTopoMonitor = physTopoMonitor;
		// A null receiver is replaced by a DualModeMessageReceiver, so msgReceiver is never null
		// after construction.
		this.msgReceiver = msgReceiver == null ? new DualModeMessageReceiver() : msgReceiver;
		
		
		if (enableMonitoring)
			monitoringPlatform = new DebugEventServer(this); // starting this thread will give cheap visibility into this platform instance's messaging, data, and topologies
		
		this.isPolicyEnabled = isPolicyEnabled; // if true, will set up PEP/PDP (overhead) to check for inbonud/outbound messages
		
		// The field initializer has already read the timeout from properties, so a non-positive
		// property value makes construction fail here.
		if (queryTimeout <= 0)
			throw new RuntimeException("query timeout set from properties must be positive");
	}

	/**
	 * Uses the default topology and the default receiver, builds the physical topology monitor in
	 * start, and takes the monitoring and policy flags from properties.
	 */
	protected AbstractSharedDataPlatform(IApplicationDescriptor appDesc, STORAGE dataStorage) {
		this(appDesc, dataStorage, null, null, null);
	}

	@Override
	public boolean addMessageListener(IMessageListener listener) {
		// A Vector accepts duplicates, so a listener added twice is called twice for each message.
		return messageListeners.add(listener);
	}

	@Override
	public boolean removeMessageListener(IMessageListener listener) {
		// Removes one occurrence only.
		return messageListeners.remove(listener);
	}

	/**
	 * Adapter that forwards both callbacks to this platform's protected methods, so overrides in
	 * subclasses receive the events from the receiver and the topology monitor.
	 */
	private class Listeners implements IMessageListener, IPhysicalTopologyListener {
		@Override
		public void newMessageArrived(IApplicationDescriptor src, IMessage msg) throws DSMException {
			AbstractSharedDataPlatform.this.newMessageArrived(src, msg);
		}

		@Override
		public void membershipChanged(IApplicationDescriptor appDesc, IPhysicalTopology physTopo) {
			AbstractSharedDataPlatform.this.membershipChanged(appDesc, physTopo);
		}
	}

	/**
	 * Counts entries still in the map, including expired subscriptions that the maintenance thread
	 * has not yet purged.
	 */
	protected int localSubscriptionCount() {
		return localSubscriptions.count();
	}
	/**
	 * Custom data structure to maintain the subscriptions that this platform maintains. Provides thread-safe updates.
	 */
	private class LocalSubscriptionContainer {
		
		/**
		 * A Hashtable guarded by a reader-writer lock. Concurrent notifiers can scan under the
		 * read lock while put, remove and expiry take the write lock, so no entry is added or
		 * removed while an iteration is running.
		 */
		private Map<UUID, LocalDataSubscription<DESC,DATA,STORAGE,QUERY>> localDataSubscriptions = new Hashtable<UUID, LocalDataSubscription<DESC,DATA,STORAGE,QUERY>>();
		private ReaderWriterThreadLock rwLock = new ReaderWriterThreadLock();

		public int count() {
			return localDataSubscriptions.size();
		}
	
		/**
		 * Returns the unexpired subscriptions whose query matches at least one of the given data
		 * items; a null query matches every item. The result is a new HashMap keyed by
		 * subscription UUID, so a subscription matched by several items appears only once. For
		 * example, with items a and b that both match subscription S, S is put twice under the
		 * same key and ends up as one entry.
		 */
		private Map<UUID, LocalDataSubscription<DESC,DATA,STORAGE,QUERY>> getLocalSubscriptions(DATA... data) {
			Map<UUID, LocalDataSubscription<DESC,DATA,STORAGE,QUERY>> subMap = new HashMap<UUID, LocalDataSubscription<DESC,DATA,STORAGE,QUERY>>();
			try {
				rwLock.readLock();
				Iterator<LocalDataSubscription<DESC,DATA,STORAGE,QUERY>> iter = localDataSubscriptions.values().iterator();
				while (iter.hasNext()) {
					LocalDataSubscription<DESC,DATA,STORAGE,QUERY> sub = iter.next();
					// Expired subscriptions are skipped here but stay in the map until
					// expireSubscriptionLeases removes them.
					if (!sub.isExpired()) {
						try {
							for (int i = 0; i < data.length; i++) {
								IDataQuery<DESC,DATA> q = (IDataQuery<DESC, DATA>) sub.queryMessage.query;
								if (q == null || q.isQueryMatch(data[i], AbstractSharedDataPlatform.this, userQueryData)) {
									subMap.put(sub.queryMessage.uuid, sub);
								}
							}
						} catch (DSMException e) {
							// A query that throws is logged, and the remaining items are not tried
							// for that subscription; the other subscriptions are still checked.
							DSMLogger.logger.severe("Could not apply query '" + sub.queryMessage.query + "' to notify  application " + sub.subscriber + ":" + e.getLocalizedMessage());
							e.printStackTrace();
						}
					}
				}	
				return subMap;
			} finally {
				rwLock.readUnlock();
			}
		}
		
		/**
		 * Removing a UUID that is not present does nothing.
		 */
		public void remove(UUID uuid) {
			try {
				rwLock.writeLock();
				localDataSubscriptions.remove(uuid);
			} finally {
				rwLock.writeUnlock();
			}
		}

		/**
		 * Putting a UUID that is already present replaces the earlier subscription.
		 */
		public void put(UUID uuid, LocalDataSubscription<DESC,DATA,STORAGE,QUERY> sub) {
			try {
				rwLock.writeLock();				
				localDataSubscriptions.put(uuid, sub);
			} finally {
				rwLock.writeUnlock();
			}
		}

		public LocalDataSubscription<DESC,DATA,STORAGE,QUERY> get(UUID uuid) {
			try {
				rwLock.readLock();
				return localDataSubscriptions.get(uuid);
			} finally {
				rwLock.readUnlock();				
			}
		}

		/**
		 * Runs once per maintenance round. It removes expired entries through the iterator while
		 * holding the write lock.
		 */
		public void expireSubscriptionLeases() {
			try {
				rwLock.writeLock();
				Iterator<LocalDataSubscription<DESC,DATA,STORAGE,QUERY>> iter = localDataSubscriptions.values().iterator();
				while (iter.hasNext()) {
					LocalDataSubscription<DESC,DATA,STORAGE,QUERY> sub = iter.next();
					if (sub.isExpired())
						iter.remove();
				}
			} finally {
				rwLock.writeUnlock();
			}
		}
	}

	/**
	 * One subscription this instance holds on a set of peers. Its random UUID is sent in every
	 * create message and comes back in each result. expectedSubscriptionResults is reset on each
	 * resend to the number of peers that accepted the message, and aggregateResults keeps only the
	 * latest result from each source.
	 */
	private class RemoteDataSubscription {
		final int msecLease;
		final UUID uuid;
		final IPeerSelector peerSelector;
		final QUERY localQuery;
		final CONDITION condition;
		final ACTION action;
		public int expectedSubscriptionResults;
		/**
		 * Set only by the constructor, so queryTimeoutExceeded measures the time since the
		 * subscription was created.
		 */
		private long queryStartTime;
		public Map<IApplicationDescriptor, QUERYRESULT> aggregatedResults = null;
		public QUERY remoteQuery;

		public RemoteDataSubscription(IPeerSelector apps, QUERY localQuery, QUERY remoteQuery, CONDITION condition, ACTION action, int msecLease) {
			this.uuid = UUID.randomUUID();
			this.peerSelector = apps;
			this.localQuery = localQuery;
			this.remoteQuery = remoteQuery;
			this.condition = condition;
			this.action = action;
			this.msecLease = msecLease;
			resetQueryStartTime();
		}

		private void resetQueryStartTime() {
			this.queryStartTime = System.currentTimeMillis();
		}

		/**
		 * True once more than queryTimeout ms have passed since the start time. With 1000 ms, an
		 * elapsed time of 1001 ms returns true and exactly 1000 ms returns false.
		 */
		public boolean queryTimeoutExceeded() {
			long now = System.currentTimeMillis();

			if (now - this.queryStartTime > queryTimeout)
				return true;
			else return false;
		}

		/**
		 * Synchronized so that results arriving on different threads update the map one at a time.
		 * Results are keyed by source, so a repeated result from the same peer replaces the
		 * earlier one instead of being counted twice. Returns null until the map holds the
		 * expected number of sources or the timeout has passed, and then returns a list of all
		 * stored results. For example, with 3 expected, results from A and B return null and the
		 * result from C returns a list of three. The map is never cleared, so later results return
		 * a full list again.
		 */
		public synchronized List<QUERYRESULT> aggregateResults(QUERYRESULT qr) {		
			List<QUERYRESULT> results = null;

			if (this.aggregatedResults == null)
				this.aggregatedResults = new HashMap <IApplicationDescriptor, QUERYRESULT>();

			this.aggregatedResults.put(qr.getSource(), qr);

			if (this.aggregatedResults.size() == expectedSubscriptionResults || this.queryTimeoutExceeded()) {
				results = new ArrayList<QUERYRESULT>();
				results.addAll(this.aggregatedResults.values());
			}
			return results;
		}
	}

	/**
	 * Declared static with its own type parameters because it uses no state of the enclosing
	 * platform.
	 */
	private static class LocalDataSubscription<DESC extends ISharedDataDescriptor, DATA extends ISharedData<DESC>, STORAGE extends IDataStorage<DESC,DATA>, QUERY extends IDataQuery<DESC,DATA>> {
		final IApplicationDescriptor subscriber;
		final DataQueryMessage<DESC,DATA,QUERY> queryMessage;
		long expirationTime;

		public LocalDataSubscription(IApplicationDescriptor src, DataQueryMessage<DESC,DATA,QUERY> dqm) {
			this.subscriber = src;
			this.queryMessage = dqm;
			refreshExpirationTime(dqm);
		}

		/**
		 * Expiration is the current time plus the lease carried by the message. Each repeated
		 * CreateSubscription moves it forward: with a 30000 ms lease resent every 15000 ms, a live
		 * subscriber keeps the entry alive, and one that stops resending expires after about 30 s.
		 */
		public void refreshExpirationTime(DataQueryMessage<DESC,DATA,QUERY> dqm) {
			this.expirationTime = dqm.msecLease + System.currentTimeMillis();
		}

		/**
		 * Strictly later than the expiration time; the exact millisecond still counts as live.
		 */
		public boolean isExpired() {
			if (System.currentTimeMillis() > expirationTime)
				return true;
			else return false;
		}
	}

	/**
	 * A condition without a query is refused: the method logs the problem and returns null instead
	 * of a listener key.
	 */
	@Override
	public Object addRemoteDataListener(IPeerSelector apps, CONDITION condition, ACTION action) {
		QUERY query = condition.getQuery();
		
		if (query == null) {
			DSMLogger.logger.severe("Condition does not require any data (has a null query)");
			return null;
		}
		return addRemoteDataListener(apps, condition, query, action);
	}
	@Override
	public Object addRemoteDataListener(IPeerSelector apps, QUERY query, ACTION action) {
		return addRemoteDataListener(apps, null, query, action);
	}
	/**
	 * The local and remote queries are the same object. The subscription is stored before anything
	 * is sent, so a result that comes back at once finds it. The UUID is returned as the key for
	 * removeRemoteDataListener.
	 */
	private Object addRemoteDataListener(IPeerSelector apps, CONDITION condition, QUERY query, ACTION action) {
		
		QUERY localQuery = query;
		QUERY remoteQuery = query;
		RemoteDataSubscription sub = new RemoteDataSubscription(apps, localQuery, remoteQuery, condition, action, subscriptionLeaseMsec);
		remoteDataSubscriptions.put(sub.uuid, sub);

		sendSubscriptions(sub);

		return sub.uuid;
	}

	/**
	 * Each call sends the create message again and sets expectedSubscriptionResults to the number
	 * of sends that succeeded. It runs at creation, on every membership change and in every
	 * maintenance round.
	 */
	private void sendSubscriptions(RemoteDataSubscription sub) {
		IPeerSelector apps = sub.peerSelector;
		UUID uuid = sub.uuid;
		QUERY remoteQuery = (QUERY) sub.remoteQuery;
		int msecLease = sub.msecLease;
		CONDITION condition = (CONDITION) sub.condition;
		sub.expectedSubscriptionResults = sendDataQueryMessage(apps, DataQueryMessage.DataQueryMessageType.CreateSubscription, uuid, remoteQuery, condition, msecLease);
	}

	/**
	 * Sends a query message to each selected peer.
	 * @return the number of messages sent successfully
	 */
	private int sendDataQueryMessage(IPeerSelector apps, DataQueryMessage.DataQueryMessageType messageType, UUID uuid, QUERY remoteQuery, CONDITION condition, int msecLease) {
		int messageCount = 0;
		// The peer set is resolved again on every call, so peers that join between rounds receive
		// the message in the next round.
		Collection<IApplicationDescriptor> peers = apps.getPeers(application, topologyMonitor);

		if (peers.size() > 0) {
			Iterator<IApplicationDescriptor> iter = peers.iterator();
			while (iter.hasNext()) {	
				IApplicationDescriptor target = iter.next();
				// A separate message object is built for each target.
				DataQueryMessage<DESC,DATA,QUERY> msg = new DataQueryMessage<DESC,DATA,QUERY>(
					messageType, 
					uuid, 
					remoteQuery, 
					msecLease
				);
				// A query event is logged for each target before sending, whether or not the send
				// succeeds.
				if (this.monitoringPlatform != null) {
					DataQueryEvent dqe = new DataQueryEvent(getApplicationDescriptor(), "Query", msg);
					this.monitoringPlatform.logEvent(dqe);
				}

				// Any failure, including a thrown exception, only leaves the message uncounted;
				// nothing is logged.
				try {
					if (this.sendMessage(target, msg, true))
						messageCount++;
				}
				catch (Throwable e) {}
			}
			return messageCount;
		}	
		else return messageCount;
	}

	private void sendRemoveSubscription(IApplicationDescriptor app, UUID uuid) {
		// The cancel message carries only the UUID. A failed send is ignored; the peer then drops
		// its copy when the lease runs out, because this side no longer resends it.
		DataQueryMessage<DESC,DATA,QUERY> msg = new DataQueryMessage<DESC,DATA,QUERY>(uuid);
		try {
			sendMessage(app, msg, true);
		} catch (DSMException e) { /* ignoring failure to remove */ }
	}

	@Override
	public boolean removeRemoteDataListener(Object key) {
		boolean r = false;

		// Any key that is not a UUID, including the null returned by a refused
		// addRemoteDataListener, gives false. The cancel goes out before the map entry is removed,
		// because removeSubscriptions reads the peer selector from that entry.
		if (key instanceof UUID) {
			UUID uuid = (UUID) key;

			removeSubscriptions(uuid);
			r =  this.remoteDataSubscriptions.remove(uuid) != null;
			return r;
		}
		else return r;
	}

	/**
	 * The cancel goes only to the peers the selector returns now; peers that are no longer
	 * selected drop the subscription when its lease expires.
	 */
	private void removeSubscriptions(UUID uuid) {
		RemoteDataSubscription subscription = remoteDataSubscriptions.get(uuid);
		if (subscription == null)
			return;
		
		IPeerSelector apps = subscription.peerSelector;
		sendDataQueryMessage(apps, DataQueryMessage.DataQueryMessageType.CancelSubscription, uuid, null, null, 0);
	}

	@Override
	public boolean addTopologyListener(IPhysicalTopologyListener l) {
		return topologyListeners.add(l);
	}

	@Override
	public boolean removeTopologyListener(IPhysicalTopologyListener l) {
		return topologyListeners.remove(l);
	}

	@Override
	public boolean isStarted() {
		return isStarted;
	}

	/**
	 * Wraps a message whose destination is not the next hop. The receiving hop unwraps it in
	 * newMessageArrived and calls sendMessage toward finalDestination, which may wrap it again for
	 * the following hop.
	 */
	private static class ForwardMessage implements IMessage {
		private static final long serialVersionUID = -3213313665939026577L;

		IApplicationDescriptor finalDestination;
		IMessage originalMessage;

		ForwardMessage(IApplicationDescriptor dest, IMessage original) {
			this.finalDestination = dest;
			this.originalMessage = original;
		}
	}

	@Override
	public boolean sendMessage(IApplicationDescriptor appDesc, IMessage msg) throws DSMException {
		// Public sends are marked as non-system messages in monitoring events; the platform's own
		// query, result and cancel traffic passes true.
		return sendMessage(appDesc, msg, false);
	}
	
	/**
	 * Needs start to have run, because it uses the topology monitor created there. Unknown
	 * destinations, unknown next hops and policy refusals return false; only a missing sender for
	 * the URI throws.
	 */
	private boolean sendMessage(IApplicationDescriptor appDesc, IMessage msg, boolean isSystemMessage) throws DSMException {
		IApplicationRegistration registration = topologyMonitor.lookup(appDesc);
	
		if (registration == null) {
			DSMLogger.logger.finest(new Object[]{"Failing because registration for ", appDesc, " was not found"});
			return false;
		}
		
		// The next hop is computed from this application to the destination; when it equals the
		// destination, the message is sent directly.
		IApplicationDescriptor next = topologyMonitor.getNextHop(this.application, appDesc);
		
		if (next == null) {
			DSMLogger.logger.finest(new Object[]{"Failing because next hop not known for destination ", appDesc});
			return false;
		}

		String statusMessage = "Sent";
		
		// When the next hop is a different peer, the message is wrapped and the registration is
		// replaced by the next hop's, so the URI used is the intermediate peer's. Example: A sends
		// to C through B, so A looks up C, gets B as next hop, wraps the message in ForwardMessage
		// with C as final destination and sends it to B's URI; B unwraps it and calls sendMessage
		// toward C.
		if (!next.equals(appDesc)) {
			msg = new ForwardMessage(appDesc, msg);
			appDesc = next; // will ultimately be ignored, but the event log will have this variable set, so we hack at it here
			statusMessage = "Forwarding";
			registration = topologyMonitor.lookup(next);
			if (registration == null) {
				DSMLogger.logger.finest(new Object[]{"Failing because registration for next hop ", next, " was not found"});
				return false;
			}
		}
		
		// Policy sees the next hop and the message as sent, which is the wrapped form when
		// forwarding.
		if (this.outboundMessagePEP != null) {
			if (!applyOutboundPolicy(appDesc, msg)) {
				DSMLogger.logger.finest(new Object[]{"Failing because of policy restrictions on ", appDesc, " and ", msg});
				return false;
			}
		}
		// The sender is chosen from the registration URI of the next hop.
		IMessageSender sender = MessageSenderRegistry.getSender(registration.getURI());

		// Unlike the other failures, a URI with no registered sender throws instead of returning
		// false.
		if (sender == null)
			throw new DSMException("Don't know how to send a message to application with URI: " + registration.getURI());
		
		// When FINEST is enabled the log line adds the URI and the sender class; with only FINE it
		// names the endpoints and the message type.
		if (DSMLogger.logger.isLoggable(Level.FINEST))
			DSMLogger.logger.fine(new Object[]{"Sending message from ", application, " to ", appDesc, " on URI ", registration.getURI(), " using ", sender.getClass().getSimpleName(), " : msg type= ", msg.getClass().getName()});
		else if (DSMLogger.logger.isLoggable(Level.FINE))		
			DSMLogger.logger.fine(new Object[]{"Sending message from ", application, " to ", appDesc, " : msg type = ", msg.getClass().getName()});
		
		// Only a successful send produces a sent event in the monitoring log.
		boolean r = sender.sendMessage(registration.getURI(), application, msg);
		
		if (r && this.monitoringPlatform != null) {
			MessageSentEvent mse = new MessageSentEvent(statusMessage, isSystemMessage, getApplicationDescriptor(), appDesc, msg);
			this.monitoringPlatform.logEvent(mse);
		}
		
		return r;
	}

	
	@Override
	public synchronized void start() throws DSMException {
		// Synchronized, and a second call returns at once. Listeners are installed before the
		// receiver and topology monitor start, so no early message or membership change is missed.
		// The uniqueness check and registration come after both are running.
		boolean r = true;
		if (isStarted)
			return;
		
		DSMLogger.logger.fine(new Object[]{this.getClass().getSimpleName(), " starting"});

		if (this.monitoringPlatform != null) {
			this.monitoringPlatform.start();
		}

		// Created here when null, so constructor callers may pass null for the physical topology
		// monitor.
		if (physTopoMonitor == null) 
			physTopoMonitor = DSMConfig.newConfiguredPhysicalTopologyMonitor();
			
		if (topologyMonitor == null) 
			topologyMonitor = new TopologyMonitor(physTopoMonitor, appTopology);
		
		this.dataStorage.connect(this.application);
		
		// The && short-circuits: if the peer listener cannot be added, the message listener is not
		// tried.
		r = topologyMonitor.addPeerListener(application, listeners) && msgReceiver.addMessageListener(listeners);
		
		if (!r)
			throw new DSMException("Could not install required listeners");

		this.msgReceiver.start();
		this.topologyMonitor.start();

		Thread.yield();
		
		// The check runs before this instance registers, so any equal descriptor found belongs to
		// another instance. On failure the listeners are removed and the receiver and monitor are
		// stopped before the exception is thrown.
		if (!isUniqueInstanceID(this.topologyMonitor, this.application)) {
			undoPartialStart();
			throw new DSMException("Application instance ID " + this.application.getInstanceID() + " is not unique within application name space");
		}
		
		// Registers with the receiver's transport target, which peers then find through lookup and
		// use as the URI for sending.
		this.registrationKey = topologyMonitor.register(application, this.msgReceiver.getTransportTarget());
		if (this.registrationKey == null) {
			undoPartialStart();
			throw new DSMException("Could not register ths instance with the topology monitor");
		}
			
		// The started flag is set before the maintenance thread starts, because the thread's loop
		// exits as soon as it sees the platform not started.
		this.isStarted = true;
		startSubscriptionMaintenanceThread();
		// The policy points are created last; until then sendMessage and newMessageArrived see
		// null fields and apply no policy.
		if (this.isPolicyEnabled)
			createMessagePEPs();
		
		DSMLogger.logger.fine(new Object[]{this.getClass().getSimpleName(), " started"});
	}

	/**
	 * Reverses the listener installs and the starts. Registration has not happened yet at this
	 * point, so there is nothing to deregister.
	 */
	private void undoPartialStart() throws DSMException {
		topologyMonitor.removePeerListener(application, listeners);
		msgReceiver.removeMessageListener(listeners);
		msgReceiver.stop();
		topologyMonitor.stop();
	}
	
	/**
	 * Compares whole descriptors against every registration in this application's namespace; an
	 * empty collection counts as unique.
	 */
	private static boolean isUniqueInstanceID(ITopologyMonitor topologyMonitor, IApplicationDescriptor application) {
		Collection<IApplicationRegistration> appReg = topologyMonitor.getRegistrations(application.getApplicationNamespace());
		
		for (IApplicationRegistration reg :  appReg) {
			IApplicationDescriptor desc = reg.getApplicationDescriptor();
			if (desc.equals(application))
				return false;
		}
		return true;
	}

	/**
	 * Each round re-sends all remote subscriptions, purges expired local ones and sleeps for half
	 * the lease. The loop ends when the platform reports not started or the thread field has been
	 * cleared. An interrupt only cuts the sleep short, after which the loop condition is checked
	 * again.
	 */
	private class SubscriptionRunnable implements Runnable {
		public SubscriptionRunnable() {}
		
		@Override
		public void run() {
			while (isStarted() && subscriptionMaintenanceThread != null) {
				sendAllSubscriptions();

				localSubscriptions.expireSubscriptionLeases();

				try {
					Thread.sleep(AbstractSharedDataPlatform.subscriptionLeaseMsec/2);
				} catch (InterruptedException e) {
				}
			}
		}	
	}
	private Object dataSharingMonitor = null;

	/**
	 * Daemon, so the thread does not keep the JVM alive by itself.
	 */
	private void startSubscriptionMaintenanceThread() {	
		Thread t = new Thread(new SubscriptionRunnable(), "Subscription maintenance");
		subscriptionMaintenanceThread = t;
		t.setDaemon(true);
		t.start();
	}
	/**
	 * Cleared by stopSusbcriptionMaintenanceThread; the loop stops when it sees null.
	 */
	Thread subscriptionMaintenanceThread = null;

	/**
	 * Clears the field first so the loop condition fails, interrupts the sleep, then yields until
	 * the thread has ended. After it returns, no further subscription round runs.
	 */
	protected void stopSusbcriptionMaintenanceThread() {	
		Thread t = subscriptionMaintenanceThread;
		subscriptionMaintenanceThread = null;
		t.interrupt();
		while (t.isAlive())
			Thread.yield();
	}

	@Override
	public synchronized void stop() throws DSMException {
		// During stop, isStarted is still true until the end, so the maintenance thread ends
		// because its field is cleared. Listeners are removed and the instance deregistered before
		// the receiver and monitor stop, and storage is disconnected after the thread has
		// finished.
		if (isStarted) {
			DSMLogger.logger.fine(new Object[]{this.getClass().getSimpleName(), " stopping"});

			topologyMonitor.removePeerListener(application, listeners);
			msgReceiver.removeMessageListener(listeners);
			topologyMonitor.deregister(this.registrationKey);
			this.registrationKey = null;
			msgReceiver.stop();
			topologyMonitor.stop();
			stopSusbcriptionMaintenanceThread();
			dataStorage.disconnect(this.application);

			if (this.monitoringPlatform != null) {
				this.monitoringPlatform.stop();
			}

			DSMLogger.logger.fine(new Object[]{this.getClass().getSimpleName(), " stopped"});
		}
		isStarted = false;
	}

	@Override
	public DATA getSharedData(String name) throws DSMException {
		// The lookup is by name within this application's storage; the result is cast to DATA.
		return (DATA) dataStorage.getByName(application, name);
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean shareData(DATA... data) throws DSMException {
		return shareData(true, data);
	}
	
	/**
	 * Stores the data and notifies local subscribers. Generates appropriate events if monitoring is enabled.
	 */
	@SuppressWarnings("unchecked")
	protected boolean shareData(boolean notify, DATA... data) throws DSMException {
		// A null array is treated as success with nothing to store.
		if (data == null) 
			return true;
		
		// The shared-data event lists each item's descriptor and is logged before storage changes.
		if (this.isMonitoringEnabled()) {
			ISharedDataDescriptor[] desc = new ISharedDataDescriptor[data.length];

			for (int i=0; i<data.length; i++) 
				desc[i] = data[i].getDescriptor();

			SharedDataEvent sde = new SharedDataEvent(this.getApplicationDescriptor(), true, desc);
			this.monitoringPlatform.logEvent(sde);
		}
		
		// Each call deletes the given items and appends them again, so storage holds the copies
		// passed in this time.
		dataStorage.delete(application, data);
		dataStorage.append(application, data);

		List<DATA> dataList = new ArrayList<DATA>(data.length);
		
		for (DATA d : data) {
			dataList.add((DATA) d);
		}

		// Subscribers are notified only when the notify argument is true.
		if (notify)
			notifySubscribers(SharedDataNotificationTrigger.Updated, dataList);

		return true;
	}

	public boolean isDataRouterEnabled() {
		if (this.dataSharingMonitor != null) return true;
		else return false;
	}

	/**
	 * Null items are dropped before the list variant runs.
	 */
	public void notifySubscribers(SharedDataNotificationTrigger dataStatus, DATA... data) {
		List<DATA> dataList = new ArrayList<DATA>(data.length);
		for (DATA d : data)
			if (d != null)
				dataList.add((DATA) d);
		notifySubscribers(dataStatus, dataList);
	}

	/**
	 * Items are matched one at a time, so a subscription matched by two items is answered twice.
	 * Each answer runs the subscription's full query and sends its whole result, not only the
	 * changed item.
	 */
	public void notifySubscribers(SharedDataNotificationTrigger dataStatus, List<DATA> data) {
		for (DATA datum : data) {
			Map<UUID, LocalDataSubscription<DESC,DATA,STORAGE,QUERY>> subscriptions = this.localSubscriptions.getLocalSubscriptions(datum);
			Iterator<LocalDataSubscription<DESC,DATA,STORAGE,QUERY>> iter = subscriptions.values().iterator();
			while (iter.hasNext()) {
				LocalDataSubscription<DESC,DATA,STORAGE,QUERY> localSubscription = iter.next();				
				processSubscribedDataQuery(localSubscription, dataStatus);
			}
		}
	}

	@Override
	public boolean unshareData(DATA... data) throws DSMException {
		// Reads each item's name and removes by name, with notification enabled.
		String[] names = new String[data.length];
		for (int i=0; i<data.length; i++)
			names[i] = data[i].getName();

		return unshareData(names);
	}

	@Override
	public boolean unshareData(String... dataNames) throws DSMException {
		return unshareData(true, dataNames);
	}
	/**
	 * Null or empty input returns true without touching storage. Subscribers are notified with the
	 * Removed trigger before clear runs, so the items can still be read by name and the
	 * subscription queries see storage as it was before the removal. The result of clear is
	 * returned.
	 */
	protected boolean unshareData(boolean notify, String... dataNames) throws DSMException {
		if (dataNames == null || dataNames.length == 0) 
			return true;

		if (isMonitoringEnabled()) {
			List<ISharedDataDescriptor> descList = new ArrayList<ISharedDataDescriptor>(dataNames.length);

			for (int i=0; i<dataNames.length; i++) {
				DATA d = this.dataStorage.getByName(this.getApplicationDescriptor(), dataNames[i]);
				// A name that is not in storage yields null here and is left out of the event.
				if (d != null)
					descList.add(d.getDescriptor());
			}
			ISharedDataDescriptor[] desc = descList.toArray(new ISharedDataDescriptor[descList.size()]);

			SharedDataEvent sde = new SharedDataEvent(this.getApplicationDescriptor(), false, desc);
			monitoringPlatform.logEvent(sde);
		}

		
		// Skipping this step when there are no local subscriptions avoids reading storage for
		// nothing.
		if (notify && localSubscriptions.count() > 0) {
			List<DATA> dataList = new ArrayList<DATA>(dataNames.length);
			for (String name : dataNames) {
				DATA data = dataStorage.getByName(getApplicationDescriptor(), name);
				if (data != null)
					dataList.add(data);
			}
			notifySubscribers(SharedDataNotificationTrigger.Removed, dataList);
		}
		return dataStorage.clear(getApplicationDescriptor(), dataNames);
	}

	
	/**
	 * Answers the subscriber named in the stored query message.
	 */
	private void processSubscribedDataQuery(LocalDataSubscription<DESC,DATA,STORAGE,QUERY> subscription, SharedDataNotificationTrigger dataStatus) {
		DataQueryMessage<DESC,DATA,QUERY> dqm = subscription.queryMessage;
		IApplicationDescriptor subscriber = subscription.subscriber;

		processDataQueryMessage(subscriber, dqm, dataStatus);
	}

	/**
	 * Runs the query against this platform, or takes all local data for a null query. A query that
	 * throws is logged and nothing is sent. A subscription with an empty result sends nothing,
	 * while a one-shot query is always answered, even with an empty list, so the waiting querier
	 * counts a reply. Create messages produce a SubscriptionResult and every other type a
	 * OneShotResult.
	 */
	private void processDataQueryMessage(IApplicationDescriptor querier, DataQueryMessage<DESC,DATA,QUERY> dqm, SharedDataNotificationTrigger dataStatus) {
		IDataQuery<DESC,DATA> query = dqm.query;
		List<DATA> data = null;
		try {
			if(query== null){
				// a null query selects all the data
				data = getAllData(); 
			}else{
				data = query.query(this, this.userQueryData);
			}
			
		} catch (Throwable e1) {
			DSMLogger.logger.severe("Remote data query or condition threw exception: " + e1.getMessage());
			e1.printStackTrace();
			return;
		}
		// subscriptions are only answered with non-empty data, one-shot queries are always answered
		if (data != null && data.size() > 0 || dqm.messageType == DataQueryMessage.DataQueryMessageType.OneShotQuery) { 
			DataResultMessage.DataResultType type = 
				dqm.messageType == DataQueryMessage.DataQueryMessageType.CreateSubscription ? 
						DataResultMessage.DataResultType.SubscriptionResult : DataResultMessage.DataResultType.OneShotResult;
			DataResultMessage<DESC,DATA> drm = new DataResultMessage<DESC,DATA>(
				type, 
				dqm.uuid, 
				dqm.incrementResponseCount(), 
				dataStatus, 
				data
			);
			// A failed send is dropped; for a subscription, only a later change to matching data
			// produces another answer.
			try {
				sendMessage(querier, drm, true);
			} catch (DSMException e) { 
				// nothing to do here if the message fails
			}
		}
	}

	/**
	 * Reads the stored names, then each item by name; a name whose lookup returns null is skipped.
	 */
	private List<DATA> getAllData() throws DSMException {
		List<DATA> data = new ArrayList<DATA>();
		List<String> names = this.dataStorage.getDataNames(application);
		for (String name : names) {
			DATA datum = dataStorage.getByName(application, name);
			if (datum != null)
				data.add(datum);
		}
		return data;
	}

	/**
	 * Subclasses that override this must still call it, because it handles all platform traffic.
	 * Forwards are relayed, query messages create, refresh, answer or cancel subscriptions, result
	 * messages go to remote subscriptions or waiting one-shot queries, and everything else goes to
	 * the application listeners.
	 */
	protected void newMessageArrived(IApplicationDescriptor src, IMessage msg) throws DSMException {
		DSMLogger.logger.fine(new StringBuilder("app ").append(application).append(" received from ").append(src).append(" msg : ").append(msg).toString());

		// Inbound policy runs before any handling, forwards included; a refused message is dropped
		// and only logged.
		if (this.inboundMessagePEP != null) {
			if (!applyInboundPolicy(src, msg)) {
				DSMLogger.logger.finer("Policy restricted delivery of received message");
				return;
			}
		}
		
		if (msg instanceof ForwardMessage) {
			if (this.monitoringPlatform != null) {
				MessageReceivedEvent mse = new MessageReceivedEvent("Forwarding", true, this.getApplicationDescriptor(), src, msg);
				monitoringPlatform.logEvent(mse);
			}
			// A failure to relay propagates to the caller as an exception.
			sendMessage(((ForwardMessage)msg).finalDestination, ((ForwardMessage)msg).originalMessage, true);
		}

		else if (msg instanceof DataQueryMessage<?,?,?>) {
			if (this.monitoringPlatform != null) {
				MessageReceivedEvent mse = new MessageReceivedEvent("Received", true, this.getApplicationDescriptor(), src, msg);
				monitoringPlatform.logEvent(mse);
			}
			@SuppressWarnings("unchecked")
			DataQueryMessage<DESC,DATA,QUERY> dqm = (DataQueryMessage<DESC,DATA,QUERY>) msg;

			DataQueryMessage.DataQueryMessageType op = dqm.messageType;

			// A new UUID is stored and answered at once with the DirectQuery trigger. A known UUID
			// only has its lease refreshed, so the periodic resends keep the subscription alive
			// without producing result traffic.
			if (op == DataQueryMessage.DataQueryMessageType.CreateSubscription) {
				LocalDataSubscription<DESC,DATA,STORAGE,QUERY> sub = localSubscriptions.get(dqm.uuid);
				boolean alreadyHaveSubscription = sub != null;

				if (!alreadyHaveSubscription) {
					sub = new LocalDataSubscription<DESC,DATA,STORAGE,QUERY>(src, dqm);
					this.localSubscriptions.put(dqm.uuid, sub);
					processSubscribedDataQuery(sub, SharedDataNotificationTrigger.DirectQuery);
				}
				else {
					sub.refreshExpirationTime(dqm);
				}
			}
			else if (op == DataQueryMessage.DataQueryMessageType.OneShotQuery) {
				// One-shot queries are answered once and not stored.
				processDataQueryMessage(src, dqm, SharedDataNotificationTrigger.DirectQuery);
			}
			else if (op == DataQueryMessage.DataQueryMessageType.CancelSubscription) {
				// Cancelling an unknown UUID does nothing.
				localSubscriptions.remove(dqm.uuid);
			}
			else
				throw new RuntimeException("Unexpected message operation: " + op);
		}
		else if (msg instanceof  DataResultMessage<?, ?>) {
			if (this.monitoringPlatform != null) {
				MessageReceivedEvent mse = new MessageReceivedEvent("Received", true, this.getApplicationDescriptor(), src, msg);
				monitoringPlatform.logEvent(mse);
			}

			@SuppressWarnings("unchecked")
			DataResultMessage<DESC,DATA> drm = (DataResultMessage<DESC,DATA>) msg;
			
			// A result message produces both a received event and a result event.
			if (this.monitoringPlatform != null) {
				DataResultEvent dre = new DataResultEvent(this.getApplicationDescriptor(), "Result", drm);
				monitoringPlatform.logEvent(dre);
			}

			if (drm.type == DataResultMessage.DataResultType.SubscriptionResult) {
				RemoteDataSubscription sub = remoteDataSubscriptions.get(drm.uuid);
				if (sub != null)
					processRemoteSubscriptionResult(src, drm, sub);
				else {
					// no such subscription here any more, ask the source to cancel it
					sendRemoveSubscription(src, drm.uuid);
				}
			}
			else if (drm.type == DataResultMessage.DataResultType.OneShotResult) {			
				// message is a result from a synchronous query that is waiting to be processed
				saveDataRequestResult(drm.uuid, src, drm.getNotificationTrigger(), drm.getApplicationData()); 
			}
			else 
				throw new RuntimeException("Unexpected DataResultType: " + drm.type);
		}
		else {
			// Each application listener runs inside its own try block, so one listener that throws
			// does not stop the others.
			if (this.monitoringPlatform != null) {
				MessageReceivedEvent mse = new MessageReceivedEvent("Received", false, this.getApplicationDescriptor(), src, msg);
				monitoringPlatform.logEvent(mse);
			}
			
			Iterator<IMessageListener> iter = messageListeners.iterator();
			while (iter.hasNext()) {
				try {
					IMessageListener l = iter.next();
					l.newMessageArrived(src, msg);
				}
				/* catch handler excpetions */
				catch (Throwable t) { 
					DSMLogger.logger.severe(new Object[]{"Message listener encountered a problem on message ", msg, ": ", t.getMessage()});
					t.printStackTrace();
				} 
			}
		}
	}

	
	/**
	 * Builds each enforcement point once, with a direction attribute and three aliases. The
	 * inbound aliases are declared in the order dest, src, msg, matching the array order in
	 * applyInboundPolicy, where this instance is the destination. The outbound aliases are
	 * declared src, dest, msg, matching applyOutboundPolicy, where this instance is the source.
	 */
	private void createMessagePEPs() throws DSMException {
		// Only created when null, so an existing point is kept.
		if (this.inboundMessagePEP == null) {
			try {
				StringAttribute attr = new StringAttribute("message.direction", "inbound");
				AttributeList alist = new AttributeList();
				alist.add(attr);
				this.inboundMessagePEP = new StrictTwoStagePEP("DSM Inbound Message PEP", alist, true);
				
				// the entity alias 'dest' should resolve to an instance of IApplicationDesctiptor
				// the action alias 'msg' should resolve to an instance of IMessage 
				this.inboundMessagePEP.addAlias("dest", IApplicationDescriptor.class);
				this.inboundMessagePEP.addAlias("src", IApplicationDescriptor.class);
				this.inboundMessagePEP.addAlias("msg", IMessage.class);
			}
			catch (PMLException e) {
				throw new DSMException("Could not create policy enforcement point", e);
			}
		}
	
		if (this.outboundMessagePEP == null) {
			try {
				StringAttribute attr = new StringAttribute("message.direction", "outbound");
				AttributeList alist = new AttributeList();
				alist.add(attr);
				this.outboundMessagePEP = new StrictTwoStagePEP("DSM Outbound Message PEP", alist, true);
				this.outboundMessagePEP.addAlias("src", IApplicationDescriptor.class);
				this.outboundMessagePEP.addAlias("dest", IApplicationDescriptor.class);
				this.outboundMessagePEP.addAlias("msg", IMessage.class);
			}
			catch (PMLException e) {
				throw new DSMException("Could not create policy enforcement point", e);
			}
		}
		
	}
	
	/**
	 * A policy evaluation error yields false, and newMessageArrived then drops the message.
	 */
	private boolean applyInboundPolicy(IApplicationDescriptor src, IMessage msg) {
		boolean r = false;
		
		try {
			r = this.inboundMessagePEP.evaluate(new Object[] {getApplicationDescriptor(), src, msg});
		} catch (PMLException e) {
			DSMLogger.logger.severe("Failed policy evaluation (inbound message dropped as a result): " + e.getMessage());
			e.printStackTrace();
		}
			
		return r;
	}

	/**
	 * A policy evaluation error yields false, and sendMessage then returns false without sending.
	 */
	private boolean applyOutboundPolicy(IApplicationDescriptor dest, IMessage msg) {
		boolean r = false;
			
		try {
			r = this.outboundMessagePEP.evaluate(new Object[] {getApplicationDescriptor(), dest, msg});
		} catch (PMLException e) {
			DSMLogger.logger.severe("Failed policy evaluation (outbound message dropped as a result): " + e.getMessage());
			e.printStackTrace();
		}
		
		return r;
	}

	/**
	 * Builds a result object from a peer's data list, its source and the trigger; it is used for
	 * both subscription results and one-shot results.
	 */
	protected abstract QUERYRESULT newQueryResult(IApplicationDescriptor src, SharedDataNotificationTrigger trigger, List<DATA> data);
	
	/**
	 * Processes the arrival of a new {@link DataResultMessage} on behalf of a prior {@link DataQueryMessage}
	 * that created a remote subscription.
	 * </p>
	 * Results for an aggregate condition are collected from the peer set before the condition is evaluated;
	 * otherwise each result is evaluated, and the action executed, immediately.
	 */
	private void processRemoteSubscriptionResult(IApplicationDescriptor src, DataResultMessage<DESC,DATA> drm, RemoteDataSubscription sub) {
		// The subclass factory turns the incoming message into one result. With no condition, or a
		// condition that is not aggregate, each result is processed alone. With an aggregate
		// condition, processing waits until aggregateResults returns a list, for example once all
		// three expected peers have answered.
		QUERYRESULT qr = newQueryResult(src, drm.getNotificationTrigger(), drm.getApplicationData());
		List<QUERYRESULT> remoteResults = null;

		if (sub.condition != null && sub.condition.isAggregate()) {
			remoteResults = sub.aggregateResults(qr);
		} else {
			remoteResults = new ArrayList<QUERYRESULT>();
			remoteResults.add(qr);
		}

		// we either have a valid aggregated set of results OR individual (pairwise) results
		if (remoteResults != null) 
			processCondition(sub, remoteResults);
	}

	/**
	 * Local data is read again for every evaluation, using the subscription's query or all local
	 * data when the query is null. With no condition, the action always runs. Anything thrown by
	 * the query, condition or action is logged and does not reach the message thread.
	 */
	private void processCondition(RemoteDataSubscription sub, List<QUERYRESULT> remoteResults) {
		QUERY localQuery = sub.localQuery;
		CONDITION condition = sub.condition;
		ACTION dataAction = sub.action;

		if (condition != null && !condition.isAggregate() && remoteResults.size() > 1)
			throw new RuntimeException("pairwise condition was provided more than one query result");

		try {			
			List<DATA> localData = localQuery == null? getAllData() : localQuery.query(this, this.userQueryData);
			if (condition == null || condition.isSatisfied(localData, remoteResults)) {
				dataAction.action(localData, remoteResults, sub.uuid);
			}
		} catch (Throwable t) {
			DSMLogger.logger.warning(new Object[]{"Exception calling handler: ", t.getMessage()});
			t.printStackTrace();
		}
	}

	/**
	 * The neighbor set reported in the last topology event; a new event is logged only when the
	 * set differs from it.
	 */
	Collection<IApplicationDescriptor> lastNeighbors = null;

	/**
	 * Notifies topology listeners, each inside its own try block, logs a topology event if needed,
	 * and then re-sends all remote subscriptions. New neighbors therefore get them at once instead
	 * of waiting for the next maintenance round.
	 */
	protected void membershipChanged(
		IApplicationDescriptor appDesc, IPhysicalTopology physTopo) {
		Iterator<IPhysicalTopologyListener> iter = topologyListeners.iterator();
		while (iter.hasNext()) {
			IPhysicalTopologyListener l = iter.next();
			try {
				l.membershipChanged(appDesc, physTopo);
			} 
			catch (Throwable e) {
				DSMLogger.logger.warning(l.getClass().getName()+" threw exception: "+e.getMessage());
				e.printStackTrace();
			}
		}
		// A topology event is logged only when the neighbor set differs from the last one seen.
		if (isMonitoringEnabled()) {
			Set<IApplicationDescriptor> neighbors = physTopo.getNeighborPeers(getApplicationDescriptor());
			if (lastNeighbors == null || !lastNeighbors.equals(neighbors)) {
				lastNeighbors = neighbors;
				TopologyEvent tev = new TopologyEvent(getApplicationDescriptor(), "Membership changed", neighbors);
				monitoringPlatform.logEvent(tev);
			}
		}
		sendAllSubscriptions();
	}

	private void sendAllSubscriptions() {
		// Iterates over a copy of the values, so subscriptions added or removed meanwhile do not
		// disturb the loop.
		Iterator<RemoteDataSubscription> iter2 = new ArrayList<RemoteDataSubscription>(remoteDataSubscriptions.values()).iterator();
		while (iter2.hasNext()) {
			RemoteDataSubscription sub = iter2.next();
			sendSubscriptions(sub);
		}
	}

	@Override
	public STORAGE getDataStorage() {
		return dataStorage;
	}

	/**
	 * Drops results for a query that no thread is waiting on, such as late answers after a
	 * timeout. The map is checked again under the lock, because the waiting thread removes its
	 * entry while holding that lock after it wakes. When the count reaches maxResults, the waiting
	 * thread is woken early; with three peers, the third result wakes it.
	 */
	private void saveDataRequestResult(UUID uuid, IApplicationDescriptor src, SharedDataNotificationTrigger trigger, List<DATA> collection) {
		PendingResults pr = savedRequestData.get(uuid);
		if (pr == null)
			return;
		synchronized (pr) {
			if (savedRequestData.get(uuid) != null) {
				pr.peerData.add(newQueryResult(src, trigger, collection));
				if (pr.peerData.size() == pr.maxResults) {
					pr.notify();
				}
			}
		}
	}

	@Override
	public Collection<IApplicationDescriptor> getPeers(IPeerSelector selector) {
		// The selector resolves peers relative to this application through the topology monitor.
		return selector.getPeers(this.application, this.topologyMonitor);
	}
	
	
	@Override
	public Collection<IApplicationDescriptor> getPeers(TopologyRelationship... topoRelationships){
		// The peers are copied into a new list.
		List<IApplicationDescriptor> list = new ArrayList<IApplicationDescriptor>();
	
		list.addAll(getPeers(new TopologicalPeerSelector(topoRelationships)));

		return list;
	}

	
	@Override
	public Collection<TopologyRelationship> getTopologicalRelationships(IApplicationDescriptor peer) {
		return this.appTopology.getRelationships(this.application, peer, this.topologyMonitor);
	}
	
	/**
	 * maxResults may be lowered to the number of queries actually sent; results from peers reached
	 * are collected in peerData.
	 */
	private class PendingResults {
		int maxResults = 0;
		List<QUERYRESULT> peerData = new ArrayList<QUERYRESULT>();
		PendingResults(int maxResults) {
			this.maxResults = maxResults;
		}
	}

	/**
	 * Runs rounds with doubling waits until a round returns results or the wait would exceed
	 * queryTimeout. With 1000 ms the waits are 250, 500 and 1000, and then 2000 stops the loop.
	 * With 3 ms the first wait is max(1, 0) = 1, then 2, and 4 stops it. The first wait never
	 * exceeds queryTimeout, so the result is never null. Each round uses a new UUID, so late
	 * answers from an earlier round are dropped.
	 */
	@Override
	public List<QUERYRESULT> queryRemoteData(IPeerSelector apps, QUERY query) {
		// keep getting data until there's results or not enough time/iterations available
		long timeout = Math.max(1, queryTimeout / 4);

		List<QUERYRESULT> results = null;
		
		//...if 0 results were returned, try again with a longer wait
		while (timeout <= queryTimeout && (results == null || results.size() == 0)) {
			results = queryRemoteData(apps, query, timeout);
			timeout *= 2;
		}
		return results;
	}


	/**
	 * The peer count comes from the selector here, before the send resolves peers again. Zero
	 * peers returns an empty list without sending anything.
	 */
	private List<QUERYRESULT> queryRemoteData(IPeerSelector apps, QUERY query, long msecTimeout) {
		UUID uuid = UUID.randomUUID();
		int peerCount = getPeers(apps).size();

		PendingResults pr = new PendingResults(peerCount);

		//...don't wait for unaccessible peers
		if (peerCount == 0) 
			return pr.peerData;

		// The entry is added and the queries are sent while this thread holds the lock on pr, so
		// saveDataRequestResult cannot add a result or notify until wait releases the lock.
		synchronized (pr) {
			savedRequestData.put(uuid, pr);
			int sent = sendDataQueryMessage(apps, DataQueryMessage.DataQueryMessageType.OneShotQuery, uuid, query, null, 0);
			// if somehow the message was not sent to one or more recipitents
			// reset the max number of status
			if (sent != peerCount) 
				pr.maxResults = sent;
			try {
				// Returns on notify, on timeout, or on a spurious wakeup; whatever has been
				// collected is returned.
				pr.wait(msecTimeout);
			} catch (InterruptedException e) { /* ignore, will return what ever data in results*/ }
			// Removed before the lock is released, so results arriving later are dropped.
			this.savedRequestData.remove(uuid);
		}
		return pr.peerData;
	}

	@Override
	public IApplicationDescriptor getApplicationDescriptor() {
		return this.application;
	}

	@Override
	public void setUserQueryData(Object userQueryData) {
		// Used by every query run after this call, including answers to peers' subscriptions.
		this.userQueryData = userQueryData;		

	}


	@Override
	public List<QUERYRESULT> queryRemoteData(TopologyRelationship topoRelation, QUERY query) {
		// The topological variants wrap the relationship in a TopologicalPeerSelector and
		// delegate.
		IPeerSelector ps = new TopologicalPeerSelector(topoRelation);
		return queryRemoteData(ps, query);
	}

	@Override
	public Object addRemoteDataListener(TopologyRelationship topoRelation, CONDITION condition, ACTION action) {
		IPeerSelector ps = new TopologicalPeerSelector(topoRelation);
		return addRemoteDataListener(ps, condition, action);
	}

	@Override
	public Object addRemoteDataListener(TopologyRelationship topoRelation, ACTION action) {
		IPeerSelector ps = new TopologicalPeerSelector(topoRelation);
		// With neither query nor condition, peers answer with all their data, the local side uses
		// all local data, and every result runs the action.
		return addRemoteDataListener(ps, null, null, action);
	}

	@Override
	public Object addRemoteDataListener(TopologyRelationship topoRelation, QUERY query, ACTION action) {
		IPeerSelector ps = new TopologicalPeerSelector(topoRelation);
		return addRemoteDataListener(ps, null, query, action);
	}

	@Override
	public List<IApplicationDescriptor> isSatisfied(IPeerSelector apps, CONDITION condition) throws DSMException {
		// For a condition that is not aggregate, each peer's result is tested alone in a
		// one-element list, and the peers that pass are returned. For an aggregate condition,
		// either every answering peer is returned or none is. Example: peers A, B and C answer; a
		// pairwise test passing for A and C returns [A, C], and a passing aggregate test returns
		// [A, B, C]. A condition with a null query is evaluated on two empty lists and queries no
		// peer.
		List<IApplicationDescriptor> satisfyingPeers = new ArrayList<IApplicationDescriptor>();
		
		QUERY query = (QUERY) condition.getQuery();
		List<DATA> localData;
		List<QUERYRESULT> remoteData;
		
		if (query == null) {
			localData = new ArrayList<DATA>();
			remoteData = new ArrayList<QUERYRESULT>();
		}
		else {
			localData = query.query(this, this.userQueryData);
			remoteData = queryRemoteData(apps, query);
		}

		if (!condition.isAggregate()) {
			Iterator<QUERYRESULT> iter = remoteData.iterator();
			List<QUERYRESULT> qrList = new ArrayList<QUERYRESULT>();
			while (iter.hasNext()) {
				QUERYRESULT qr =  iter.next();
				qrList.clear();
				qrList.add(qr);
				if (condition.isSatisfied(localData, qrList))
					satisfyingPeers.add(qr.getSource());
			}
			return satisfyingPeers;
		}
		else if (condition.isSatisfied(localData, remoteData)) {
			Iterator<QUERYRESULT> iter = remoteData.iterator();
			while (iter.hasNext()) {
				satisfyingPeers.add(iter.next().getSource());
			}
			return satisfyingPeers;
		}
		return satisfyingPeers;
	}

	@Override
	public List<IApplicationDescriptor> isSatisfied(TopologyRelationship topoRelation, CONDITION condition) throws DSMException  {
		IPeerSelector ps = new TopologicalPeerSelector(topoRelation);
		return isSatisfied(ps, condition);
	}

	@Override
	public List<QUERYRESULT> queryRemoteData(TopologyRelationship topoRelation) {
		// A null query makes each peer answer with all of its data.
		return queryRemoteData(topoRelation, null); // null means "get everything"
	}

	@Override
	public void setSharingPolicy(Object obj) {
		throw new RuntimeException("Not implemented");
	}
	
	@Override
	public IApplicationRegistration getRegistration(IApplicationDescriptor appDesc) { 
		// Peers in another namespace are refused with IllegalArgumentException; the lookup itself
		// needs start to have created the topology monitor.
		if (!application.getApplicationNamespace().equals(appDesc.getApplicationNamespace()))
			throw new IllegalArgumentException("Request for peers in another name space not allowed");
		return this.topologyMonitor.lookup(appDesc);
	}

	@Override
	public ITopologyMonitor getTopologyMonitor() {
		return topologyMonitor;
	}
	

	@Override
	public boolean isMonitoringEnabled() {
		// True exactly when the constructor created the event server.
		if (this.getPlatformEventLogger() != null) return true;
		else return false;
	}

	@Override
	public IPlatformEventServer getPlatformEventLogger() {
		return monitoringPlatform;
	}
	@Override
	public void setQueryTimeout(long msec) {
		// Applies the same positivity rule as the constructor; later one-shot queries and
		// aggregation windows use the new value.
		if (msec <= 0)
			throw new RuntimeException("msec value must be positive");
		this.queryTimeout = msec;
	}
	@Override
	public long getQueryTimeout() {
		return this.queryTimeout;
	}
	
}
