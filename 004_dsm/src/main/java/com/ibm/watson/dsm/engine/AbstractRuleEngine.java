/*
 * Holds the tables of a parsed DSM rule set in a read/write-locked tuple storage and re-evaluates
 * the rules whenever input or transport tuples are added or removed. start() runs initialize,
 * which does several things in order: it substitutes the self macro into clause SQL, sorts clause
 * statements by type and modifier, groups them by block index, empties and recreates the
 * application's tables, and runs the initializing statements. Each evaluateTupleRules call stores
 * the incoming tuples under the write lock and runs the block clauses until no new tuples appear.
 * evaluatePostBlocks then computes transport and action results, hands transport tuples to the
 * subclass, clears the per-evaluation tables and calls action methods by reflection. Listeners
 * receive a two-element list holding the begin and end TupleState. Subclasses supply the storage,
 * transport sending, the evaluationComplete hook and the monitoring flag.
 */
package com.ibm.watson.dsm.engine;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.engine.internal.NamedTuples;
import com.ibm.watson.dsm.engine.parser.dsm.DSMDefinition;
import com.ibm.watson.dsm.engine.parser.dsm.DSMParser;
import com.ibm.watson.dsm.engine.parser.sql.DSMSQLDefinition;
import com.ibm.watson.dsm.engine.parser.sql.DSMSQLStatement;
import com.ibm.watson.dsm.engine.parser.sql.DSMSQLStatement.StatementType;
import com.ibm.watson.dsm.engine.parser.sql.StatementModifier;
import com.ibm.watson.dsm.engine.parser.sql.StatementModifier.StatementModifierType;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.tuples.IColumnDescriptor;
import com.ibm.watson.dsm.platform.tuples.IRWLockedTupleStorage;
import com.ibm.watson.dsm.platform.tuples.IReadOnlyTupleStorage;
import com.ibm.watson.dsm.platform.tuples.ITuple;
import com.ibm.watson.dsm.platform.tuples.ITupleEntry;
import com.ibm.watson.dsm.platform.tuples.ITupleSet;
import com.ibm.watson.dsm.platform.tuples.ITupleSetDescriptor;
import com.ibm.watson.dsm.platform.tuples.ITupleStorage;
import com.ibm.watson.dsm.platform.tuples.RWLockedTupleStorageProxy;
import com.ibm.watson.dsm.platform.tuples.TupleEntryType;
import com.ibm.watson.dsm.platform.tuples.TupleSet;
import com.ibm.watson.dsm.util.AbstractListenerManager;
import com.ibm.watson.pml.util.ClassUtilities;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.regex.Pattern;

/**
 * Listeners are managed with a List of TupleState as event data and a Boolean begin flag;
 * callListener forwards only end-of-evaluation events.
 */
public abstract class AbstractRuleEngine 
		extends AbstractListenerManager<IEvaluationListener, List<TupleState>, Object, Boolean> 
		implements IRuleEngine {

	public static final String PROPERTY_PREFIX = "engine";
	/**
	 * Every Clause statement has this macro replaced by the engine's instance ID, quoted as an SQL
	 * string literal, before clauses are grouped.
	 */
	public static final String SELF_MACRO = "${static:self}";
	/**
	 * Bit field used to indicate a non-asynchronous call.
	 */
	public static final int SYNC_ACTION_CALL_BIT = 0x01;
	public static final String ACTION_TABLE_NAME = "actions";

	/**
	 * Source of every clause list, table name list and block count read by initialize.
	 */
	protected DSMSQLDefinition dsmDefinition = null;

	/**
	 * Number of evaluation blocks, set in initialize; both evaluation paths walk block indices 0
	 * through blockCount - 1.
	 */
	protected int blockCount;
	/**
	 * All table reads and writes go through this wrapper. It stays null until initialize runs, so
	 * start() must come before any evaluation or query.
	 */
	protected IRWLockedTupleStorage rwLockedTupleStorage = null;


	/**
	 * Clause statements of each statement type, split by modifiers in createClauseGroup during
	 * initialize.
	 */
	CategorizedClauseGroup actionClauses ;
	CategorizedClauseGroup persistentClauses ;
	CategorizedClauseGroup transientClauses ;
	CategorizedClauseGroup transportClauses ;

	// TODO: Change to a map for optimization.
	List<String> transportTables;
	/**
	 * Table names per statement type. Membership decides which inbound tuple sets are accepted and
	 * which tables are emptied after each evaluation.
	 */
	List<String> actionTables;
	List<String> persistentTables;
	List<String> transientTables;
	List<String> inputTables;
	/**
	 * Tables that receive the previous contents of a primary table during version 2 evaluation;
	 * they are emptied again when the evaluation ends.
	 */
	private List<String> previousTables;

	Object evaluationLock = new Object();
	/**
	 * Milliseconds timestamp of the end of the last evaluateTupleRules call. The value 0 means no
	 * evaluation has run yet, so the first evaluation treats the elapsed time as 0 and runs no
	 * periodic clauses.
	 */
	protected long lastEvaluationTime = 0;
	/**
	 * Set to false in initialize when the rules contain any End or Delete clause; deletion
	 * requests are then rejected.
	 */
	private boolean allowDeletes = true;

	/**
	 * Transient aperiodic appends keyed by block index, split by the Choose modifier; only the
	 * version 1 block loop reads them.
	 */
	private StatementsByBlock transientAperiodicAppendNonChooseClausesByBlock;
	private StatementsByBlock transientAperiodicAppendChooseClausesByBlock;

	protected IApplicationDescriptor applicationDescriptor;
	
	private boolean isStarted = false;
	/**
	 * Chosen from the definition's major version (2 or higher). It selects the persistent block
	 * loop with previous-table handling instead of the transient block loop followed by post-block
	 * persistent clauses.
	 */
	private boolean isVersion2Evaluation = false;

	/**
	 * Persistent append statements keyed by block index, split into aperiodic and periodic and by
	 * the Choose modifier; only the version 2 block loop reads these four groupings.
	 */
	private StatementsByBlock persistentAperiodicAppendNonChooseClausesByBlock;

	private StatementsByBlock persistentAperiodicAppendChooseClausesByBlock;

	private StatementsByBlock persistentPeriodicAppendNonChooseClausesByBlock;

	private StatementsByBlock persistentPeriodicAppendChooseClausesByBlock;

	/**
	 * True when at least one Action table is declared. It forces the begin state to be captured
	 * and action tables to be processed after each evaluation.
	 */
	private boolean rulesHaveActions = false;
	
	/**
	 * Created on the first asynchronous action call; stop() shuts it down and resets it to null so
	 * a later call creates a new pool.
	 */
	ExecutorService ruleActionExecutor = null;

	/**
	 * Only records the application and the definition; storage is not touched until start() calls
	 * initialize.
	 */
	protected AbstractRuleEngine(IApplicationDescriptor appDesc, DSMSQLDefinition dsmDef) throws DSMException {
		this.applicationDescriptor = appDesc;
		this.dsmDefinition = dsmDef;
		isVersion2Evaluation = dsmDef.getMajorVersion() >= 2;
	}

	protected AbstractRuleEngine(IApplicationDescriptor appDesc, DSMDefinition dsmDefinition) throws DSMException {
		// The structured definition is first translated into its SQL form, then handled like any
		// other SQL definition.
		this(appDesc, DSMParser.translate(dsmDefinition));
	}

	protected AbstractRuleEngine(IApplicationDescriptor appDesc, String dsmRulesFile) throws IOException, DSMException {
		// The rules file is parsed into an SQL definition; parse failures surface as IOException
		// or DSMException before any engine state is set.
		this(appDesc, DSMParser.parse(dsmRulesFile));
	}
	
	protected AbstractRuleEngine(IApplicationDescriptor appDesc, Reader rules) throws IOException, DSMException {
		// Reads the rule text from the reader through the same parser used for rule files.
		this(appDesc, DSMParser.parse(rules));
	}
	


	/**
	 * Groups statements by block index, keeping their list order within each block.
	 * getStatementBlock returns null for a block that has no statements, and evaluateBlock treats
	 * that as nothing to run.
	 */
	public class StatementsByBlock {
		HashMap<Integer,List<DSMSQLStatement>> indexedStatementMap;
		
		StatementsByBlock(List<DSMSQLStatement> list) {
				// For statements with block indices 0, 1, 0, the map becomes {0: [first, third],
				// 1: [second]}.
				indexedStatementMap = new HashMap<Integer,List<DSMSQLStatement>>();
				Iterator<DSMSQLStatement> iter = list.iterator();
				while(iter.hasNext()) {
					DSMSQLStatement s = iter.next();
					int bindex = s.getBlockIndex();
					List<DSMSQLStatement> slist = indexedStatementMap.get(bindex);
					if (slist == null) {
						slist = new ArrayList<DSMSQLStatement>();
						indexedStatementMap.put(bindex, slist);
					}
					slist.add(s);
				}
		}

		public List<DSMSQLStatement> getStatementBlock(int index) {
			return indexedStatementMap.get(index);
		}

		
	}

	/**
	 * Order matters here. Self substitution runs before anything else reads clause SQL, and
	 * storage is wrapped, connected and cleared before tables are created. Initializing INSERT
	 * statements run last, because the tables they fill must already exist.
	 */
	private void initialize() throws DSMException {

		processStaticSubstitutions();
		// Each createClauseGroup call queries the definition separately per statement type; the
		// per-block maps below are built only for the groups that the block loops evaluate.
		actionClauses =createClauseGroup(StatementType.Action);
		
		persistentClauses = createClauseGroup(StatementType.Persistent);
		

		persistentAperiodicAppendNonChooseClausesByBlock = new StatementsByBlock(persistentClauses.aperiodicNonChoosingAppends);
		persistentAperiodicAppendChooseClausesByBlock = new StatementsByBlock(persistentClauses.aperiodicChoosingAppends);

		persistentPeriodicAppendNonChooseClausesByBlock = new StatementsByBlock(persistentClauses.periodicNonChoosingAppends );
		persistentPeriodicAppendChooseClausesByBlock = new StatementsByBlock(persistentClauses.periodicChoosingAppends );

		transientClauses = createClauseGroup(StatementType.Transient);


		transientAperiodicAppendNonChooseClausesByBlock = new StatementsByBlock(transientClauses.aperiodicNonChoosingAppends );
		transientAperiodicAppendChooseClausesByBlock = new StatementsByBlock(transientClauses.aperiodicChoosingAppends);

		transportClauses =createClauseGroup(StatementType.Transport);

		// Read after grouping; statements whose block index is at or above this count are never
		// reached by the block loops.
		blockCount = dsmDefinition.getBlockCount();

		transportTables = dsmDefinition.getIdentifiers(StatementType.Transport);
		persistentTables = dsmDefinition.getIdentifiers(StatementType.Persistent);
		actionTables = dsmDefinition.getIdentifiers(StatementType.Action);
		previousTables = dsmDefinition.getPreviousTables();
		transientTables = dsmDefinition.getIdentifiers(StatementType.Transient);
		inputTables = dsmDefinition.getIdentifiers(StatementType.Input);

		// These clause kinds are parsed but no evaluation step runs them, so they are only
		// reported as warnings.
		if (transientClauses.aperiodicDeletes.size() != 0) EngineLogger.logger.warning("Ignoring TRANSIENT DELETE clauses.");
		if (transientClauses.periodicDeletes.size() != 0) EngineLogger.logger.warning("Ignoring PERIODIC TRANSIENT DELETE clauses.");
		if (transientClauses.periodicNonChoosingAppends.size() != 0) EngineLogger.logger.warning("Ignoring PERIODIC TRANSIENT APPEND clauses.");
		if (transportClauses.aperiodicDeletes.size() != 0) EngineLogger.logger.warning("Ignoring TRANSPORT DELETE clauses.");	

		// Tuple deletions are only allowed when there are no END or DELETE clauses.
		List<DSMSQLStatement> s = dsmDefinition.getClauseStatement(StatementType.Clause, new StatementModifier.StatementModifierType[] { StatementModifierType.End }, null);
		// The Delete query runs only when no End clause was found; either kind of clause turns
		// deletions off.
		allowDeletes = s.size() == 0;
		if (allowDeletes) {
			s = dsmDefinition.getClauseStatement(StatementType.Clause, new StatementModifier.StatementModifierType[] { StatementModifierType.Delete }, null);
			allowDeletes = s.size() == 0;
		}

		// Storage that does its own read/write locking is used directly; any other storage is
		// wrapped in a proxy so the writeLock/writeUnlock calls work the same way.
		ITupleStorage storage = getTupleStorage();

		if (storage instanceof IRWLockedTupleStorage) {
			rwLockedTupleStorage = (IRWLockedTupleStorage)storage;
		} else {
			rwLockedTupleStorage = new RWLockedTupleStorageProxy(storage);
		}
		

		// clear old storage references

		if (!rwLockedTupleStorage.isConnected(applicationDescriptor)) {
			// Connecting only when not already connected lets start() be called again on storage
			// that is still connected.
			rwLockedTupleStorage.connect(applicationDescriptor);
		}


		// Existing contents for this application are cleared before the declared tables are
		// created.
		rwLockedTupleStorage.clear(applicationDescriptor); //TODO: check if this clears all application storage or any previos storage

		createStorage();

		// Set after the tables exist and before any initializing statements run.
		rulesHaveActions = actionTables.size() != 0;

		// Each initializing statement, once trimmed, must begin with INSERT or CREATE written
		// entirely in upper or lower case. For example, "insert into t ..." runs, while "Insert
		// into t ..." fails with a DSMException and stops initialization partway.
		List<DSMSQLStatement> initializeStatements = dsmDefinition.getStatements(StatementType.Initialize);

		for (DSMSQLStatement init : initializeStatements) {
			String statement = init.getSqlStatement().trim();
			boolean hasInsert = statement.indexOf("INSERT") == 0 || statement.indexOf("insert") == 0;
			boolean hasCreate = statement.indexOf("CREATE") == 0 || statement.indexOf("create") == 0;
			if (hasInsert) {
				EngineLogger.logger.fine("Running initializing 'insert' statement: " + statement);
				rwLockedTupleStorage.insert(applicationDescriptor, init.getIdentifier(), statement);
			} else if (hasCreate) {
				EngineLogger.logger.fine("Running initializing 'create' statement: " + statement);
				rwLockedTupleStorage.createStorage(applicationDescriptor, init.getIdentifier(), statement);
			} else {
				throw new DSMException("Initialization statement is neither a CREATE or INSERT statement.");
			}
		}
	}

	/**
	 * Supplied by the subclass; called once in initialize and again on each
	 * getTuples(StatementType) call.
	 */
	protected abstract ITupleStorage getTupleStorage();
	protected abstract boolean isMonitoringEnabled() ;



	/**
	 * Rewrites the SQL of every Clause statement in place. Pattern.quote makes the dollar sign and
	 * braces of the macro match literally in a regex-based replacement.
	 */
	private void processStaticSubstitutions() {
		List<DSMSQLStatement> statements = dsmDefinition.getStatements(StatementType.Clause);
		Iterator<DSMSQLStatement> iter = statements.iterator();
		String self = Pattern.quote(SELF_MACRO);
		// For an instance ID of node7, the replacement text is 'node7', so the macro becomes a
		// quoted SQL string literal.
		String selfValue = "'" + applicationDescriptor.getInstanceID() + "'";
		while (iter.hasNext()) {
			DSMSQLStatement statement = iter.next();
			statement.replaceSQL(self, selfValue);
		}
	}

	/**
	 * Holds the statements of one statement type split by Periodic, Delete and Choose modifiers.
	 * The choosing and non-choosing lists are subsets of the matching appends list.
	 */
	private class CategorizedClauseGroup {
	    List<DSMSQLStatement> aperiodicAppends;
	    List<DSMSQLStatement> aperiodicNonChoosingAppends;
	    List<DSMSQLStatement> aperiodicChoosingAppends;
	    List<DSMSQLStatement> aperiodicDeletes;
	    List<DSMSQLStatement> periodicAppends;
	    List<DSMSQLStatement> periodicNonChoosingAppends;
	    List<DSMSQLStatement> periodicChoosingAppends;
	    List<DSMSQLStatement> periodicDeletes;
	    List<DSMSQLStatement> endAppends;
	}


	/**
	 * Snip the types of clause statements we care about.
	 */
	private CategorizedClauseGroup createClauseGroup(StatementType statementType) {
		// The four queries split statements by their Periodic and Delete modifiers. Aperiodic
		// appends have neither, aperiodic deletes have Delete without Periodic, periodic appends
		// have Periodic without Delete, and periodic deletes have both.
		CategorizedClauseGroup ccg = new CategorizedClauseGroup();
		ccg.aperiodicAppends = dsmDefinition.getClauseStatement(
				statementType, null, 
				new StatementModifier.StatementModifierType[] { StatementModifierType.Periodic, StatementModifierType.Delete });

		ccg.aperiodicDeletes = dsmDefinition.getClauseStatement(
				statementType, new StatementModifier.StatementModifierType[] { StatementModifierType.Delete }, 
				new StatementModifier.StatementModifierType[] { StatementModifierType.Periodic });

		ccg.periodicAppends = dsmDefinition.getClauseStatement(
				statementType, new StatementModifier.StatementModifierType[] { StatementModifierType.Periodic }, 
				new StatementModifier.StatementModifierType[] { StatementModifierType.Delete });

		ccg.periodicDeletes = dsmDefinition.getClauseStatement(
				statementType, new StatementModifier.StatementModifierType[] { StatementModifierType.Periodic, StatementModifierType.Delete }, null);
		
		// Each append list is split into two disjoint lists, according to whether a statement
		// carries Choose.
		ccg.aperiodicNonChoosingAppends = getStatementsOnChoose(ccg.aperiodicAppends, false);
		ccg.aperiodicChoosingAppends = getStatementsOnChoose(ccg.aperiodicAppends, true);
		
		ccg.periodicNonChoosingAppends = getStatementsOnChoose(ccg.periodicAppends, false);
		ccg.periodicChoosingAppends = getStatementsOnChoose(ccg.periodicAppends, true);
		return ccg;
	}

	/**
	 * Returns, in their original order, the statements whose Choose presence equals hasChoose. An
	 * empty input gives an empty list.
	 */
	private List<DSMSQLStatement> getStatementsOnChoose(
			List<DSMSQLStatement> statementList, boolean hasChoose) {
		List<DSMSQLStatement> slist = new ArrayList<DSMSQLStatement>();
		Iterator<DSMSQLStatement> iter = statementList.iterator();
		while(iter.hasNext()) {
			DSMSQLStatement statement = iter.next();
			if (statement.hasModifier(StatementModifierType.Choose) == hasChoose) {
				slist.add(statement);
			}
		}
		
		return slist;
	}

    /**
     * Creates one storage table per declared statement of the type, using the statement's
     * identifier as the table name and its SQL as the table definition.
     */
    private void createTables(StatementType type) throws DSMException {
        List<DSMSQLStatement> statements = dsmDefinition.getStatements(type);
        Iterator<DSMSQLStatement> iter = statements.iterator();

        while (iter.hasNext()) {
        	DSMSQLStatement s = iter.next();
            String id = s.getIdentifier();
            String sql = s.getSqlStatement();
            EngineLogger.logger.fine("Creating table ", id, " using ", sql);
            rwLockedTupleStorage.createStorage(applicationDescriptor, id, sql);
        }
    }

	protected void updateTuples(ITupleSet[] add, ITupleSet[] delete) throws DSMException {
		// Supplying both adds and deletes in one call is rejected; supplying neither does nothing.
		if (add != null && delete != null) throw new RuntimeException("adds and deletes at the same time are not supported yet.");
		
		if (add != null) evaluateTupleRules(true, add);
		else {
			if (delete != null) evaluateTupleRules(false, delete);
		}
	}

	@Override
	public void addTuples(String table, ITuple... tuples) throws DSMException {
		// A single table's tuples are checked against its schema and then evaluated as an
		// insertion.
		updateTuples(true, table, tuples);
	}

	@Override
	public void addTuples(ITupleSet... tuples) throws DSMException {
		// Whole tuple sets are evaluated as an insertion; their schemas are checked inside
		// evaluateTupleRules.
		updateTuples(tuples, null);

	}
	
	private void updateTuples(boolean isAdd, String table, ITuple... tuples) throws DSMException {
		// The table must already have a descriptor in storage, which means start() has created it.
		ITupleSetDescriptor tDesc = rwLockedTupleStorage.getDescriptor(applicationDescriptor, table);
		if (tDesc == null) {
			throw new DSMException("Table '" + table + "' does not exist in application " + applicationDescriptor);
		}
		
		ITupleSet tupleSet = new TupleSet(tDesc);
			
		for (int i = 0; i < tuples.length; i++) {
			// Every tuple is checked before evaluation starts, so one bad tuple rejects the whole
			// call. The reported number is the 0-based position in the argument list.
			if (!typeMatchTuple(tDesc, tuples[i])) {
				throw new DSMException("Tuple #" + i + " does not match the schema declared in the rules");
			}
			tupleSet.add(tuples[i]);
		}
		
		evaluateTupleRules(isAdd, tupleSet);
	}

	/**
	 * Synchronized, so evaluations on one engine run one at a time. Only the first set's
	 * application namespace is compared, ignoring case, with this engine's namespace. Transport
	 * sets must carry this engine's instance ID, and every set must name a declared input or
	 * transport table with the declared schema.
	 */
	protected synchronized void evaluateTupleRules(boolean isInsert, ITupleSet... tuples) throws DSMException {
		if (tuples == null || tuples.length == 0) {
			EngineLogger.logger.fine("No tuples added for this evaluation request");
			return;
		} 
		
		if (tuples[0] == null) {
			EngineLogger.logger.warning("First tuple set was null. Skipping evaluation.");
			return;
		}
		
		IApplicationDescriptor appDesc = tuples[0].getDescriptor().getApplication();
		if (!appDesc.getApplicationNamespace().equalsIgnoreCase(applicationDescriptor.getApplicationNamespace())) {
			throw new DSMException("Engine for application " + applicationDescriptor + " received tuples from application " 
							+ appDesc);
		}
		
		validateInboundTransportTuples(tuples);
		
		// ALL TUPLES MUST BE EITHER INPUT TUPLES or TRANSPORT TUPLES...
		for (int i = 0; i < tuples.length; i++) {
			String tupleName = tuples[i].getDescriptor().getName();
			if (!inputTables.contains(tupleName) && !transportTables.contains(tupleName)) {
				throw new DSMException("Input tuple " + tupleName + " is not an " + StatementType.Input 
						+ " or " + StatementType.Transport  + " tuple");
			} else {
				typeMatchTuples(tuples[i]);
			}
		}
		
		if (!isInsert && !allowDeletes) {
			throw new DSMException("Tuple deletions not allowed for this rule set");
		}

		boolean evaluationRequired = false;

		rwLockedTupleStorage.writeLock();

		List<TupleState> tupleStateList = null;
		try {

			// For example, if the last evaluation ended at 10000 and now is 12500, this is 2500
			// ms. Periodic passes run only when the value is greater than zero.
			long timeSinceLastEvaluation = lastEvaluationTime == 0 ? 0 : System.currentTimeMillis() - lastEvaluationTime;							

			EngineLogger.logger.fine("Running rules over tuples");

			NamedTuples preDeleteTuples = null;
			// For a deletion, every table of the application is read into preDeleteTuples and then
			// cleared before the given tuples are deleted.
			if (!isInsert) {
				preDeleteTuples = getAndClearAllTuples();
			}

			for (int tupleSetIndex = 0; tupleSetIndex < tuples.length; tupleSetIndex++) {
				ITupleSet newTuples = tuples[tupleSetIndex];
				// Empty sets are still stored, but if every set is empty the rule blocks are
				// skipped and no tuple state list is produced.
				if (newTuples.size() > 0) evaluationRequired = true;

				if (isInsert) {
					EngineLogger.logger.fine("Appending tuples ", newTuples);
					rwLockedTupleStorage.append(applicationDescriptor, new ITupleSet[]{newTuples});
				} else {
					EngineLogger.logger.fine("Removing tuples ", newTuples);
					rwLockedTupleStorage.delete(applicationDescriptor, new ITupleSet[]{newTuples});
				}
			}

			TupleState beginState = null;
			// The begin state is taken after the incoming tuples are stored but before any clause
			// runs, and only when a listener or an action will use it.
			if (getListenerCount() > 0 || rulesHaveActions) {
				beginState = getTupleState();
			}
			if (evaluationRequired) {
				int recursiveQueryCount = 0;
				// Within each block, four passes run in order: aperiodic non-choose clauses until
				// nothing new appears, periodic non-choose clauses, then one pass of aperiodic
				// choose clauses and one of periodic choose clauses. The running pass count is
				// passed on so each pass's recursion index keeps increasing across blocks.
				if (isVersion2Evaluation) {
					// Primary tables are moved into their previous tables before any block runs;
					// clearPreviousState empties those previous tables after the post-block step.
					establishPreEvaluationState();
					for(int blockIndex = 0; blockIndex < blockCount; blockIndex++) {
						EngineLogger.logger.fine("Evaluating persistent non-choose clauses of block ", blockIndex, " until steady state is achieved.");
						recursiveQueryCount += evaluateBlock(persistentAperiodicAppendNonChooseClausesByBlock, blockIndex, true, recursiveQueryCount, -1l);
						if (timeSinceLastEvaluation > 0l) {
							EngineLogger.logger.fine("Evaluating periodic persistent non-choose clauses of block ", blockIndex, " until steady state is achieved.");
							recursiveQueryCount += evaluateBlock(persistentPeriodicAppendNonChooseClausesByBlock, blockIndex, true, recursiveQueryCount, timeSinceLastEvaluation);
						}
						
						EngineLogger.logger.fine("Evaluating persistent choose clauses of block ", blockIndex);						
						recursiveQueryCount += evaluateBlock(persistentAperiodicAppendChooseClausesByBlock, blockIndex, false, recursiveQueryCount, -1l);
						if (timeSinceLastEvaluation > 0l) {
							EngineLogger.logger.fine("Evaluating periodic persistent choose clauses of block ", blockIndex);
							recursiveQueryCount += evaluateBlock(persistentPeriodicAppendChooseClausesByBlock, blockIndex, false, recursiveQueryCount, timeSinceLastEvaluation);
						}
					}

					tupleStateList = evaluatePostBlocks(timeSinceLastEvaluation, beginState, preDeleteTuples);
					clearPreviousState();

				} else {
					// Version 1 runs only transient clauses per block; persistent clauses are
					// evaluated once in evaluatePostBlocks.
					for(int blockIndex = 0; blockIndex < blockCount; blockIndex++) {

						EngineLogger.logger.fine("Evaluating transient non-choose clauses of block ", blockIndex, " until steady state is achieved.");

						recursiveQueryCount += evaluateBlock(transientAperiodicAppendNonChooseClausesByBlock, blockIndex, true, recursiveQueryCount, -1l);
						EngineLogger.logger.fine("Evaluating transient choose clauses of block ", blockIndex);
						recursiveQueryCount += evaluateBlock(transientAperiodicAppendChooseClausesByBlock, blockIndex, false, recursiveQueryCount, -1l);
					}

					tupleStateList = evaluatePostBlocks(timeSinceLastEvaluation, beginState, preDeleteTuples);
				}

			}
			
		} finally {
			// Released in finally, so a failing clause or storage error still lets later
			// evaluations and readers take the lock.
			rwLockedTupleStorage.writeUnlock();
		}
		// Set only when evaluation finished without an exception, including calls where no set
		// held tuples.
		lastEvaluationTime = System.currentTimeMillis();

		// Listeners are notified after the write lock is released. The list is null when no
		// evaluation ran or no begin state was captured, and then no listener is called.
		if (getListenerCount() > 0 && tupleStateList != null) {
			EngineLogger.logger.fine("Calling callbacks on end rule evalution.");
			notifyListeners(tupleStateList, false);
		}
		
		// The listing queries every table, so it is built only when FINE logging is on.
		if (EngineLogger.logger.isLoggable(Level.FINE)) {
			EngineLogger.logger.fine("After complete evaluation...", getTableListing());
		}
	}

	/**
	 * Looks up the declared descriptor for the set's table and compares the column lists with
	 * List.equals. Both lists must have the same length, with equal descriptors in the same order,
	 * or a DSMException names both schemas.
	 */
	private void typeMatchTuples(ITupleSet tuples) throws DSMException {
		ITupleSetDescriptor givenTDesc = tuples.getDescriptor();
		String tablename = givenTDesc.getName();
		List<String> tableNames = new ArrayList<String>();
		tableNames.add(tablename);
		List<ITupleSetDescriptor> declaredDescList = getDescriptors(tableNames);
		if (declaredDescList.size() == 0) {
			throw new DSMException("table '" + tablename + "' not declared in rules");
		}
		ITupleSetDescriptor declaredTdesc = declaredDescList.get(0);
		List<IColumnDescriptor> declaredColumns = declaredTdesc.getColumns();
		List<IColumnDescriptor> givenColumns = givenTDesc.getColumns();
		if (!declaredColumns.equals(givenColumns)) {
			throw new DSMException("For declared table " + tablename 
					+ ", given tuple schema " + givenColumns + " does not match declared schema " + declaredColumns);
		}
	}

	/**
	 * Positional check: the tuple must have exactly as many entries as the descriptor has columns,
	 * and each column type must accept its entry's type through isAssignableFrom.
	 */
	private boolean typeMatchTuple(ITupleSetDescriptor tDesc, ITuple tuple) throws DSMException {
		List<IColumnDescriptor> cdescList = tDesc.getColumns();
		
		if (cdescList.size() != tuple.size()) {
			return false;
		}
		
		for (int i = 0; i < tuple.size(); i++) {
			ITupleEntry entry = tuple.get(i);
			IColumnDescriptor cdesc = cdescList.get(i);
			if (!cdesc.getType().isAssignableFrom(entry.getType())) return false;
		}
		
		return true;
	}



	/**
	 * One row of an action table: a method name of the form <class>.<method> and the user argument
	 * entries taken from the row's remaining columns.
	 */
	private static class RuleAction {
		String methodName;
		List<ITupleEntry> methodData;
		
		RuleAction(String name, List<ITupleEntry> teList) {
			methodName = name;
			methodData = teList;
		}

		/**
		 * Finds the static method whose parameters are (IRuleEngine, TupleState, TupleState),
		 * followed by one parameter per user entry typed by that entry's getJavaClass. For
		 * example, a row with two user entries needs a five-parameter method. The call passes this
		 * engine, the begin and end states, and the entry values.
		 */
		@SuppressWarnings({ "rawtypes", "unchecked" })
		public void callAction(IRuleEngine engine, TupleState beginState, TupleState endState)
		throws ClassNotFoundException, NoSuchMethodException, SecurityException, DSMException, 
		IllegalAccessException, IllegalArgumentException, InvocationTargetException {
			// Null means the name has no dot; a name with a dot always yields two parts.
			String[] parts = getClassAndMethod();
			if (parts == null || parts.length != 2) throw new DSMException("Aciton method format error.  " +
					"Expected <class>.<method>, but got " + methodName);
			String className = parts[0];
			String methodName = parts[1];
			
			final int firstArgCount = 3; // IRuleEngine + beginState + endState
			int userArgCount = methodData.size();
			
			Class[] argTypes = new Class[firstArgCount + userArgCount];
			Object[] args = new Object[firstArgCount + userArgCount];
			argTypes[0] = IRuleEngine.class;
			args[0] = engine;
			argTypes[1] = TupleState.class;
			args[1] = beginState;
			argTypes[2] = TupleState.class;
			args[2] = endState;
			
			for (int i = 0; i < userArgCount; i++) {
				ITupleEntry te = methodData.get(i);
				argTypes[firstArgCount + i] = te.getType().getJavaClass();
				args[firstArgCount + i] = te.getValue();
			}
			
			Method method = ClassUtilities.getMethod(className, methodName, argTypes);
			int mods = method.getModifiers();
			// The method is invoked with a null receiver, so it must be static; a non-static match
			// raises a DSMException.
			if (!Modifier.isStatic(mods)) throw new DSMException("Action method " + className + "." + methodName + " must be static");
			method.invoke(null, args);
		}

		/**
		 * Splits at the last dot, so "pkg.Acts.run" gives "pkg.Acts" and "run". A name ending in a
		 * dot gives an empty method name.
		 */
		private String[] getClassAndMethod() {
			int lastDot = methodName.lastIndexOf('.');
			if (lastDot < 0) return null;
			String[] ret = new String[2];
			ret[0] = methodName.substring(0, lastDot);
			ret[1] = methodName.substring(lastDot + 1, methodName.length());
			return ret;
		}
		
	}

	private void callAllRuleActions(List<TupleState> tupleStateList) throws DSMException {
		// Action tables are read and processed in declaration order; a table with no storage is
		// skipped by callRuleActions.
		for (String actionTable : actionTables) {
			ITupleSet actions = rwLockedTupleStorage.getByName(applicationDescriptor, actionTable);
			callRuleActions(actions, tupleStateList);
		}
	}

	/**
	 * Expects column 0 to be an integer flag word and column 1 the method name; columns after
	 * these hold arguments. A wrong layout throws before any row is read. A row that fails to
	 * parse is logged and skipped, and asynchronous actions are submitted before any synchronous
	 * action runs.
	 */
	private void callRuleActions(ITupleSet actions, List<TupleState> tupleStateList) throws DSMException {
		if (actions == null) return;
		
		ITupleSetDescriptor actionsDesc = actions.getDescriptor();
		
		List<IColumnDescriptor> cdescList = actionsDesc.getColumns();
		if (cdescList.size() < 2) throw new DSMException("Action table " + actions.getName() + " must have at least 2 columns");
		
		TupleEntryType type = cdescList.get(0).getType();
		if (type != TupleEntryType.Integer) throw new DSMException("Column 1 of actions table " + actions.getName() + " must be integer");
		type = cdescList.get(1).getType();
		if (type != TupleEntryType.String && type != TupleEntryType.Character) {
			throw new DSMException("Column 2 of actions table " + actions.getName() + " must be string or character array.");
		}
		// Index 0 holds the begin state and index 1 the end state, as built by evaluatePostBlocks.
		TupleState beginState = tupleStateList.get(0);
		TupleState endState = tupleStateList.get(1);
		
		List<RuleAction> syncCalls = new ArrayList<RuleAction>();
		List<RuleAction> aSyncCalls = new ArrayList<RuleAction>();
		for (ITuple t : actions) {
			try {
				// The flag is parsed from the entry's string form, so a non-numeric value sends
				// the row to the catch block.
				int firstColumn = Integer.valueOf(t.get(0).getValueAsString());
				boolean isSync = (firstColumn & SYNC_ACTION_CALL_BIT) != 0;

				String methodName = t.get(1).getValueAsString();
				List<ITupleEntry> teList = new ArrayList<ITupleEntry>();
				// Columns whose names contain _INTERNAL_ are left out, so only user columns become
				// method arguments.
				for (int i = 2; i < t.size(); i++) {
					if (!isInternalColumn(cdescList, i)) {
						teList.add(t.get(i));
					}
				}
				RuleAction ra = new RuleAction(methodName, teList);
				if (isSync) syncCalls.add(ra);
				else aSyncCalls.add(ra);
			} catch (Exception e) {
				EngineLogger.logger.severe("Exception collecting action from tuple " + t);
				if (EngineLogger.logger.isLoggable(Level.FINE)) {
					e.printStackTrace();
				}
			}
		}

		// Submitted first, so asynchronous actions may still be running while the synchronous ones
		// execute and after evaluation returns.
		callAsyncActions(aSyncCalls, beginState, endState);
		
		// A failing synchronous action is logged and the remaining actions still run.
		for (RuleAction ra : syncCalls) {
			try {
				ra.callAction(this, beginState, endState);
			} catch (Throwable e) {
				EngineLogger.logger.severe("Caught " + e.getClass().getSimpleName() + " while calling action "
						+ ra.methodName + ": " + e.getMessage());
				if (EngineLogger.logger.isLoggable(Level.FINE)) {
					e.printStackTrace();
				}
			}
		}

	}
	
	/**
	 * A column is internal when its name contains _INTERNAL_ anywhere.
	 */
	private boolean isInternalColumn(List<IColumnDescriptor> cdescList, int i) {
		IColumnDescriptor cdesc = cdescList.get(i);
		String name = cdesc.getName();
		return name.contains("_INTERNAL_");
	}

	/**
	 * Executor task for one asynchronous action. It catches every Throwable so a failure is logged
	 * rather than lost inside the pool.
	 */
	private static class RuleActionRunner implements Runnable {

		private IRuleEngine engine;
		private TupleState beginState;
		private TupleState endState;
		private RuleAction ruleAction;

		RuleActionRunner(IRuleEngine engine, TupleState beginState, TupleState endState, RuleAction ruleAction) {
			this.engine = engine;
			this.beginState = beginState;
			this.endState = endState;
			this.ruleAction = ruleAction;
		}

		@Override
		public void run() {
			try {
				ruleAction.callAction(engine, beginState, endState);
			} catch (Throwable t) {
				EngineLogger.logger.severe("Caught " + t.getClass().getSimpleName() + " while calling action method " + ruleAction.methodName);
				if (EngineLogger.logger.isLoggable(Level.FINE)) {
					t.printStackTrace();
				}
			}
		}
	}

	/**
	 * Synchronized so only one executor is created. Each action becomes its own task, and nothing
	 * waits for those tasks to finish.
	 */
	private synchronized void callAsyncActions(List<RuleAction> actions, TupleState beginState, TupleState endState) {
		if (ruleActionExecutor == null) {
			ruleActionExecutor = Executors.newCachedThreadPool();
		}
		for (RuleAction ra : actions) {
			RuleActionRunner runner = new RuleActionRunner(this, beginState, endState, ra);
			
			ruleActionExecutor.submit(runner);
		}
	}

	private void clearPreviousState() throws DSMException {
		// Empties every previous table after a version 2 evaluation, so the next evaluation starts
		// them fresh.
		for (String table : previousTables) {
			rwLockedTupleStorage.clear(applicationDescriptor, table);
		}
	}

    /**
     * For each previous table, copies all tuples of its primary table into it and then empties the
     * primary table, so the blocks rebuild the primary table while the prior contents stay in the
     * previous table. A missing primary mapping raises a DSMException, and a missing descriptor
     * raises a RuntimeException.
     */
    private void establishPreEvaluationState() throws DSMException {
        for (String table : previousTables) {
            String primaryTable = dsmDefinition.getPrimaryTable(table);
            if (primaryTable == null) {
                throw new DSMException("Could not determine primary table for previous table " + table);
            }
            ITupleSetDescriptor desc = rwLockedTupleStorage.getDescriptor(applicationDescriptor, table);
            if (desc == null) {
                throw new RuntimeException("Did not find descriptor for table " + table);
            }
            ITupleSet currentPrimaryTuples = rwLockedTupleStorage.queryAll(applicationDescriptor, primaryTable);
            ITupleSet prev = new TupleSet(desc);
            prev.addAll(currentPrimaryTuples);
            rwLockedTupleStorage.append(applicationDescriptor, new ITupleSet[] { prev });
            rwLockedTupleStorage.clear(applicationDescriptor, primaryTable);
        }
    }

    /**
     * In version 1, persistent deletes and appends are both computed against the same state before
     * either is applied, and deletes are applied before appends. Transport and action clauses run
     * in both versions. Transient, transport, input and action tables are then cleared at fixed
     * points. The method returns [begin, end] states, or null when no begin state was given.
     */
    private List<TupleState> evaluatePostBlocks(long timeSinceLastEvaluation, TupleState beginState,
            NamedTuples preDeleteTuples)
            throws DSMException {

        if (!isVersion2Evaluation) {
            // A null result means no periodic statement of that kind has reached its period yet.
            List<DSMSQLStatement> periodicPersistentDeleteClauses = getExpiredStatements(timeSinceLastEvaluation,
                    persistentClauses.periodicDeletes);
            List<DSMSQLStatement> periodicPersistentAppendClauses = getExpiredStatements(timeSinceLastEvaluation,
                    persistentClauses.periodicAppends);

            NamedTuples persistentTuplesToDelete = new NamedTuples();

            if (persistentClauses.aperiodicDeletes.size() > 0) {
                EngineLogger.logger.finer("Evaluating PERSISTENT DELETE clauses");
                // Post-block clauses run once with newOnly false, so rows already in the target
                // table are returned again. The index -1 is passed for any choose selection.
                NamedTuples t = runQueryClauses(persistentClauses.aperiodicDeletes, false, -1);
                persistentTuplesToDelete.append(t);
            }

            if (periodicPersistentDeleteClauses != null) {
                EngineLogger.logger.finer("Evaluating PERIODIC PERSISTENT DELETE clauses");
                NamedTuples t = runQueryClauses(periodicPersistentDeleteClauses, false, -1);
                persistentTuplesToDelete.append(t);
            }

            NamedTuples persistentTuplesToAppend = new NamedTuples();
            if (persistentClauses.aperiodicAppends.size() != 0) {
                EngineLogger.logger.finer("Evaluating PERSISTENT APPEND clauses");
                NamedTuples t = runQueryClauses(persistentClauses.aperiodicAppends, false, -1);
                persistentTuplesToAppend.append(t);
            }

            if (periodicPersistentAppendClauses != null) {
                EngineLogger.logger.finer("Evaluating PERIODIC PERSISTENT APPEND clauses");
                NamedTuples t = runQueryClauses(periodicPersistentAppendClauses, false, -1);
                persistentTuplesToAppend.append(t);
            }

            if (persistentTuplesToDelete.size() > 0) {
                EngineLogger.logger.finer("Deleting PERSISTENT DELETE results");
                processDeletes(persistentTuplesToDelete);
            }

            if (persistentTuplesToAppend.size() > 0) {
                EngineLogger.logger.finer("Storing PERSISTENT APPEND results");
                storeTuples(persistentTuplesToAppend);
            }
        }

        // Periodic transport results are collected before aperiodic ones into the same named tuple
        // map.
        List<DSMSQLStatement> periodicTransportAppendClauses = getExpiredStatements(timeSinceLastEvaluation,
                transportClauses.periodicAppends);

        EngineLogger.logger.finest("Before transport appends...\n", getTableListing());

        NamedTuples transportTuples = new NamedTuples();
        if (periodicTransportAppendClauses != null) {
            EngineLogger.logger.finer("Evaluating PERIODIC TRANSPORT APPEND clauses");
            NamedTuples t = runQueryClauses(periodicTransportAppendClauses, false, -1);
            transportTuples.append(t);
        }

        if (transportClauses.aperiodicAppends.size() > 0) {
            EngineLogger.logger.finer("Evaluating TRANSPORT APPEND clauses");
            NamedTuples t = runQueryClauses(transportClauses.aperiodicAppends, false, -1);
            transportTuples.append(t);
        }

        EngineLogger.logger.finest("Transport results...\n", transportTuples);

        // Action results are stored so callAllRuleActions can read them back from the action
        // tables later in this method.
        if (actionClauses.aperiodicAppends.size() > 0) {
            EngineLogger.logger.finer("Evaluating ACTION APPEND clauses");
            NamedTuples t = runQueryClauses(actionClauses.aperiodicAppends, false, -1);
            storeTuples(t);
            EngineLogger.logger.finest("Action results...\n", t);
        }

        // Transport tuples are stored before being sent, since the subscribers' TransportTupleQuery
        // reads them from storage; they are cleared with the other transport tables once
        // evaluationComplete has run.
        storeTuples(transportTuples);
        // The subclass sends transport tuples only when at least one clause produced some.
        if (transportTuples.size() > 0) {
            EngineLogger.logger.fine("Completed evaluation over tuples. Sending transport tuples..\n", transportTuples);
            sendTransportTuples(transportTuples);
        } else {
            EngineLogger.logger.fine("Completed evaluation over tuples. No tuples to send.");

        }
        if (!isVersion2Evaluation) {
            EngineLogger.logger.finer("Clearing TRANSIENT tables:", transientTables);
            // Persistent tables are not cleared here; they keep their contents between evaluations.
            clearTables(transientTables.iterator());
        }
        // The subclass hook runs while transport and input tables still hold this evaluation's
        // tuples; they are cleared right after it returns.
        evaluationComplete();

        EngineLogger.logger.finer("Clearing TRANSPORT tables:", transportTables);
        clearTables(transportTables.iterator());

        EngineLogger.logger.finer("Clearing INPUT tables:", inputTables);
        clearTables(inputTables.iterator());

        // Now for actions.

        List<TupleState> tupleStateList = null;
        // The end state is read after transport and input tables are cleared, and in version 1
        // after transient tables are cleared too.
        if (beginState != null) {
            tupleStateList = new ArrayList<TupleState>(2);
            final TupleState endState = getTupleState();

            tupleStateList.add(beginState);
            tupleStateList.add(endState);
        }

        // evaluateTupleRules always captures a begin state when actions exist, so the null check
        // guards calls from any other path.
        if (rulesHaveActions) {
            if (beginState == null) {
                throw new RuntimeException("Called without setting begin state");
            }
            try {
                EngineLogger.logger.finer("Calling actions:", actionTables);
                callAllRuleActions(tupleStateList);
            } catch (Throwable t) {
                EngineLogger.logger.severe("User action caused ", t.getClass().getSimpleName(), ": ", t.getMessage());
                if (EngineLogger.logger.isLoggable(Level.FINE)) {
                    t.printStackTrace();
                }
            }
            EngineLogger.logger.finer("Clearing ACTION tables:", actionTables);
            clearTables(actionTables.iterator());

        }

        return tupleStateList;

    }

	/**
	 * Subclass hook called once per evaluation, after transport tuples are sent and before
	 * transport and input tables are cleared.
	 */
	protected abstract void evaluationComplete() throws DSMException;

	/**
	 * Returns the number of passes run. With untilSteadyState, passes repeat until one produces no
	 * new tuples; otherwise a single pass runs. The recursion index of each pass is
	 * pastRecursiveQueryCount plus the current pass number. A missing grouping or empty block
	 * returns 0.
	 */
	private int evaluateBlock(StatementsByBlock statementBlocks, int blockIndex, 
							  boolean untilSteadyState, 
							  int pastRecursiveQueryCount,
							  long timeSinceLastEvaluation) throws DSMException {
		int queryCount = 0;
		if (statementBlocks != null) {
			List<DSMSQLStatement> slist = statementBlocks.getStatementBlock(blockIndex);
			if (slist != null) {
				// Exclude appends that aren't expired.
				if (timeSinceLastEvaluation > 0l) {
					// A positive elapsed time marks a periodic call, which keeps only statements
					// whose period has passed.
					slist = getExpiredStatements(timeSinceLastEvaluation, slist);
				}
				if (slist != null) {
					boolean atSteadyState;
					do {
						queryCount+= 1;
						
						EngineLogger.logger.finer("Pass #", queryCount, " evaluation over tuples");
						if (EngineLogger.logger.isLoggable(Level.FINEST)) {	
							EngineLogger.logger.finest("Before pass #", queryCount, " evaluation...", getTableListing());
						}
						EngineLogger.logger.finer("Evaluating block " + blockIndex + " APPEND clauses");
						// Because newOnly is true, tuples already in the target table are dropped.
						// For example, if the second pass returns only rows stored by the first,
						// it yields nothing and the loop stops.
						NamedTuples tupleAppends = runQueryClauses(slist, true, pastRecursiveQueryCount + queryCount);
						atSteadyState = tupleAppends.size() == 0;
	
						if (tupleAppends != null && tupleAppends.size() > 0) {
							EngineLogger.logger.finer("Storing tuples");
							storeTuples(tupleAppends);	
						}
					} while (untilSteadyState && !atSteadyState);
				}
			}
		}
		return queryCount;
	}


	/**
	 * Only sets for transport tables are checked. Each tuple's entry 0 must be a String equal to
	 * this engine's instance ID; an engine with ID n1 rejects a tuple stamped n2.
	 */
	private void validateInboundTransportTuples(ITupleSet[] tuples) throws DSMException {
		String instanceID = applicationDescriptor.getInstanceID();
		for (int i = 0; i < tuples.length; i++) {
			ITupleSet set = tuples[i];
			ITupleSetDescriptor desc = set.getDescriptor();
			if (!transportTables.contains(desc.getName())) {
				continue;
			} else {
				Iterator<ITuple> iter = set.iterator();
				while (iter.hasNext()) {
					ITuple t = iter.next();
					ITupleEntry entry = t.get(0);
					if (entry.getType() != TupleEntryType.String) {
						throw new DSMException(
								"Transport tuple's instance id from entry #0 of tuple set " 
								+ desc + " is not of type " + TupleEntryType.String);
					}
					String transportInstanceID = entry.getValueAsString();
					if (!instanceID.equals(transportInstanceID)) {
						throw new DSMException(
								"Transport tuple's instance id from entry #0 of tuple set " 
								+ desc + " does not match engine instance id of '" + instanceID + "'");
					}
				}
			}
		}
	}
	
	/**
	 * Removes, table by table, the tuples each delete clause produced, using the same
	 * TOC_INTERNAL_ prefix as duplicate removal.
	 */
	private void processDeletes(NamedTuples tuplesToDelete) throws DSMException {

		Iterator<String> iter = tuplesToDelete.keySet().iterator();

		while (iter.hasNext()) {
			String targetTable = iter.next();
			ITupleSet tuples = tuplesToDelete.get(targetTable);
			EngineLogger.logger.finest("Deleting the following tuple values from table ", targetTable, "\n", tuples);
			rwLockedTupleStorage.delete(targetTable, tuples, "TOC_INTERNAL_");
		}
	}

	/**
	 * Reads every named table into a map keyed by table name; a table with no storage aborts the
	 * whole call with a DSMException.
	 */
	protected NamedTuples getTuples(List<String> tables) throws DSMException {
		NamedTuples namedTuples = new NamedTuples();
		
		Iterator<String> iter = tables.iterator();
		
		while (iter.hasNext()) {
			String tableName = iter.next();
			
			ITupleSet tupleSet = rwLockedTupleStorage.queryAll(applicationDescriptor,tableName); 
			if (tupleSet == null) throw new DSMException("Table with name " + tableName + " is not present");

			namedTuples.append(tableName, tupleSet);				 
		}
		
		return namedTuples;
	}


	/**
	 * Get the tuple sets of the non-automatic tables declared with the given statement type.
	 * 
	 * @return Tuple sets, or null if there are none.
	 * @throws DSMException thrown if an internal exception occurs 
	 * 				usually related to the underlying tuple storage.  
	 */
	protected List<ITupleSet> getTuples(StatementType statementType) throws DSMException {
		// Reads through getTupleStorage() directly, not through the locked wrapper. A declared
		// table with no stored set is skipped, while a missing declaration throws.
		List<String> tableNames = dsmDefinition.getIdentifiers(statementType);
		List<ITupleSet> tuplesList = new ArrayList<ITupleSet>();
		IApplicationDescriptor appDesc = getApplicationDescriptor();
		ITupleStorage storage = getTupleStorage();
	
		for (String table : tableNames) {
			DSMSQLStatement st = dsmDefinition.getDeclaration(statementType, table);
			if (st == null) {
				throw new DSMException("Could not find table declaration for table " + table + " of type " + statementType);
			}
			if (!st.isAutomatic()) {
				ITupleSet tuples = storage.getByName(appDesc, table);
				if (tuples != null) {
					tuplesList.add(tuples);
				}
			}
		}
		if (tuplesList.size() == 0) return null;

		return tuplesList;
	}

	/**
	 * Returns the contents of all of the application's tables, then empties each of them.
	 */
	private NamedTuples getAndClearAllTuples() throws DSMException {
		List<String> tables = rwLockedTupleStorage.getTableNames(applicationDescriptor);
		NamedTuples r = getTuples(tables);
		clearTables(tables.iterator());
		return r;
	}

	/**
	 * Keeps the statements whose Periodic modifier value is at or below the elapsed milliseconds.
	 * For example, a 1000 period is kept at 2500 elapsed and dropped at 800. Returns null when the
	 * input is empty or nothing qualifies.
	 */
	private List<DSMSQLStatement> getExpiredStatements(
			long timeSinceLastEvaluation, List<DSMSQLStatement> statements) {
		if (statements == null || statements.size() == 0) return null;

		List<DSMSQLStatement> ret = null;

		Iterator<DSMSQLStatement> iter = statements.iterator();
		while(iter.hasNext()) {
			DSMSQLStatement s = iter.next();
			List<StatementModifier> modList = s.getModifiers();
			if (modList != null) {
				Iterator<StatementModifier> modIter = modList.iterator();
				while(modIter.hasNext()) {
					StatementModifier mod = modIter.next();
					if (mod.getType() == StatementModifier.StatementModifierType.Periodic) {
						if (((Integer)mod.getData()) <= timeSinceLastEvaluation) {
							if (ret == null) ret = new ArrayList<DSMSQLStatement>();
							ret.add(s);
						}
					}
				}
			}	

		}
		return ret;
	}

	/**
	 * Subclass delivery of this evaluation's transport tuples, called only when there are some.
	 */
	protected abstract void sendTransportTuples(NamedTuples tuples) throws DSMException;


	/**
	 * Empties each named table for this application, in iterator order.
	 */
	private void clearTables(Iterator<String> tableNames) throws DSMException {
		while(tableNames.hasNext()) {
			rwLockedTupleStorage.clear(applicationDescriptor, tableNames.next());
		}
	}


	/**
	 * Builds one line per table with the table name and the full contents of its query result;
	 * used only for logging.
	 */
	protected String getTableListing() throws DSMException {
		List<String> tables =  rwLockedTupleStorage.getTableNames(applicationDescriptor); 
		StringBuilder str = new StringBuilder();

		str.append("Application ");
		str.append(applicationDescriptor);
		str.append(" contains the following tables...\n");

		Iterator<String> iter = tables.iterator();
		while (iter.hasNext()) {
			String table = iter.next();
			str.append("Table: ");
			str.append(table);
			str.append(", ");
			ITupleSet tuples = rwLockedTupleStorage.queryAll(applicationDescriptor, table);
			str.append(tuples.toString());
			str.append('\n');
		}

		return str.toString();
	}

	/**
	 * Appends each table's set in a separate storage call; the tables named in the map must
	 * already exist.
	 */
	private void storeTuples(NamedTuples deltas) throws DSMException {

		Iterator<String> keys = deltas.keySet().iterator();
		while (keys.hasNext()) {		
			String key = keys.next();
			ITupleSet set = deltas.get(key);
			EngineLogger.logger.finest("Appending to table ", key, " the following tuples ", set);
			rwLockedTupleStorage.append(applicationDescriptor, new ITupleSet[]{set});
		}
	}

	/**
	 * For each statement, the query result has duplicates removed, optionally has rows already in
	 * the target table removed, and is cut down by any Choose modifier. Non-empty results are
	 * merged by target identifier, so several statements writing one table end up in one set.
	 */
	private NamedTuples runQueryClauses(List<DSMSQLStatement> statements, boolean newOnly, int recursiveQueryIndex) throws DSMException {

		NamedTuples deltas = new NamedTuples();
		Iterator<DSMSQLStatement> iter = statements.iterator();
		while (iter.hasNext()) {
			DSMSQLStatement s = iter.next();
			String identifier = s.getIdentifier();
			String sql = s.getSqlStatement();
			EngineLogger.logger.finer("Running ", identifier, " clause: ", sql);
			ITupleSet tuples = rwLockedTupleStorage.query(applicationDescriptor,identifier, sql); 
			tuples = tuples.removeDuplicates("TOC_INTERNAL_");
			
			if (newOnly) {
				ITupleSet existingTuples = rwLockedTupleStorage.queryAll(applicationDescriptor, identifier); 
				tuples = tuples.removeTuples(existingTuples, "TOC_INTERNAL_");
			}

			// The maximum comes from the Choose value and the minimum from ChooseMinimum, which
			// defaults to 1.
			final StatementModifier chooseModifier = s.getModifier(StatementModifierType.Choose);
			if (chooseModifier != null) {
				final StatementModifier chooseMinModifier = s.getModifier(StatementModifierType.ChooseMinimum);
				int maxCount = ((Integer)chooseModifier.getData()).intValue();
				int minCount = (chooseMinModifier == null) ? 1 : ((Integer)chooseMinModifier.getData()).intValue();
				tuples = applyChoose(s, recursiveQueryIndex, tuples,
						maxCount, minCount);
			}
			
			String newWord = newOnly ? " new " : " ";
			EngineLogger.logger.finest("Clause ", identifier, " returned ", tuples.size(), newWord, "tuples");		
			if (tuples.size() != 0) {
				deltas.append(identifier, tuples, "TOC_INTERNAL_");
			}
		}		
		return deltas;

	}


	/**
	 * Changes the given set in place. Below minCount it is emptied, above maxCount random tuples
	 * are removed until maxCount remain, and otherwise it is returned unchanged. For example, with
	 * choose 2 and minimum 1, five results drop to two and zero results stay empty.
	 */
	protected ITupleSet applyChoose(DSMSQLStatement s, int recursiveQueryIndex,
			ITupleSet tuples, int maxCount, int minCount)
			throws DSMException {

		int tupleCount = tuples.size();
		if (tupleCount < minCount) {
			tuples.clear();
		} else if (tupleCount > maxCount) {
			int removeCount = tupleCount - maxCount;

			for (int i = 0 ; i < removeCount ; i++) {
				// The index is drawn from 1 to the current count and shifted to 0-based. Because
				// the count is decremented after each removal, the next draw stays within the
				// shrunken set.
				int rand = randomInteger(1, tupleCount);
				tuples.remove(rand - 1);
				tupleCount -= 1;
			}
		}
		return tuples;
	}


	/**
	 * Return a random integer between min and max.
	 * 
	 * @param min Minimum number.  Must be greater 0.
	 * @param max Maximum number.  Must be greater than min.
	 * @return Integer between min and max.  Returned value is
	 * 			equal to or greater than min and less than
	 * 			or equal to max.
	 */
	private static int randomInteger(int min, int max) {
		// For min 1 and max 4, the value falls in [1.5, 4.5), and the cast truncates it to 1, 2, 3
		// or 4.
		double rand = min + (Math.random() * (max - min)) + 0.5;
		return (int)rand;
	}


	@Override
	public List<ITupleSetDescriptor> getTransportDescriptors() {
		// Descriptors for the declared transport tables that exist in storage.
		return getDescriptors(transportTables);
	}

	@Override
	public List<ITupleSetDescriptor> getInputDescriptors() {
		// Descriptors for the declared input tables that exist in storage.
		return getDescriptors(inputTables);
	}

	/**
	 * Preserves the order of the given names and skips tables with no descriptor, so the result
	 * can be shorter than the input.
	 */
	private List<ITupleSetDescriptor> getDescriptors(List<String> tableNames) {
		List<ITupleSetDescriptor> tuples = new ArrayList<ITupleSetDescriptor>();

		Iterator<String> iter = tableNames.iterator();
		while (iter.hasNext()) {
			String tableName = iter.next();

			ITupleSetDescriptor desc = rwLockedTupleStorage.getDescriptor(applicationDescriptor, tableName);
			if (desc != null) {
				tuples.add(desc);
			}
		}
		
		return tuples;
	}


	@Override
	public List<ITupleSet> getTargetedTransportTuples(String peerID) {
		List<ITupleSet> tuples = new ArrayList<ITupleSet>();

		Iterator<String> iter = transportTables.iterator();
		while (iter.hasNext()) {
			String tableName = iter.next();

			ITupleSetDescriptor desc = rwLockedTupleStorage.getDescriptor(applicationDescriptor, tableName);
			if (desc != null) {
				// TODO: Hack. Assumes peerID is column 0.
				IColumnDescriptor colDesc = desc.getColumns().get(0);
				if (colDesc != null) {			
					// TODO: Must be a better way.
					// Quotes in the peer id are doubled so it stays a single SQL string literal.
					String safePeerID = peerID == null ? null : peerID.replace("'", "''");
					// For a peer id of o'brien, the literal becomes 'o''brien'.
					String sql = "SELECT *  FROM " + tableName + " WHERE " + colDesc.getName() + " = '" + safePeerID + "'" ;
					try {
						ITupleSet ts = rwLockedTupleStorage.query(applicationDescriptor, tableName, sql);
						if (ts.size() > 0) tuples.add(ts);
					} catch (DSMException e) {
						EngineLogger.logger.severe("Couldn't get tuples using sql: " + sql);
					}
				} else {
					EngineLogger.logger.severe("Couldn't get descriptor for column with index 0");
				}
			} else {
				EngineLogger.logger.severe("Couldn't get descriptor for table " + tableName);
			}
		}
		
		return tuples;
	}
	
	/**
	 * Creates tables in this order: action, persistent, input, transient, transport; a failure
	 * stops creation at that table.
	 */
	protected synchronized void createStorage() throws DSMException {


		// Create the tables declared in the rules.

		createTables(StatementType.Action);

		// Persistent tables are created empty here and kept between evaluations by the clearing
		// rules in evaluatePostBlocks.
		createTables(StatementType.Persistent);

		createTables(StatementType.Input);
		createTables(StatementType.Transient);
		createTables(StatementType.Transport);

	}
	
	@Override
	public void start() throws DSMException {
		// isStarted becomes true only if initialize succeeds. Calling start() again re-runs
		// initialize, which clears and recreates the application's storage.
		initialize();
		isStarted = true;
	}

	@Override
	public void stop() throws DSMException {
		if (ruleActionExecutor != null) {
			// shutdownNow interrupts running asynchronous actions and drops queued ones; storage
			// remains connected.
			ruleActionExecutor.shutdownNow();
			ruleActionExecutor = null;
		}
		
		isStarted = false;
	}

	@Override
	public boolean isStarted() {
		return isStarted;
	}

	/**
	 * Get access to the tuple storage used by this engine but will
	 * only allow read access.
	 * 
	 * @return Tuple storage used by this engine.
	 */
	@Override
	public IReadOnlyTupleStorage getReadOnlyTupleStorage() {
		// Returns the locked wrapper typed as read-only; it is null before start().
		return rwLockedTupleStorage;
	}

	/**
	 * Get the tuple set for the table.
	 * 
	 * @return Tuple set.
	 * @throws DSMException thrown if an internal exception occurs 
	 * 				usually related to the underlying tuple storage.  
	 */
	@Override
	public ITupleSet getTuples(String table) throws DSMException {
		// Reads the table through the locked wrapper.
		return rwLockedTupleStorage.queryAll(applicationDescriptor, table);
	}
	
	/**
	 * Get the application descriptor used by this rule engine.
	 * 
	 * @return Application descriptor in use by this rule engine.
	 */
	@Override
	public IApplicationDescriptor getApplicationDescriptor() {
		// The descriptor given at construction.
		return applicationDescriptor;
	}




	/**
	 * Get the state of this engine's input, persistent, transport, and transient tables.
	 * 
	 * @return <code>TupleState</code> of the tables used by this engine.
	 */
	@Override
	public TupleState getTupleState() throws DSMException {
		// Each list is null when no non-automatic table of that type has stored tuples.
		List<ITupleSet> input = getTuples(StatementType.Input);
		List<ITupleSet> trans = getTuples(StatementType.Transient);
		List<ITupleSet> persistent = getTuples(StatementType.Persistent);
		List<ITupleSet> transport = getTuples(StatementType.Transport);
		
		return new TupleState(input, trans, persistent, transport);
	}




	@Override
	protected void callListener(IEvaluationListener listener,
			List<TupleState> tupleStateList, Object staticUserData, Boolean isBegin) {
		// Only end events are forwarded: element 0 of the list is the begin state and element 1
		// the end state.
		if (!isBegin) listener.endEvaluation(this, tupleStateList.get(0), tupleStateList.get(1), staticUserData);
	}


}
