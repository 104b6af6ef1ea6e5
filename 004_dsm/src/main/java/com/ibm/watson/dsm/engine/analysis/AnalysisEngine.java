/*
 * Explores every outcome of the rule set's choose statements by running the same evaluation once
 * per candidate subset and collecting the distinct tuple states those runs end in. A top-level
 * evaluateTupleRules records the input tuples and the stored state before evaluation. When
 * applyChoose meets a choose call that is not already being iterated, it lists every qualifying
 * subset and calls reEvaluate for each subset except the last; reEvaluate restores the saved state
 * and runs the whole evaluation again. In those nested runs the same call is recognized by its
 * InvocationKey and answers with the subset at the head of its stacked list. Each run's
 * evaluationComplete keeps the end state unless an equivalent one is already held, and clears the
 * saved state once no choose call is still iterating.
 */
package com.ibm.watson.dsm.engine.analysis;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.DSMProperties;
import com.ibm.watson.dsm.engine.AbstractRuleEngine;
import com.ibm.watson.dsm.engine.EngineLogger;
import com.ibm.watson.dsm.engine.IRuleEngine;
import com.ibm.watson.dsm.engine.TupleState;
import com.ibm.watson.dsm.engine.internal.NamedTuples;
import com.ibm.watson.dsm.engine.parser.dsm.DSMDefinition;
import com.ibm.watson.dsm.engine.parser.sql.DSMSQLDefinition;
import com.ibm.watson.dsm.engine.parser.sql.DSMSQLStatement;
import com.ibm.watson.dsm.platform.ApplicationDescriptor;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.tuples.ITuple;
import com.ibm.watson.dsm.platform.tuples.ITupleEntry;
import com.ibm.watson.dsm.platform.tuples.ITupleSet;
import com.ibm.watson.dsm.platform.tuples.ITupleStorage;
import com.ibm.watson.dsm.platform.tuples.Tuple;
import com.ibm.watson.dsm.platform.tuples.TupleEntryType;
import com.ibm.watson.dsm.platform.tuples.TupleSet;
import com.ibm.watson.dsm.platform.tuples.storage.JDBCTupleStorage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class AnalysisEngine  extends AbstractRuleEngine implements IRuleEngine {
	private static final String DEFAULT_APP_NAME = "AnalysisEngine";
	/**
	 * Descriptor given to the public constructors; the protected constructors take one from the
	 * caller instead.
	 */
	private static final IApplicationDescriptor defaultAppDesc = new ApplicationDescriptor(DEFAULT_APP_NAME);
	/**
	 * Set lazily by getTupleStorage; installTupleState uses this field directly.
	 */
	ITupleStorage tupleStorage = null;

	protected AnalysisEngine(IApplicationDescriptor appDesc, DSMSQLDefinition dsmDefinition) throws DSMException {
		super(appDesc, dsmDefinition);
	}
	
	public AnalysisEngine(DSMSQLDefinition dsmDefinition) throws DSMException {
		this(defaultAppDesc, dsmDefinition);
	}

	protected AnalysisEngine(IApplicationDescriptor appDesc, DSMDefinition dsmDefinition) throws DSMException {
		super(appDesc, dsmDefinition);
	}
	
	public AnalysisEngine(DSMDefinition dsmDefinition) throws DSMException {
		this(defaultAppDesc, dsmDefinition);
	}

	protected AnalysisEngine(IApplicationDescriptor appDesc, String dsmRulesFile) throws IOException, DSMException {
		super(appDesc, dsmRulesFile);
	}
	
	public AnalysisEngine(String dsmRulesFile) throws IOException, DSMException {
		this(defaultAppDesc, dsmRulesFile);
	}


	/**
	 * Arguments of the top-level call, replayed unchanged by every reEvaluate; reset to null by
	 * the outermost evaluationComplete.
	 */
	ITupleSet [] evaluationInputTuples = null;
	boolean evaluationIsInsert = true;
	/**
	 * Storage snapshot taken before the top-level evaluation; while it is non-null, isRecursing
	 * reports true and nested calls do not snapshot again.
	 */
	TupleState preEvaluationTupleState = null;
	/**
	 * Distinct end states of the current top-level evaluation, one for each run whose final state
	 * differs from those already held.
	 */
	List<TupleState> possibleEndStates = new ArrayList<TupleState>();
	/**
	 * For each choose call, a stack of working copies of its possibility list; the head of the top
	 * copy is the subset that nested runs return for that call.
	 */
	Map<InvocationKey,Stack<ArrayList<ITupleSet>>> possibilitiesStackMap = new HashMap<InvocationKey,Stack<ArrayList<ITupleSet>>>();
	/**
	 * Choose calls whose possibilities are currently being iterated, with the innermost last.
	 */
	Stack<InvocationKey> invocationStack = new Stack<InvocationKey>();
	/**
	 * Identifies one choose call by statement, recursive evaluation index and candidate tuples;
	 * equals and hashCode use the same three fields, so it works as a map key and in
	 * invocationStack.contains.
	 */
	private static class InvocationKey {
		DSMSQLStatement statement;
		private int index;
		ITupleSet tupleSet;
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + index;
			result = prime * result + ((statement == null) ? 0 : statement.hashCode());
			result = prime * result + ((tupleSet == null) ? 0 : tupleSet.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			InvocationKey other = (InvocationKey) obj;
			if (index != other.index)
				return false;
			if (statement == null) {
				if (other.statement != null)
					return false;
			} else if (!statement.equals(other.statement))
				return false;
			if (tupleSet == null) {
				if (other.tupleSet != null)
					return false;
			} else if (!tupleSet.equals(other.tupleSet))
				return false;
			return true;
		}
		InvocationKey(DSMSQLStatement s, int recursiveEvalIndex, ITupleSet t) {
			statement = s;
			index = recursiveEvalIndex;
			// Candidates are stored without Timestamp entries, so calls whose candidates differ
			// only in those entries map to the same key.
			tupleSet = removeTimeStamp(t);
		}
		/**
		 * Builds a new set with the same descriptor, copying each tuple's entries in order except
		 * those of type Timestamp.
		 */
		private static ITupleSet removeTimeStamp(ITupleSet tset) {
			ITupleSet dupSet = new TupleSet(tset.getDescriptor());
			for (ITuple tuple : tset) {
				ITuple dupTuple = new Tuple();
				for (ITupleEntry entry : tuple) {
					if (!entry.getType().equals(TupleEntryType.Timestamp))
						dupTuple.add(entry);
				}
				dupSet.add(dupTuple);
			}
			return dupSet;
		}
		public String toString() {
			return statement.toString();
		}
	}
	/**
	 * Cache of each call's full possibility list; only possibilitiesStackMap is cleared in
	 * evaluationComplete, so entries here stay across evaluations.
	 */
	Map<InvocationKey, ArrayList<ITupleSet>> choosePossibilities = new HashMap<InvocationKey, ArrayList<ITupleSet>>();
	@Override
	protected synchronized void evaluateTupleRules(boolean isInsert, ITupleSet... tuples) throws DSMException {
		// Only the outermost call snapshots the state and clears earlier end states; nested calls
		// made by reEvaluate see the snapshot already set.
		if (!isRecursing()) {
			captureInitialEvaluationState(tuples);
			evaluationIsInsert = isInsert;
			possibleEndStates.clear();
		}
		super.evaluateTupleRules(isInsert, tuples);
	}
	/**
	 * Throws if a snapshot is still held, meaning the previous top-level evaluation never reached
	 * the evaluationComplete that clears it.
	 */
	private void captureInitialEvaluationState(ITupleSet[] tuples) throws DSMException {
		if (evaluationInputTuples != null || preEvaluationTupleState != null)
			throw new RuntimeException("Unexpected state encountered");
		evaluationInputTuples = tuples;
		preEvaluationTupleState = getTupleState(); 
	}
	private void reEvaluate() throws DSMException {
		if (evaluationInputTuples == null || preEvaluationTupleState == null)
			throw new RuntimeException("Unexpected state encountered");
		// The current state is put back afterwards so that the interrupted run that called
		// applyChoose resumes from its own state, not from the nested run's end state.
		TupleState previousState = getTupleState();
		installTupleState(preEvaluationTupleState);
		evaluateTupleRules(evaluationIsInsert, evaluationInputTuples);
		installTupleState(previousState);
	}

	private void installTupleState(TupleState newState) throws DSMException {
		IApplicationDescriptor appDesc = getApplicationDescriptor();
		// Storage is emptied first so that only the four categories of the given state remain.
		tupleStorage.clear(appDesc);
		tupleStorage.append(appDesc, newState.getInputTuples());
		tupleStorage.append(appDesc, newState.getTransientTuples());
		tupleStorage.append(appDesc, newState.getPersistentTuples());
		tupleStorage.append(appDesc, newState.getTransportTuples());
	}
	
	@Override
	protected void sendTransportTuples(NamedTuples after) throws DSMException {
		// Analysis runs locally; transport tuples are not sent anywhere.
	}

	/**
	 * Used only in log messages, to show how deeply re-runs are nested.
	 */
	int invocationDepth = 0;
	@Override
	protected ITupleSet applyChoose(DSMSQLStatement s, int recursiveEvalIndex, ITupleSet tuples, int maxCount, int minCount)
	throws DSMException {
		if (tuples.size() < minCount) { // Don't add constraint if it won't add anything!
			tuples.clear();
			return tuples;
		}
		// Built before the lookups so that a nested run reaching the same statement with the same
		// candidates finds this call's list and stack.
		InvocationKey thisInvocation = new InvocationKey(s, recursiveEvalIndex, tuples);
		ArrayList<ITupleSet> possibilities = choosePossibilities.get(thisInvocation);
		if (possibilities == null) {
			possibilities = getAllPossibleChooseResults(tuples, maxCount, minCount);
			choosePossibilities.put(thisInvocation, possibilities);
			EngineLogger.logger.info(new StringBuilder("Invocation depth=").append(invocationDepth).append(". Created possibility list for invocation ").append(thisInvocation).toString());
		}
		Stack<ArrayList<ITupleSet>> possibilitiesStack = possibilitiesStackMap.get(thisInvocation);
		if (possibilitiesStack == null) {
			possibilitiesStack = new Stack<ArrayList<ITupleSet>>();
			possibilitiesStackMap.put(thisInvocation, possibilitiesStack);
			EngineLogger.logger.info(new StringBuilder("Invocation depth=").append(invocationDepth).append(". Created possibility stack for invocation ").append(thisInvocation).toString());
		}
		ITupleSet result;
		// An active key means this call is a nested re-run started by the same choose, so it must
		// follow the subset being tried rather than branch again.
		boolean activeInvocation = invocationStack.contains(thisInvocation);
		if (!activeInvocation) {
			invocationStack.push(thisInvocation);
			{
				// The stack holds a copy, so removing heads as subsets are tried leaves the cached
				// list intact for later evaluations.
				ArrayList<ITupleSet> stackedPossibilities = (ArrayList<ITupleSet>) possibilities.clone();
				possibilitiesStack.push(stackedPossibilities);
				int possibilityCount = possibilities.size();
				EngineLogger.logger.info(new StringBuilder("Invocation depth=").append(invocationDepth).append(". Revaluating invocation possibilities stack. Invocation: ").append(thisInvocation).append("...").append(stackedPossibilities).toString());
				invocationDepth++;
				// Each pass re-runs the evaluation with the current head, then drops it. With 3
				// possibilities, two re-runs try the first and second, and the third is used by
				// this run after the loop, so every subset is evaluated once.
				for (int i = 1; i < possibilityCount; i++) {
					reEvaluate();
					stackedPossibilities.remove(0);
				}
				// Popping before returning makes later hits of this key start a fresh iteration
				// instead of reading a stale head.
				invocationDepth--;
				possibilitiesStack.pop();
				invocationStack.pop();
				// This is reached only when no subset qualified, so there is nothing to return.
				if (stackedPossibilities.size() == 0)
					throw new RuntimeException("Unexpected error");
				// The one remaining possibility, the last in the list, is the subset this run
				// proceeds with.
				result = stackedPossibilities.get(0);
				EngineLogger.logger.info(new StringBuilder("Invocation depth=").append(invocationDepth).append(". Evaluating using last result. Invocation: ").append(thisInvocation).toString());
			}
		} else {
			// Returns the subset that the enclosing iteration is currently trying.
			ArrayList<ITupleSet> activePossibilities = possibilitiesStack.peek();
			result = activePossibilities.get(0);
			EngineLogger.logger.info(new StringBuilder("Invocation depth=").append(invocationDepth).append(". Evaluating using active stacked possibility. Invocation: ").append(thisInvocation).toString());
		}
		EngineLogger.logger.info(new StringBuilder("Invocation depth=").append(invocationDepth).append(". Returning...").append(result).toString());
		// A copy: the caller's NamedTuples.append adds later clauses' tuples for the same table
		// into the set it is given, which must not change the cached possibility.
		return new TupleSet(result.getDescriptor(), result.toArray(new ITuple[0]));
	}
	
	/**
	 * Example: candidates t1, t2, t3 with maxCount 2 keep masks 3, 5 and 6, giving {t1,t2},
	 * {t1,t3} and {t2,t3}.
	 */
	private static ArrayList<ITupleSet> getAllPossibleChooseResults(ITupleSet tuples, int maxCount, int minCount) {
		ArrayList<ITupleSet> allSets = new ArrayList<ITupleSet>();
		int tupleCount = tuples.size();
		// if 2 tuples (t1, t2), total 4 sets (0, 1, 2, 3) {{0, t1, t2, t1+t2}}
		// if 3 tuples (t1, t2, t3) total 8 sets (0, 1, 2, 3, 4, 5, 6, 7), (0=>{0}, 1=>{1}, 2=>{2}, 3=>{1+2}, 4=>{3}, 5=>{1+3}, 6=>{2+3}, 7=>{1+2+3}
		int totalSetCount = (int) Math.pow(2, tupleCount);
		// With maxCount 0 or below, targetCount is not positive, so no subset is kept and
		// applyChoose then throws.
		int targetCount = Math.min(maxCount, tupleCount);
		// Subset 0, the empty set, is skipped. Only subsets whose size equals maxCount (or all
		// candidates, when there are fewer than maxCount) are kept, so minCount matters only
		// when it exceeds that size, which then yields no results.
		for (int i = 1; i < totalSetCount; i++) {
			ITupleSet subset = getSubSet(i, tuples);
			int size = subset.size();
			if (size == targetCount && size > 0 && (minCount <= 0 || size >= minCount))
				allSets.add(subset);
		}
		return allSets;
	}
	/**
	 * Bit k of memberBits selects the k-th tuple in iteration order. For example, mask 5 (binary
	 * 101) over t1, t2, t3 yields {t1, t3}.
	 */
	private static ITupleSet getSubSet(int memberBits, ITupleSet tuples) {
		ITupleSet newSet = new TupleSet(tuples.getDescriptor());
		for (ITuple t : tuples) {
			if ((memberBits & 1) != 0) {
				newSet.add(t);
			}
			memberBits = memberBits >> 1;
		}
		return newSet;
	}

	
	/**
	 * True from the top-level snapshot until the outermost evaluationComplete clears it, including
	 * during nested re-runs.
	 */
	private boolean isRecursing() {
		if (preEvaluationTupleState != null)
			return true;
		return false;
	}
	
	@Override
	protected void evaluationComplete() throws DSMException {
		// Nested runs end while their choose call is still on invocationStack, so only the run
		// that finishes with an empty stack resets the snapshot and the working stacks.
		if (invocationStack.size() == 0) {
			evaluationInputTuples = null;
			preEvaluationTupleState = null;
			possibilitiesStackMap.clear();
		}
		// The persistent-tuple logging below only reports the state and does not change what is
		// recorded.
		TupleState endState = getTupleState();
		if (endState.getPersistentTuples() != null) {
			switch(endState.getPersistentTuples().length) {
			case 0: {
				EngineLogger.logger.info("Saving null persistent tuple end state");
				break;
			}
			case 1: {
				EngineLogger.logger.info(new StringBuilder("Saving persistent tuple end state...").append(endState.getPersistentTuples()[0]).toString());
				break;
			}
			case 2: {
				EngineLogger.logger.info(new StringBuilder("Saving persistent tuple end state...").append(endState.getPersistentTuples()[0]).toString(),
						"\n",
						endState.getPersistentTuples()[1]);
				break;
			}
			default: { 
				EngineLogger.logger.info("Saving  persistent tuple (3 or more) end state");
			}
			}
		}
		// End states are kept only once, so the list holds one entry per distinct outcome rather
		// than one per run.
		if (!isDuplicateState(endState))
			possibleEndStates.add(endState);
	}
	/**
	 * States count as duplicates only when all four categories match.
	 */
	private boolean isDuplicateState(TupleState endState) {
		for (TupleState ts : possibleEndStates) {
			boolean equiv = equivalentTupleState(endState.getInputTuples(), ts.getInputTuples());
			equiv = equiv && equivalentTupleState(endState.getPersistentTuples(), ts.getPersistentTuples());
			equiv = equiv && equivalentTupleState(endState.getTransientTuples(), ts.getTransientTuples());
			equiv = equiv && equivalentTupleState(endState.getTransportTuples(), ts.getTransportTuples());
			if (equiv)
				return true;
		}
		return false;
	}
	/**
	 * Two states match when both arrays are null, or when they have equal length and each position
	 * is either null on both sides or equal under the ITupleSet equals overload given that string.
	 */
	private static boolean equivalentTupleState(ITupleSet[] tuples1, ITupleSet[] tuples2) {
		if (tuples1 == null && tuples2 == null)
			return true;
		if (tuples1 == null || tuples2 == null)
			return false;
		if (tuples1.length != tuples2.length)
			return false;
		for (int i = 0; i < tuples1.length; i++) {
			ITupleSet set1 = tuples1[i];
			ITupleSet set2 = tuples2[i];
			if (set1 == null && set2 == null)
				continue;
			if (set1 == null || set2 == null)
				return false;
			if (!set1.equals(set2, "TOC_INTERNAL_"))
				return false;
		}
		return true;
	}
	
	/**
	 * Returns the live list, which the next top-level evaluateTupleRules clears.
	 */
	public List<TupleState> getEndStates() {
		return possibleEndStates;
	}

	@Override
	protected boolean isMonitoringEnabled() {
		return false;
	}

	@Override
	public synchronized ITupleStorage getTupleStorage() {
		// Created once on first use from DSMProperties; synchronization prevents two concurrent
		// callers from each creating an instance.
		if (tupleStorage == null)
			tupleStorage = new JDBCTupleStorage("engine",DSMProperties.instance().getProperties());
		return tupleStorage;
	}
}
