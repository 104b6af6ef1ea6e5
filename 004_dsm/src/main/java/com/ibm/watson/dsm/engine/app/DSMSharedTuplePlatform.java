package com.ibm.watson.dsm.engine.app;

import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.SharedDataNotificationTrigger;
import com.ibm.watson.dsm.platform.messaging.IMessageReceiver;
import com.ibm.watson.dsm.platform.topology.IApplicationTopology;
import com.ibm.watson.dsm.platform.topology.IPhysicalTopologyMonitor;
import com.ibm.watson.dsm.platform.tuples.IRWLockedTupleStorage;
import com.ibm.watson.dsm.platform.tuples.ITupleSet;
import com.ibm.watson.dsm.platform.tuples.SharedTuplePlatform;

/**
 * The tuple platform of a {@link DSMEngine}, over the engine's read/write locked storage.
 */
public class DSMSharedTuplePlatform extends SharedTuplePlatform {

	public DSMSharedTuplePlatform(IApplicationDescriptor appDesc, IRWLockedTupleStorage storage,
			IApplicationTopology appTopo, IPhysicalTopologyMonitor physTopoMonitor, IMessageReceiver msgReceiver) {
		super(appDesc, storage, appTopo, physTopoMonitor, msgReceiver);
	}

	/**
	 * Notifies the subscribers whose queries match the given tuple sets.
	 */
	public void sendDataToSubscribers(ITupleSet... data) {
		notifySubscribers(SharedDataNotificationTrigger.Updated, data);
	}
}
