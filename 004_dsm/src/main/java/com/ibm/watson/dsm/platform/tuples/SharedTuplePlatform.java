/*
 * Binds the generic shared data platform to tuple sets. When no storage is given, it supplies a
 * JDBC tuple storage configured from the DSM properties. The shorter constructors fill in defaults
 * and pass down to the five-argument one. Appending or removing tuples writes to storage first and
 * then notifies subscribers with an Updated or Removed trigger.
 */
package com.ibm.watson.dsm.platform.tuples;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.DSMProperties;
import com.ibm.watson.dsm.platform.AbstractSharedDataPlatform;
import com.ibm.watson.dsm.platform.ApplicationDescriptor;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.QueryResult;
import com.ibm.watson.dsm.platform.SharedDataNotificationTrigger;
import com.ibm.watson.dsm.platform.messaging.IMessageReceiver;
import com.ibm.watson.dsm.platform.topology.IApplicationTopology;
import com.ibm.watson.dsm.platform.topology.IPhysicalTopologyMonitor;
import com.ibm.watson.dsm.platform.topology.application.UnstructuredTopology;
import com.ibm.watson.dsm.platform.tuples.storage.JDBCTupleStorage;

import java.util.List;

/**
 * Shared data platform for tuple sets; defaults to JDBC storage when none is given
 * 
 */
public class SharedTuplePlatform extends AbstractSharedDataPlatform<ITupleSetDescriptor, ITupleSet, ITupleStorage, ITupleQuery, ITupleQueryResult, ITupleCondition, ITupleAction> implements ISharedTuplePlatform {

	public SharedTuplePlatform(IApplicationDescriptor appDesc, 
								ITupleStorage dataStorage, 
								IApplicationTopology appTopo, 
								IPhysicalTopologyMonitor physTopoMonitor, 
								IMessageReceiver msgReceiver) {
		// A null storage is replaced with a JDBCTupleStorage built from the global DSMProperties.
		// Every constructor chain ends here, so the base class always receives a storage.
		super(appDesc, 
			  dataStorage != null ? dataStorage : new JDBCTupleStorage(DSMProperties.instance().getProperties()),
			  appTopo, 
			  physTopoMonitor, 
			  msgReceiver);
	}
	
	public SharedTuplePlatform(IApplicationDescriptor appDesc, 
								IApplicationTopology appTopo,
								ITupleStorage dataStorage) {
		// The physical topology monitor and message receiver are passed on as null.
		this(appDesc,dataStorage, appTopo, null, null);
	}
	public SharedTuplePlatform(IApplicationDescriptor appDesc, ITupleStorage dataStorage) {
		// The topology is passed as null here, while the name-based constructor below supplies an
		// UnstructuredTopology.
		this(appDesc, null, dataStorage);
	}
	public SharedTuplePlatform(String name,ITupleStorage dataStorage) {
		this(new ApplicationDescriptor(name),new UnstructuredTopology(), dataStorage);
	}
	public SharedTuplePlatform(String namespace) {
		// Chain for a bare namespace: it becomes an ApplicationDescriptor, the topology is null,
		// and the null storage becomes JDBC storage in the main constructor.
		this(new ApplicationDescriptor(namespace));
	}
	public SharedTuplePlatform(IApplicationDescriptor appDesc) {
		this(appDesc,null);
	}

	/**
	 * Gives the generic QueryResult the ITupleQueryResult type; newQueryResult below is the
	 * factory the base class calls to build it.
	 */
	private class TupleQueryResult extends QueryResult<ITupleSetDescriptor, ITupleSet> implements ITupleQueryResult {

		public TupleQueryResult(IApplicationDescriptor appDesc, SharedDataNotificationTrigger trigger, List<ITupleSet> results) {
			super(appDesc, trigger, results);
		}

	}

	@Override
	protected ITupleQueryResult newQueryResult(IApplicationDescriptor appDesc,
			SharedDataNotificationTrigger trigger, List<ITupleSet> data) {
		return new TupleQueryResult(appDesc,trigger,data);
	}
	@Override
	public boolean appendTuples(ITupleSet tupleSet) throws DSMException {
		boolean r = dataStorage.append(getApplicationDescriptor(), tupleSet);
		// Subscribers are notified once append returns, whether it returned true or false; if
		// append throws, no notification is sent.
		notifySubscribers(SharedDataNotificationTrigger.Updated, tupleSet);
		return r;
	}
	@Override
	public boolean removeTuples(ITupleSet tupleSet) throws DSMException {
		boolean r = dataStorage.delete(getApplicationDescriptor(), tupleSet);
		// Same ordering as appendTuples, with the Removed trigger after the delete returns.
		notifySubscribers(SharedDataNotificationTrigger.Removed, tupleSet);
		return r;
	}

}
