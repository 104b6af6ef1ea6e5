/*
 * Bean form of the shared data platform. Most constructors chain through the three-argument one
 * into the five-argument one, and both base-calling constructors replace a null storage with a new
 * in-memory BeanStorage. The bean calls wrap or unwrap payloads and delegate to the base class's
 * shareData, unshareData and getSharedData. newQueryResult makes the base class produce
 * BeanQueryResult objects.
 */
package com.ibm.watson.dsm.platform.beans;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.AbstractSharedDataPlatform;
import com.ibm.watson.dsm.platform.ApplicationDescriptor;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.SharedDataNotificationTrigger;
import com.ibm.watson.dsm.platform.messaging.IMessageReceiver;
import com.ibm.watson.dsm.platform.topology.IApplicationTopology;
import com.ibm.watson.dsm.platform.topology.IPhysicalTopologyMonitor;

import java.io.Serializable;
import java.util.List;

public class SharedBeanPlatform extends AbstractSharedDataPlatform<ISharedBeanDescriptor, ISharedBean, IBeanStorage, IBeanQuery, IBeanQueryResult, IBeanCondition, IBeanAction> implements ISharedBeanPlatform {

	
	public SharedBeanPlatform(IApplicationDescriptor appDesc, IBeanStorage dataStorage, IApplicationTopology appTopo, IPhysicalTopologyMonitor physTopoMonitor, IMessageReceiver msgReceiver, boolean enableMonitoring, boolean enablePolicy) {
		// A null storage is replaced by a new in-memory BeanStorage; appTopo is passed on as given.
		super(appDesc, dataStorage==null? new BeanStorage() : dataStorage, appTopo, physTopoMonitor, msgReceiver, enableMonitoring, enablePolicy);
	}


	/**
	 * Uses the base class's five-argument constructor, so the monitoring and policy settings are
	 * whatever that constructor sets.
	 */
	public SharedBeanPlatform(IApplicationDescriptor appDesc, IBeanStorage dataStorage, IApplicationTopology appTopo, IPhysicalTopologyMonitor physTopoMonitor, IMessageReceiver msgReceiver) {
		super(appDesc, dataStorage==null? new BeanStorage() : dataStorage, appTopo, physTopoMonitor, msgReceiver);
	}

	public SharedBeanPlatform(IApplicationDescriptor appDesc, IApplicationTopology appTopo, IBeanStorage dataStorage) {
		// Passes no physical topology monitor and no message receiver.
		this(appDesc,dataStorage, appTopo, null, null);
	}

	public SharedBeanPlatform(IApplicationDescriptor appDesc, IBeanStorage dataStorage) {
		// Passes a null topology, and storage still falls back to BeanStorage when null.
		this(appDesc,null,dataStorage);
	}
	public SharedBeanPlatform(String name, IBeanStorage dataStorage) {
		// Wraps the name in a new ApplicationDescriptor, with no topology.
		this(new ApplicationDescriptor(name),null,dataStorage);
	}
	public SharedBeanPlatform(String appName) {
		// Name-only form: a new descriptor, no topology and, since storage is null, a fresh
		// BeanStorage.
		this(new ApplicationDescriptor(appName),null,null);
	}
	public SharedBeanPlatform(IApplicationDescriptor appDesc) {
		this(appDesc,null,null);
	}
	public SharedBeanPlatform(IApplicationDescriptor appDesc, IApplicationTopology topo) {
		// Supplies a topology but null storage, so a new BeanStorage is used.
		this(appDesc,topo,null);
	}
	
	@Override
	public boolean shareBeanData(String name, Serializable obj) throws DSMException {
		// The descriptor pairs the base class's application field with the given name.
		ISharedBeanDescriptor desc = new SharedBeanDescriptor(this.application,name);
		ISharedBean sb = new SharedBean(desc,obj);
		return this.shareData(sb);
	}
	
	@Override
	protected IBeanQueryResult newQueryResult(IApplicationDescriptor appDesc, SharedDataNotificationTrigger trigger, List<ISharedBean> data) {
		return new BeanQueryResult(appDesc, trigger, data);
	}

	@Override
	public boolean unshareBeanData(String name) throws DSMException {
		// Delegates by name, and the result is whatever the base class reports.
		return unshareData(name);
	}

	@Override
	public Serializable getSharedBean(String name) throws DSMException {
		// Keeps the result only if it is an ISharedBean. Anything else, including null, gives
		// null, and so does a bean whose payload is null.
		Serializable sb = this.getSharedData(name);
		if(sb instanceof ISharedBean) {
			sb = ((ISharedBean)sb).getBean();
		}else {
			sb = null;
		}
		return sb;
	}
}
