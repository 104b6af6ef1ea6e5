package com.ibm.watson.dsm.services.gaian;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.ApplicationDescriptor;
import com.ibm.watson.dsm.platform.topology.TopologyRelationship;
import com.ibm.watson.dsm.platform.tuples.ISharedTuplePlatform;
import com.ibm.watson.dsm.platform.tuples.ITuple;
import com.ibm.watson.dsm.platform.tuples.ITupleQueryResult;
import com.ibm.watson.dsm.platform.tuples.ITupleSet;
import com.ibm.watson.dsm.platform.tuples.NamedTupleQuery;
import com.ibm.watson.dsm.platform.tuples.SharedTuplePlatform;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class used to read the opinion data of the opinion managers on reachable nodes.
 */
public class GaianOpinionReader {

	ISharedTuplePlatform platform = null;
	
	public GaianOpinionReader() throws DSMException {
		// No instance ID is given, only the opinion manager namespace, so this reader is used to
		// query the nodes in that namespace.
		platform = new SharedTuplePlatform(new ApplicationDescriptor(GaianOpinionManager.NameSpace));
		platform.start();
	}
	
	/**
	 * Get data for all reachable opinion managers
	 * @return- a Map AA of opinions held by the collected DSM nodes.
	 *          The key for AA is the DSM node that is reporting the opinion sets.
	 *          The Map of the returned value is a 2-level list where the inner key is a target node name and the
	 *          value is the opinion on that target as held by the node reported in the top level key value.
	 * @throws DSMException
	 */
	public Map<String, Map<String,Double>> getAllOpinions() throws DSMException {
		Map<String,Map<String,Double>> opinions = new HashMap<String,Map<String,Double>>();
		// Each result stands for one reachable node and is expected to hold at most one tuple set.
		List<? extends ITupleQueryResult> results = platform.queryRemoteData(TopologyRelationship.Reachable, new NamedTupleQuery(GaianOpinionManager.OUTPUT_OPINION_TABLE_NAME));
		for(ITupleQueryResult qr: results) {
			List<ITupleSet> setlist = qr.getResults();
			if(setlist.size() > 1) throw new RuntimeException("Did not expect more than one tuple set");
			if(setlist.size() == 1) {
				// there is actually a set in the result
				Map<String,Double> nodesOpinions = new HashMap<String,Double>();
				ITupleSet tset = setlist.get(0);
				for(ITuple t: tset) {
					String aboutNode = t.get(GaianOpinionManager.OUTPUT_NODE_COLUMN_INDEX).getValueAsString();
					Double score = Double.valueOf(t.get(GaianOpinionManager.OUTPUT_OPINION_COLUMN_INDEX).getValueAsString());
					nodesOpinions.put(aboutNode, score);
				}
				// Nodes with no opinions are left out, so an empty map means no reachable node
				// reported any.
				if(nodesOpinions.size() > 0) {
					String nodeID = qr.getSource().getInstanceID(); // this is the instance ID for the source node
					opinions.put(nodeID, nodesOpinions);
				}
			}
		}
		return opinions;
	}
	
	@Override
	public void finalize() {
		try {
			this.platform.stop();
		} catch (DSMException e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) {
		try {
			GaianOpinionReader gov = new GaianOpinionReader();
			Map<String, Map<String,Double>> op;
			// Polls with no delay until at least one node reports opinions; it never ends if none
			// do.
			do {
				op = gov.getAllOpinions();
			} while(op.size() == 0);
			System.out.println(op);
		} catch (DSMException e) {
			e.printStackTrace();
		}
	}
	
}
