package com.ibm.watson.dsm.platform.monitor;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.ApplicationDescriptor;
import com.ibm.watson.dsm.platform.beans.IBeanAction;
import com.ibm.watson.dsm.platform.beans.IBeanQuery;
import com.ibm.watson.dsm.platform.beans.IBeanQueryResult;
import com.ibm.watson.dsm.platform.beans.ISharedBean;
import com.ibm.watson.dsm.platform.beans.NamedBeanQuery;
import com.ibm.watson.dsm.platform.beans.SharedBeanPlatform;
import com.ibm.watson.dsm.platform.topology.TopologyRelationship;
import com.ibm.watson.dsm.platform.topology.physical.mcast.McastTopologyMonitor;

import java.util.List;

/**
 * Joins the monitoring application's topology as a peer of the {@link AbstractMonitoringServer}s
 * and passes the events they publish to an {@link IClientEventHandler}, keeping only the events
 * whose source is in the monitored namespace (all events for a null namespace).
 */
public abstract class AbstractMonitoringClient {

	private final SharedBeanPlatform platform;
	private final String monitoredNamespace;
	private final IClientEventHandler eventHandler;

	private final IBeanAction action = new IBeanAction() {
		public void action(List<ISharedBean> localData, List<IBeanQueryResult> remoteData, Object userData) {
			if (remoteData == null)
				return;
			for (IBeanQueryResult result : remoteData) {
				for (ISharedBean bean : result.getResults()) {
					if (bean.getBean() instanceof IMonitorEvent) {
						IMonitorEvent event = (IMonitorEvent) bean.getBean();
						if (monitoredNamespace == null
								|| monitoredNamespace.equals(event.getEventSource().getApplicationNamespace()))
							eventHandler.handleEvent(event);
					}
				}
			}
		}
	};

	protected AbstractMonitoringClient(String applicationName, String monitoredNamespace,
			McastTopologyMonitor topologyMonitor, IClientEventHandler eventHandler) {
		this.platform = new SharedBeanPlatform(new ApplicationDescriptor(applicationName), null, null,
				topologyMonitor, null, false, false);
		this.monitoredNamespace = monitoredNamespace;
		this.eventHandler = eventHandler;
	}

	public void start() throws DSMException {
		platform.start();
	}

	public void stop() throws DSMException {
		platform.stop();
	}

	/**
	 * Subscribes to the events of the reachable servers.
	 *
	 * @param filter the query selecting the event beans; null for every event
	 * @return the key to pass to {@link #removeListener(Object)}
	 */
	public Object addListener(IBeanQuery filter) {
		return platform.addRemoteDataListener(TopologyRelationship.Reachable,
				filter == null ? new NamedBeanQuery(AbstractMonitoringServer.EVENT_BEAN_NAME) : filter, action);
	}

	public boolean removeListener(Object key) {
		return platform.removeRemoteDataListener(key);
	}
}
