package com.ibm.watson.dsm.engine.app;

import com.ibm.watson.dsm.DSMConfig;
import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.DSMLogger;
import com.ibm.watson.dsm.engine.AbstractRuleEngine;
import com.ibm.watson.dsm.engine.EngineLogger;
import com.ibm.watson.dsm.engine.IRuleEngine;
import com.ibm.watson.dsm.engine.TupleState;
import com.ibm.watson.dsm.engine.internal.NamedTuples;
import com.ibm.watson.dsm.engine.internal.TransportTupleQuery;
import com.ibm.watson.dsm.engine.parser.dsm.DSMDefinition;
import com.ibm.watson.dsm.engine.parser.dsm.DSMParser;
import com.ibm.watson.dsm.engine.parser.sql.DSMSQLDefinition;
import com.ibm.watson.dsm.engine.parser.sql.DSMSQLStatement;
import com.ibm.watson.dsm.platform.ApplicationDescriptor;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.IQueryResult;
import com.ibm.watson.dsm.platform.SharedDataNotificationTrigger;
import com.ibm.watson.dsm.platform.messaging.IMessage;
import com.ibm.watson.dsm.platform.messaging.IMessageListener;
import com.ibm.watson.dsm.platform.messaging.IMessageReceiver;
import com.ibm.watson.dsm.platform.monitor.ExceptionEvent;
import com.ibm.watson.dsm.platform.topology.IApplicationTopology;
import com.ibm.watson.dsm.platform.topology.IPhysicalTopology;
import com.ibm.watson.dsm.platform.topology.IPhysicalTopologyListener;
import com.ibm.watson.dsm.platform.topology.IPhysicalTopologyMonitor;
import com.ibm.watson.dsm.platform.topology.TopologyRelationship;
import com.ibm.watson.dsm.platform.topology.application.UnstructuredTopology;
import com.ibm.watson.dsm.platform.tuples.IColumnDescriptor;
import com.ibm.watson.dsm.platform.tuples.IRWLockedTupleStorage;
import com.ibm.watson.dsm.platform.tuples.ITuple;
import com.ibm.watson.dsm.platform.tuples.ITupleAction;
import com.ibm.watson.dsm.platform.tuples.ITupleQueryResult;
import com.ibm.watson.dsm.platform.tuples.ITupleSet;
import com.ibm.watson.dsm.platform.tuples.ITupleSetDescriptor;
import com.ibm.watson.dsm.platform.tuples.ITupleStorage;
import com.ibm.watson.dsm.platform.tuples.RWLockedTupleStorageProxy;
import com.ibm.watson.dsm.platform.tuples.Tuple;
import com.ibm.watson.dsm.platform.tuples.TupleEntryType;
import com.ibm.watson.dsm.platform.tuples.TupleMessage;
import com.ibm.watson.dsm.platform.tuples.TupleSet;
import com.ibm.watson.pml.util.CommandArgs;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

/**
 * The data structured rule engine
 */
public class DSMEngine extends AbstractRuleEngine implements IRuleEngine {

	// Table which is automatically added to the logic which will be indexed by name space and contain a row
	// with the identifiers of reachable peers.
	public final static String PEERS_TABLE_NAME 			= "PEERS";
	public final static String NODE_COLUMN_NAME 			= "NODE_ID";
	public final static String RELATIONSHIP_COLUMN_NAME 	= "RELATIONSHIP";
	private final static Object SELF_RELATIONSHIP			= "Self";
	
	protected DSMSharedTuplePlatform	sharedTuplePlatform;
	private   Object					remoteListenerKey;
	
	private Listeners					listeners = new Listeners();
	
	// These two flags are set as the values in the table PEER_CHANGES
	public final static String PEER_ADDED_FLAG				= "added";
	public final static String PEER_REMOVED_FLAG			= "removed";

	// Name of PeerChanges table, which is a special table that will create a subscription if declared as one.  
	private String PEER_DELTAS_TABLE_NAME  = "PEER_CHANGES"; // Table that tracks deltas in the topology


	private Object 						topologyChangeLock = new Object();
	
	
	@Override 
	protected void evaluateTupleRules(boolean isInsert, ITupleSet... tuples)
			throws DSMException {

		// this is to ensure event log of getting topology and begin evaluation occur in sequence
		synchronized (topologyChangeLock) {
			// Refreshed here as well as in membershipChanged, under the same lock, so the next
			// topology change is diffed against the peer set this evaluation actually saw.
			lastTimePeers = sharedTuplePlatform.getTopologyMonitor().getReachablePeers(getApplicationDescriptor());
			ITupleSet peers = loadPeerRelationshipsTable();
			if (peers != null) {
				// The PEERS table is appended to whatever the caller passed, so every evaluation
				// sees the current peer relationships. The array is copied rather than written in
				// place because varargs may be a caller-owned array.
				tuples = Arrays.copyOf(tuples, tuples.length+1);
				tuples[tuples.length-1] = peers;
			}
	
			// Input and transport sets are split out only for the begin-evaluation event; the full
			// array, PEERS included, still goes to the rule evaluation below.
			if(sharedTuplePlatform.isMonitoringEnabled()){
				TupleState ts = getTupleState();
				List<ITupleSet> input = getTuples(tuples, DSMSQLStatement.StatementType.Input); 
				List<ITupleSet> transport = getTuples(tuples, DSMSQLStatement.StatementType.Transport); 
				TupleState inputTS = new TupleState(input, null, null, transport);
				sharedTuplePlatform.getPlatformEventLogger().logEvent(new BeginRuleEvaluationEvent(applicationDescriptor, "Begin evaluation", ts, inputTS));
			}		
			// Runs inside topologyChangeLock, so a topology change cannot interleave between
			// reading peers and evaluating the rules.
			super.evaluateTupleRules(isInsert, tuples);
		}
	}

	// used to track previous peer state
	Set<IApplicationDescriptor> lastTimePeers = null;

	/**
	 * Called by the topology listener, which start() registers only when the PEER_CHANGES table is
	 * declared with a valid shape.
	 */
	public void membershipChanged(IApplicationDescriptor appDesc, IPhysicalTopology physTopo) {

		synchronized(topologyChangeLock){
			// determine change in topology
			Set<IApplicationDescriptor> peers = physTopo.getReachablePeers(appDesc);
			// Nothing is emitted until one evaluation has recorded a baseline in lastTimePeers; an
			// unchanged peer set also produces no evaluation.
			if (lastTimePeers != null && !peers.equals(lastTimePeers)){  
				List<IApplicationDescriptor> additions = new ArrayList<IApplicationDescriptor>();
				List<IApplicationDescriptor> subtractions = new ArrayList<IApplicationDescriptor>();
	
				// Set differences in both directions. Example: last {A,B}, now {B,C} gives
				// additions [C] and subtractions [A].
				additions.addAll(peers);
				additions.removeAll(lastTimePeers);
				subtractions.addAll(lastTimePeers);
				subtractions.removeAll(peers);
	
				// build the topology deltas and then run the rules
				try {
					ITupleSet deltas = createTopologyDeltas(additions, subtractions);
					// This calls the overriding evaluateTupleRules, which re-takes
					// topologyChangeLock (reentrant on this thread) and resets lastTimePeers to
					// the current peers.
					evaluateTupleRules(true, deltas);
				} catch (DSMException e) {
					// Rule failures are logged, not rethrown, so the topology monitor's callback
					// never sees an exception from this engine.
					DSMLogger.logger.severe("Got exception during rule evaluation on topology change :"+e.getMessage());
					if (DSMLogger.logger.isLoggable(Level.FINE)) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Returns null when PEER_CHANGES is not declared; evaluateTupleRules then receives a null
	 * entry in its varargs.
	 */
	private ITupleSet createTopologyDeltas(List<IApplicationDescriptor> additions, List<IApplicationDescriptor> subtractions) 
			throws DSMException {
		ITupleStorage storage = sharedTuplePlatform.getDataStorage();
		
		// grab a descriptor for the peer changes table
		ITupleSetDescriptor tupleDesc = storage.getDescriptor(sharedTuplePlatform.getApplicationDescriptor(), PEER_DELTAS_TABLE_NAME);
		
		ITupleSet tuples = null;
		// Each row is (instance id, "added" or "removed") and must match the two-column shape
		// checked in isTopologyListenerRequired.
		if (tupleDesc != null){
		    tuples = new TupleSet(tupleDesc);
		    addTopoDeltas(tuples, additions, true);
		    addTopoDeltas(tuples, subtractions, false);
		}

		return tuples;
	}

	/**
	 * @param tupleSet  Tuple set to add to
	 * @param apps      List of applications to add or subtract
	 * @param asAdditions  True if will be listed as additions
	 * @throws DSMException
	 */
	private static void addTopoDeltas(ITupleSet tupleSet, List<IApplicationDescriptor> apps, boolean asAdditions)
			throws DSMException {
		String flag = (asAdditions) ? PEER_ADDED_FLAG : PEER_REMOVED_FLAG;
		for (IApplicationDescriptor app : apps){
			ITuple t = new Tuple(app.getInstanceID(), flag);
			tupleSet.add(t);
		}
	}

	
	/**
	 * Returns null rather than an empty list when no set matches, and TupleState receives it that
	 * way.
	 */
	private List<ITupleSet> getTuples(ITupleSet[] tuples, DSMSQLStatement.StatementType type) {
	
		List<ITupleSet> tsetList = new ArrayList<ITupleSet>();
		for(ITupleSet t: tuples){
			// A set is kept only if the rule definition declares a statement of the given type
			// under that set's name.
			DSMSQLStatement s = dsmDefinition.getDeclaration(type, t.getName());
			if(s != null)
				tsetList.add(t);
		}
		return tsetList.size() == 0 ?  null : tsetList;
	}

	protected void clearPeerRelationshipsTable() throws DSMException{
		ITupleStorage storage = sharedTuplePlatform.getDataStorage();
		storage.clear(sharedTuplePlatform.getApplicationDescriptor(), PEERS_TABLE_NAME);
	}
	
	/**
	 * Method to compose the differently modeled information about system state that the engine maintains
	 * and return a list of the tuple sets (like a native tuple set table) that are used to hold this information.
	 * 
	 * Currently only one table, "PEERS", which contains information about peer relationships between engines
	 * in the system.
	 * 
	 * @see #loadPeerRelationshipsTable() 
	 * 
	 * @return List of tuple sets that represent system information
	 * @throws DSMException
	 */
	protected List<ITupleSet> loadSystemTables() throws DSMException {
		// Never null; empty when PEERS is not declared.
		List<ITupleSet> tsetList = new ArrayList<ITupleSet>();
		
		// Generate the PEERS table contents from the loaded topology
		ITupleSet tset = loadPeerRelationshipsTable();
		if (tset != null){
			tsetList.add(tset);
		}
		
		return tsetList;
	}

	/**
	 * Method to load in the description of the current physical topology from the engine and convert that description
	 * to a tuple set for the PEERS table.
	 * 
	 * @return The tuple set that holds the peer relationships in this engine, or null if the PEERS table is not declared
	 * @throws DSMException
	 */
	protected ITupleSet loadPeerRelationshipsTable() throws DSMException{
		ITupleStorage storage = sharedTuplePlatform.getDataStorage();
		
		// grab a descriptor for PEERS table
		ITupleSetDescriptor tupleDesc = storage.getDescriptor(sharedTuplePlatform.getApplicationDescriptor(), PEERS_TABLE_NAME);
		
		ITupleSet tuples = null;
		if (tupleDesc != null){
			// Only reachable peers are listed, and each peer gets one row per topological
			// relationship it has with this engine.
			Collection<IApplicationDescriptor> peers = sharedTuplePlatform.getPeers(TopologyRelationship.Reachable);
			if (peers.size() > 1){
				peers = sharedTuplePlatform.getPeers(TopologyRelationship.Reachable);
			}
						
			Iterator<IApplicationDescriptor> iter = peers.iterator();
			
			tuples = new TupleSet(tupleDesc);
			while (iter.hasNext()){
				IApplicationDescriptor peer = iter.next();
				String peerID = peer.getInstanceID();
				
				Collection<TopologyRelationship> rel = sharedTuplePlatform.getTopologicalRelationships(peer);
				Iterator<TopologyRelationship> iter2 = rel.iterator();
				while (iter2.hasNext()){
					TopologyRelationship relationship = iter2.next();
					tuples.add(new Tuple(peerID, relationship.toString()));
				}
			}
			
			// Add this to the table so the apps can get their relationship to themselves
			tuples.add(new Tuple(getApplicationDescriptor().getInstanceID(), SELF_RELATIONSHIP));
		}
		
		return tuples;
	}
	
	/**
	 * One object serves as subscription action, message listener and topology listener, so start()
	 * and stop() register and remove the same instance.
	 */
	private class Listeners implements ITupleAction, IMessageListener, IPhysicalTopologyListener {

		@Override
		public void newMessageArrived(IApplicationDescriptor src, IMessage msg)
				throws DSMException {
			// Messages of any other type are ignored.
			if (msg instanceof TupleMessage) {
				TupleMessage tm = (TupleMessage) msg;
				updateTuples(tm.added, tm.removed);
			}
		}

		@Override
		public void action(List<ITupleSet> localData, List<ITupleQueryResult> remoteData, Object listenerKey) {
			applySubscribedTuples(remoteData);
		}

		@Override
		public void membershipChanged(IApplicationDescriptor appDesc, IPhysicalTopology physTopo) {
			DSMEngine.this.membershipChanged(appDesc, physTopo);
		}
		
	}
	
	public DSMEngine(IApplicationDescriptor appDesc, ITupleStorage tupleStorage, 
			IApplicationTopology appTopo, IPhysicalTopologyMonitor physTopoMonitor, IMessageReceiver msgReceiver, String dsmRulesFile) throws DSMException, IOException {
		super(appDesc, dsmRulesFile);
		createSharedTuplePlatform(appDesc, appTopo, tupleStorage, physTopoMonitor, msgReceiver);
	}

	public DSMEngine(IApplicationDescriptor appDesc, ITupleStorage tupleStorage, 
			IApplicationTopology appTopo, IPhysicalTopologyMonitor physTopoMonitor, IMessageReceiver msgReceiver, Reader rules) throws DSMException, IOException {
		super(appDesc, rules);
		createSharedTuplePlatform(appDesc, appTopo, tupleStorage, physTopoMonitor, msgReceiver);
	}
	
	public DSMEngine(IApplicationDescriptor appDesc, ITupleStorage tupleStorage, 
			IApplicationTopology appTopo, IPhysicalTopologyMonitor physTopoMonitor, IMessageReceiver msgReceiver, DSMSQLDefinition dsmSQLDefinition) throws DSMException {
		super(appDesc, dsmSQLDefinition);
		createSharedTuplePlatform(appDesc, appTopo, tupleStorage, physTopoMonitor, msgReceiver);
	}
	
	public DSMEngine(IApplicationDescriptor appDesc, ITupleStorage tupleStorage, 
			IApplicationTopology appTopo, IPhysicalTopologyMonitor physTopoMonitor, IMessageReceiver msgReceiver, DSMDefinition dsmDefinition) throws DSMException {
		super(appDesc, dsmDefinition);
		createSharedTuplePlatform(appDesc, appTopo, tupleStorage, physTopoMonitor, msgReceiver);
	}
	
	public DSMEngine(IApplicationDescriptor appDesc, IApplicationTopology appTopo, DSMDefinition dsmDefinition) throws DSMException {
		this(appDesc, null, appTopo, null, null, dsmDefinition);
	}
		
	public DSMEngine(IApplicationDescriptor appDesc, DSMDefinition dsmDefinition) throws DSMException {
		this(appDesc, null, null, null, null, dsmDefinition);
	}
	
	public DSMEngine(IApplicationDescriptor appDesc, IApplicationTopology appTopo, DSMSQLDefinition dsmSQLDefinition) throws DSMException {
		this(appDesc, null, appTopo, null, null, dsmSQLDefinition);
	}
		
	public DSMEngine(IApplicationDescriptor appDesc, IApplicationTopology appTopo, String dsmRulesFile) throws IOException, DSMException {
		this(appDesc, null, appTopo, null, null, dsmRulesFile);
	}
	
	public DSMEngine(IApplicationDescriptor appDesc, String dsmRulesFile) throws IOException, DSMException {
		this(appDesc, null, null, null,	 null,  dsmRulesFile);
	}
	
	public DSMEngine(IApplicationDescriptor appDesc, Reader rules) throws IOException, DSMException {
		this(appDesc, null, null, null, null, rules);
	}  
	
	public DSMEngine(IApplicationDescriptor appDesc, IApplicationTopology appTopo, IPhysicalTopologyMonitor physTopoMonitor, String dsmRulesFile) throws IOException, DSMException {
		this(appDesc, null, appTopo, physTopoMonitor, null, dsmRulesFile);
	}
	
	public DSMEngine(IApplicationDescriptor appDesc, IApplicationTopology appTopo, IMessageReceiver msgReceiver, DSMSQLDefinition dsmSQLDefinition) throws IOException, DSMException {
		this(appDesc, null, appTopo, null, msgReceiver, dsmSQLDefinition);
	}
	
	/**
	 * @param appDesc appName and instance of this app
	 * @param tupleStorage
	 *            backing store for tuples
	 * @param appTopo
	 *            The list of applications and relationships between them
	 * @param msgReceiver
	 * 			The component for passing messages between applications
	 */
	protected void createSharedTuplePlatform(IApplicationDescriptor appDesc, IApplicationTopology appTopo,
			ITupleStorage tupleStorage, IPhysicalTopologyMonitor topoMonitor, 
			IMessageReceiver msgReceiver) throws DSMException {
		IRWLockedTupleStorage rwLockedStorage;
		// Storage is always ending up read-write locked, whether it is created from configuration,
		// wrapped, or used as passed in.
		if (tupleStorage == null) {
			// if not provided one, create the configured storage.
			rwLockedStorage = new RWLockedTupleStorageProxy(DSMConfig.newConfiguredTupleStorage("engine"));
		} else if (!(tupleStorage instanceof IRWLockedTupleStorage)) {
			// if just a storage but not a RWLocked storage, wrap the storage for thread-safety
			rwLockedStorage = new RWLockedTupleStorageProxy(tupleStorage);
		} else {
			// tuple storage they passed to us is RWLocked, so just use it
			rwLockedStorage = (IRWLockedTupleStorage) tupleStorage;
		}
		// With no application topology given, an unstructured topology is used.
		if (appTopo == null) {
			appTopo = new UnstructuredTopology();
		}

		sharedTuplePlatform = new DSMSharedTuplePlatform(appDesc, rwLockedStorage, appTopo, topoMonitor, msgReceiver);
	}

	@Override
	protected ITupleStorage getTupleStorage() {
		return sharedTuplePlatform.getDataStorage();
	}

	@Override
	public void start() throws DSMException {
		if (!isStarted()) {
			EngineLogger.logger.fine(getClass().getSimpleName()," engine starting");
			// set desired data exchanges with other engines ... these are duplicates of shared tuples being managed by the
			// rule engine
			sharedTuplePlatform.setUserQueryData(this);
			super.start();
			sharedTuplePlatform.start();
			TransportTupleQuery query = new TransportTupleQuery(getApplicationDescriptor().getInstanceID());
			// The returned key is what makes isStarted() true; it is cleared in stop() after the
			// listener is removed.
			remoteListenerKey = sharedTuplePlatform.addRemoteDataListener(TopologyRelationship.Reachable, query, listeners);
			sharedTuplePlatform.addMessageListener(listeners);
			// Topology listening is skipped when PEER_CHANGES is not declared. Declaring it with
			// the wrong shape makes start() throw here, after the platform has already started.
			if (isTopologyListenerRequired()){
				sharedTuplePlatform.addTopologyListener(listeners);
			}
			EngineLogger.logger.fine(getClass().getSimpleName()," engine started");			
		}
	}
	
	private boolean isTopologyListenerRequired() throws DSMException{
		ITupleStorage storage = 	sharedTuplePlatform.getDataStorage();
		ITupleSetDescriptor tupleDesc = storage.getDescriptor(sharedTuplePlatform.getApplicationDescriptor(), PEER_DELTAS_TABLE_NAME);
		
		// Not declared as a table so don't need to listen for changes
		if (tupleDesc == null){
			return false;
		}
		
		// If it is declared then it better be pretty darn specific as to what it looks like
		List<? extends IColumnDescriptor> columns = tupleDesc.getColumns();
		// Exactly two columns: peer id, then change flag.
		if(columns.size() != 2)
			throw new DSMException("Topology table " + PEER_DELTAS_TABLE_NAME+" was declared with other than 2 columns");
		
		IColumnDescriptor cdesc = columns.get(0);
		TupleEntryType type = cdesc.getType();
		int dim = cdesc.getArrayLength();
		// The first column may be a String (a char[n] column, read back with its length) or a
		// non-array Integer. A Character, an Integer array, or any other type is rejected.
		if(type != TupleEntryType.String){
			if(type != TupleEntryType.Integer || dim != 0){
				throw new DSMException("Topology table " + PEER_DELTAS_TABLE_NAME+" was not declared with the 1st column as integer");
			}
		}
		
		cdesc = columns.get(1);
		type = cdesc.getType();
		dim = cdesc.getArrayLength();
		// The second column holds the "added" or "removed" flag, so it must be a non-array String
		// or a scalar non-Character type.
		if(type != TupleEntryType.String){
			if(type == TupleEntryType.Character || dim != 0){
				throw new DSMException("Topology table " + PEER_DELTAS_TABLE_NAME+" was not declared as " +TupleEntryType.getRuleType(type, dim));
			}
		}
		
		return true;
	}

	@Override
	public void stop() throws DSMException {
		if (isStarted()) {
			EngineLogger.logger.fine(getClass().getSimpleName()," engine stopping");			
			// Listeners are removed before the platform stops. The topology listener is not
			// removed here.
			sharedTuplePlatform.removeMessageListener(listeners);
			sharedTuplePlatform.removeRemoteDataListener(remoteListenerKey);
			sharedTuplePlatform.stop();
			sharedTuplePlatform.setUserQueryData(null);
			remoteListenerKey = null;
	
			super.stop();
			EngineLogger.logger.fine(getClass().getSimpleName()," engine stopped");
		}
	}

	@Override
	public boolean isStarted() {
		// enforce rule that engine cannot be considered started unless listener is registered.
		if (super.isStarted() && remoteListenerKey != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Applies the tuple sets received from remote data subscriptions to this engine.
	 * Only results with the Updated trigger are applied.
	 * 
	 * @param results
	 */
	protected void applySubscribedTuples(List<? extends IQueryResult> results) {
		SharedDataNotificationTrigger trigger;
		for (IQueryResult r : results) {
			List<ITupleSet> tsetList = r.getResults();
			int count = tsetList.size();
			// Result entries with no tuple sets are skipped.
			if(count > 0){
				ITupleSet[] data = new ITupleSet[count];
				for (int i=0; i<data.length; i++){
					data[i] = tsetList.get(i);
				}
				try {
					trigger = r.getTrigger();
					// Only Updated notifications are applied, as additions with no removals.
					if (trigger == SharedDataNotificationTrigger.Updated) {
						updateTuples(data, null);
					} else {
						// don't currently process other triggers
					}
				} catch (DSMException e) {
					// The failure is logged with all results, not just the one that failed, and
					// the loop continues with the next result.
					EngineLogger.logger.severe("Failed to apply subscribed tuples to engine: " + results + ": " + e.getMessage());
					if (DSMLogger.logger.isLoggable(Level.FINE)) {
						e.printStackTrace();
					}
				}
			}
		}
	}


	/**
	 * Sends the given transport tuples to the subscribers of this engine.
	 */
	@Override
	protected void sendTransportTuples(NamedTuples tuplesToSend) throws DSMException {
		int count = tuplesToSend.size();
		ITupleSet[] data = new ITupleSet[count];
		tuplesToSend.values().toArray(data);
		sharedTuplePlatform.sendDataToSubscribers(data);
	}
	
	/**
	 * 
	 * Notification that the engine has completed an evaluation.  Any persistent tuples in the engine
	 * are provided to subscribers.
	 * 
	 */
	@Override
	protected void evaluationComplete() {
		TupleState ts = null;
		try{
			// If the state cannot be read, the error is logged as an event and subscribers are not
			// notified for this evaluation.
			ts = getTupleState();
		} catch (DSMException e){
			sharedTuplePlatform.getPlatformEventLogger().logEvent(
					new ExceptionEvent(applicationDescriptor, "Getting tuples state from engine ", e) );	
			return;
		}
		
		if(sharedTuplePlatform.isMonitoringEnabled()){
			sharedTuplePlatform.getPlatformEventLogger().logEvent(
				new StateChangeEvent(applicationDescriptor, "Evaluation complete", ts) );
		}
		
		// Subscribers are notified only when persistent tuples exist.
		ITupleSet[] persistent = ts.getPersistentTuples();
		if (persistent != null) {
			sharedTuplePlatform.notifySubscribers(SharedDataNotificationTrigger.Updated, persistent);
		}
	}

	@Override
	protected boolean isMonitoringEnabled() {
		return sharedTuplePlatform.isMonitoringEnabled();
	}
	
	// Text displayed if main is invoked incorrectly.
	public final static String MainUsage =
			DSMEngine.class.getSimpleName() +
			" starts a single instance of a rule engine.\n" +
			"An application name space and rules file must be provided on the command line.\n" +
			"Specifying an instance id is optional.  The command options are as follows:\n" +
			"   -app <name-space>  : defines the name space and thus the other engines with\n" +
			"                         which this engine instance collaborates. Required.\n" +
			"   -namespace <ns>    : same as -app.\n" +
			"   -instance <id>     : defines the instance identifier.  This is optional\n" +
			"   -interactive       : waits for user input to terminate the engine, otherwise engine must be killed externally.\n" +
			"   -help              : prints this message\n" +
			"   <filename>         : specifies the file containing the rules to be loaded into the engine.\n" +
			"Examples:\n" +
			"   java ..." + DSMEngine.class.getSimpleName() + " -app Router router-rules.dsmr\n" +
			"   java ..." + DSMEngine.class.getSimpleName() + " -app Router -instance 1 router-rules.dsmr\n";

	public static void main(String[] args) throws FileNotFoundException, IOException, DSMException {
		// This is only logged; execution goes on to parse the arguments anyway.
		if (args.length == 0) {
			EngineLogger.logger.severe("Must provide application name and rules file");
		}
		CommandArgs cmdargs = new CommandArgs(args);
		if (cmdargs.getFlag("help")){
			System.out.println(MainUsage);
			return;
		}

		String appName = cmdargs.getOption("app");
		if (appName == null)
			appName = cmdargs.getOption("namespace");
		if (appName == null) {
			EngineLogger.logger.severe("-app or -namespace argument must be provided to specify namespace for engine.");
			return;
		}
		String instance = cmdargs.getOption("instance");
		boolean interactive = cmdargs.getFlag("interactive");
		// The rules file is the last argument left once the options are taken out.
		String[] rest = cmdargs.getArgs();
		String file = rest.length == 0 ? null : rest[rest.length - 1];
		if (file == null) {
			EngineLogger.logger.severe("Rules file must be provided on the command line");
			System.out.println(MainUsage);
			return;
		}
		
		// Start up an engine
		DSMDefinition def = DSMParser.parse(file);
		IApplicationDescriptor appDesc = new ApplicationDescriptor(appName, instance);
		// Uses default storage, unstructured topology, no physical topology monitor and no message
		// receiver.
		DSMEngine engine = new DSMEngine(appDesc, def);
		engine.start();
		if (interactive){
			System.out.print("Engine " + appDesc + " started.  Press enter to terminate: ");
			System.in.read();
			System.out.println("Engine " + appDesc + " exiting.");
			engine.stop();
		} else {
			System.out.println("Engine " + appDesc + " started.");
			// In non-interactive mode the main thread spins forever, so the engine runs until the
			// process is killed externally.
			while (true){
				Thread.yield();
			}
		}
	}

}
