package com.ibm.watson.dsm.services.gaian;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.DSMLogger;
import com.ibm.watson.dsm.engine.IRuleEngine;
import com.ibm.watson.dsm.platform.ApplicationDescriptor;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.topology.IPhysicalTopologyMonitor;
import com.ibm.watson.dsm.platform.topology.application.UnstructuredTopology;
import com.ibm.watson.dsm.platform.topology.physical.mcast.McastTopologyMonitor;
import com.ibm.watson.dsm.platform.tuples.ColumnDescriptor;
import com.ibm.watson.dsm.platform.tuples.IColumnDescriptor;
import com.ibm.watson.dsm.platform.tuples.IReadOnlyTupleStorage;
import com.ibm.watson.dsm.platform.tuples.ITuple;
import com.ibm.watson.dsm.platform.tuples.ITupleEntry;
import com.ibm.watson.dsm.platform.tuples.ITupleSet;
import com.ibm.watson.dsm.platform.tuples.ITupleSetDescriptor;
import com.ibm.watson.dsm.platform.tuples.Tuple;
import com.ibm.watson.dsm.platform.tuples.TupleEntryType;
import com.ibm.watson.dsm.platform.tuples.TupleSet;
import com.ibm.watson.dsm.platform.tuples.TupleSetDescriptor;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An instance of the opinion manager that runs inside a single DSM application deployed to a member node of a Gaian network.
 * 
 * Observations are stored in the my_observations table and opinions are read from the standard output table ('my_opinions'),
 * both of which must be defined in the rules file.
 */
public class GaianOpinionManager {

	public static final String NameSpace = "GaianOpinionMonitor";

	public static final String INPUT_OBSERVATION_TABLE_NAME = "my_observations";
	public static final String OUTPUT_OPINION_TABLE_NAME = "my_opinions";
	
	private final static String GOM_DEMO_MODE_ENV_VAR = "GOM_DEMO_MODE";

	static final String INPUT_RESET_TABLE_NAME = "reset";
	static final String INPUT_RESET_COLUMN_NAME = "anything";
	
	/**
	 * These indexes must agree with the column order validated in start(): node first, then
	 * opinion.
	 */
	static int INPUT_NODE_COLUMN_INDEX = 0;
	static int INPUT_OPINION_COLUMN_INDEX = 1;
	
	static int OUTPUT_NODE_COLUMN_INDEX = 0;
	static int OUTPUT_OPINION_COLUMN_INDEX = 1;
	
	static String INPUT_NODE_COLUMN_NAME = "node";
	static String INPUT_OPINION_COLUMN_NAME = "opinion";	

	
    IRuleEngine dsmEngine;
    
	/**
	 * Create a gaian aware opinion manager
	 * @param nodeID string representing identifier of the opinion manager
	 * @param rulesFile the file containing logic to run (tables, indexes, aggregation rules, etc...)
	 * @param gdbInfo provider of the Gaian neighbor information
	 * @throws IOException
	 * @throws DSMException
	 */
	public GaianOpinionManager(String nodeID, String rulesFile, INeighborProvider gdbInfo) throws IOException, DSMException {
		IPhysicalTopologyMonitor pt;
		// Setting GOM_DEMO_MODE to any value, even an empty one, switches to a multicast monitor
		// that does not restrict peers to Gaian neighbors.
		if(System.getenv(GOM_DEMO_MODE_ENV_VAR) == null) {
			DSMLogger.logger.info("Creating neighbor-only opinion manager with id: "+nodeID+" using rules file "+rulesFile);
			pt = new GaianNeighborOnlyTopologyMonitor(gdbInfo);
		} else {
			DSMLogger.logger.info("Creating global (DEMO) opinion manager with id: "+nodeID+" using rules file "+rulesFile);
			pt = new McastTopologyMonitor(false);
		}
		this.dsmEngine = new GaianRuleEngine(new ApplicationDescriptor(NameSpace, nodeID),
											 new UnstructuredTopology(), 
											 pt, 
											 rulesFile);
	}
	
	public void start() throws DSMException {
		DSMLogger.logger.info("Starting opinion manager with id: "+this.dsmEngine.getApplicationDescriptor());
		// Validation runs only after the engine has started, since the table descriptors come from
		// the loaded rules file.
		this.dsmEngine.start();

		// check that the rules file has columns that we are expecting
		validateTable(INPUT_OBSERVATION_TABLE_NAME, TupleEntryType.String, TupleEntryType.Double);
		// The output table needs exactly three columns: node as String, opinion as Double, and a
		// Timestamp.
		validateTable(OUTPUT_OPINION_TABLE_NAME, TupleEntryType.String, TupleEntryType.Double, TupleEntryType.Timestamp);
		
		// make sure indexes match those defined in the rules file
		validateIndex(INPUT_OBSERVATION_TABLE_NAME, INPUT_NODE_COLUMN_INDEX, TupleEntryType.String);
		validateIndex(INPUT_OBSERVATION_TABLE_NAME, INPUT_OPINION_COLUMN_INDEX, TupleEntryType.Double);
		validateIndex(OUTPUT_OPINION_TABLE_NAME, OUTPUT_NODE_COLUMN_INDEX, TupleEntryType.String);
		validateIndex(OUTPUT_OPINION_TABLE_NAME, OUTPUT_OPINION_COLUMN_INDEX, TupleEntryType.Double);
	}
	
	/**
	 * Checks one column's type, but a colIndex past the last column throws
	 * IndexOutOfBoundsException instead of a DSMException.
	 */
	private void validateIndex(String tableName, int colIndex, TupleEntryType colType) throws DSMException {
		IReadOnlyTupleStorage storage = this.dsmEngine.getReadOnlyTupleStorage();
		ITupleSetDescriptor desc = storage.getDescriptor(this.dsmEngine.getApplicationDescriptor(), tableName);
		if(desc == null) throw new DSMException("Rules file does not contain table "+tableName);
		String err;
		List<IColumnDescriptor> cols = desc.getColumns();
		IColumnDescriptor cd;
		cd = cols.get(colIndex);
		if(!cd.getType().isAssignableFrom(colType)) {
			err = "Column "+cd.getName()+" in table "+tableName+" is not type compatible with "+colType; 
			throw new DSMException(err);
		}
	}
	
	/**
	 * The column count must match exactly; each declared type must be assignable from the expected
	 * type, in order.
	 */
	private void validateTable(String tableName, TupleEntryType... colTypes) throws DSMException {
		IReadOnlyTupleStorage storage = this.dsmEngine.getReadOnlyTupleStorage();
		ITupleSetDescriptor desc = storage.getDescriptor(this.dsmEngine.getApplicationDescriptor(), tableName);
		if(desc == null) throw new DSMException("Rules file does not contain table "+tableName);
		String err;
		List<IColumnDescriptor> cols = desc.getColumns();
		if(cols.size() != colTypes.length) {
			err = "Expected "+colTypes.length+" columns in table "+tableName;
			throw new DSMException(err);
		}
		for(int i = 0; i < colTypes.length; i++) {
			IColumnDescriptor cd = cols.get(i);
			if(!cd.getType().isAssignableFrom(colTypes[i])) {
				err = "Column "+cd.getName()+" in table "+tableName+" is not type compatible with "+colTypes[i]; 
				throw new DSMException(err);
			}
		}
	}

	public void stop() throws DSMException {
		DSMLogger.logger.info("Stopping opinion manager with id: "+this.dsmEngine.getApplicationDescriptor());
		this.dsmEngine.stop();
	}

	/**
	 * Return a map of the opinions that this opinion manager has collected.
	 * @return map of node IDs to opinions, or null if the opinions could not be read
	 */
	public Map<String,Double> getOpinions() {
		// Later rows for the same node overwrite earlier ones in the map.
		Map<String,Double> retMap = new HashMap<String,Double>();
		try {
			ITupleSet opinions = this.dsmEngine.getTuples(OUTPUT_OPINION_TABLE_NAME);
			for(ITuple t: opinions) {
				ITupleEntry nodeEntry = t.get(OUTPUT_NODE_COLUMN_INDEX);
				String nodeID = nodeEntry.getValueAsString();
				ITupleEntry opinionEntry = t.get(OUTPUT_OPINION_COLUMN_INDEX);
				double opinion = Double.parseDouble(opinionEntry.getValueAsString());
				retMap.put(nodeID, new Double(opinion));
			}
			return retMap;
		} catch (DSMException e) {
			e.printStackTrace();
		}
		// Reached only after a DSMException, so callers must handle null as distinct from an empty
		// map.
		return null;
	}

	/**
	 * Store an opinion about an observed node for the DSM node assigned to this opinion manager.
	 * The opinion must be in the range -1 to 1 (inclusive).
	 * @param nodeID
	 * @param observationOpinion
	 */
	public void setObservation(String nodeID, double observationOpinion) {
		DSMLogger.logger.info("Setting observation of node "+nodeID+" to "+observationOpinion+" on node: "+this.dsmEngine.getApplicationDescriptor());
		// don't validate that node has been observed before.  Could be going from 0 to some value.
		if(observationOpinion < -1.0 || observationOpinion > 1.0) throw new RuntimeException("opinion value "+observationOpinion+" is not in range");
		try {
			ITuple row = new Tuple(nodeID, observationOpinion);
			this.dsmEngine.addTuples(INPUT_OBSERVATION_TABLE_NAME, row);
		} catch (DSMException e) {
			// Storage failures are printed and rethrown unchecked, so the caller learns the
			// observation was not stored.
			e.printStackTrace();
			throw new RuntimeException("Error storing observation of node "+nodeID, e);
		}
	}
	
	/**
	 * Wrap the input opinion in a tuple that is correctly formatted for sending to a peer
	 * @param sendingInstanceID the instance ID sending the opinion
	 * @param observedNodeID the node (or system service) that was observed
	 * @param score the opinion about observedNodeID that sendingInstanceID reports
	 * @return a ITupleSet identifying a new row set
	 */
	public static ITupleSet createObservation(String sendingInstanceID, String observedNodeID, double score) {
	    // The descriptor uses the sender's instance ID and the observation table's column names
	    // and types, matching what start() validates.
	    IApplicationDescriptor appDesc = new ApplicationDescriptor(GaianOpinionManager.NameSpace, sendingInstanceID);
	    IColumnDescriptor col1 = new ColumnDescriptor(GaianOpinionManager.INPUT_NODE_COLUMN_NAME, TupleEntryType.String);
	    IColumnDescriptor col2 = new ColumnDescriptor(GaianOpinionManager.INPUT_OPINION_COLUMN_NAME, TupleEntryType.Double);
	    ITupleSetDescriptor td = new TupleSetDescriptor(appDesc, GaianOpinionManager.INPUT_OBSERVATION_TABLE_NAME, col1, col2);
	    ITuple tuple;
		try {
			tuple = new Tuple(observedNodeID, score);
		} catch (DSMException e) {
			throw new RuntimeException("Unexpected error creating tuple from string and double", e);
		}
	    ITupleSet tset = new TupleSet(td, tuple);
	    return tset;
	}
	
	/**
	 * Builds a one-row set for the reset table whose single value is the column name itself.
	 */
	public static ITupleSet createReset(String senderInstanceID) {
	    IApplicationDescriptor appDesc = new ApplicationDescriptor(GaianOpinionManager.NameSpace, senderInstanceID);
	    IColumnDescriptor col1 = new ColumnDescriptor(GaianOpinionManager.INPUT_RESET_COLUMN_NAME, TupleEntryType.String);
	    ITupleSetDescriptor td = new TupleSetDescriptor(appDesc, GaianOpinionManager.INPUT_RESET_TABLE_NAME, col1);
	    ITuple tuple;
		try {
			tuple = new Tuple(GaianOpinionManager.INPUT_RESET_COLUMN_NAME);
		} catch (DSMException e) {
			throw new RuntimeException("Unexpected error creating tuple from string", e);
		}
	    ITupleSet tset = new TupleSet(td, tuple);
	    return tset;
	}

}
