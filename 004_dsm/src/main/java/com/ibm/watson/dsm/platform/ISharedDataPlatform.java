package com.ibm.watson.dsm.platform;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.messaging.IMessage;
import com.ibm.watson.dsm.platform.messaging.IMessageListener;
import com.ibm.watson.dsm.platform.monitor.IPlatformEventServer;
import com.ibm.watson.dsm.platform.topology.IApplicationRegistration;
import com.ibm.watson.dsm.platform.topology.IPhysicalTopologyListener;
import com.ibm.watson.dsm.platform.topology.ITopologyMonitor;
import com.ibm.watson.dsm.platform.topology.TopologyRelationship;

import java.util.Collection;
import java.util.List;

/**
 * Entry point for sharing local data and querying, watching and messaging peers; the type
 * parameters tie storage, queries, conditions and actions to one data type.
 */
public interface ISharedDataPlatform<DESC extends ISharedDataDescriptor, DATA extends ISharedData<DESC>, STORAGE extends IDataStorage<DESC, DATA>,  QUERY extends IDataQuery<DESC, DATA>, QUERYRESULT extends IQueryResult<DESC, DATA>, CONDITION extends IDataCondition<DESC,DATA,QUERY,QUERYRESULT>, ACTION extends IDataAction<DESC, DATA, STORAGE, QUERYRESULT>>{

	/**
	 * Start the platform, acting as a peer to other instances
	 */
	public void start() throws DSMException;

	public boolean isStarted();
	
	/**
	 * Stop running
	 */
	public void stop() throws DSMException;

	/*
	 * 
	 * @return The Application Descriptor for this instance
	 */
	public IApplicationDescriptor getApplicationDescriptor();

	/**
	 * 
	 * @return the storage manager which manages local data
	 */
	STORAGE getDataStorage();
	
	/**
	 * Share the local bean based on name. If a DATA object with the same name exists (via same object from <code>getName()</code>), it will be replaced.
	 */
	public boolean shareData(DATA... beans) throws DSMException;
	
	/**
	 * Get the local bean corresponding to the name in the descriptor
	 */
	public DATA getSharedData(String name) throws DSMException;

	/**
	 * Remove the local bean if it exists in the list of local shared data.
	 */
	public boolean unshareData(DATA... beans) throws DSMException;
	
	/**
	 * Remove local data with the given bean names if present in the list of local shared data.
	 */
	public boolean unshareData(String... beanNames) throws DSMException;

	/*
	 * Get peers according to the provided criterion.
	 */
	Collection<IApplicationDescriptor> getPeers(IPeerSelector selector);
	
	/*
	 * Get peers according to one of the provided topological relationships
	 */
	Collection<IApplicationDescriptor> getPeers(TopologyRelationship... relationships);

	/**
	 * Bounds how long remote queries wait for peer replies, in milliseconds.
	 */
	public void setQueryTimeout(long msecTimeout);
	public long getQueryTimeout();
	
	/**
	 * Query remote data and return all matching data. The local data will not be queried or included in the return set.
	 * The condition may be stateful, so it may not be possible to use the same instance multiple times
	 * 
	 * @return The query results of the selected peers.
	 */
	List<? extends QUERYRESULT> queryRemoteData(IPeerSelector selector, QUERY dataQuery);

	/**
	 * Returns the selected peers whose data satisfies the condition.
	 */
	List<IApplicationDescriptor> isSatisfied(IPeerSelector selector, CONDITION condition) throws DSMException;

	/**
	 * Same as the selector form, but peers are chosen by one topological relationship.
	 */
	List<? extends QUERYRESULT> queryRemoteData(TopologyRelationship relationship, QUERY dataQuery);

	/**
	 * Queries peers in the relationship without a query object.
	 */
	List<? extends QUERYRESULT> queryRemoteData(TopologyRelationship relationship);

	List<IApplicationDescriptor> isSatisfied(TopologyRelationship relationship, CONDITION condition) throws DSMException;

	/**
	 * Set user data to be passed to IDataQuery isQueryMatch method on a query
	 * 
	 * @param userData An opaque payload intended for application-specific use
	 */
	public void setUserQueryData(Object userData);
	
	/**
	 * Each addRemoteDataListener returns an opaque handle; keep it, since removeRemoteDataListener
	 * takes that handle to unregister.
	 */
	public Object addRemoteDataListener(IPeerSelector peerSelector, CONDITION condition, ACTION action);
	
	public Object addRemoteDataListener(IPeerSelector peerSelector, QUERY query, ACTION action);

	public Object addRemoteDataListener(TopologyRelationship relationship, CONDITION condition, ACTION action);

	/**
	 * Listener variant with neither query nor condition, firing the action for the relationship's
	 * peers.
	 */
	public Object addRemoteDataListener(TopologyRelationship relationship, ACTION action);

	public Object addRemoteDataListener(TopologyRelationship relationship, QUERY query, ACTION action);

	public boolean removeRemoteDataListener(Object listener);

	public boolean addTopologyListener(IPhysicalTopologyListener listener);

	public boolean removeTopologyListener(IPhysicalTopologyListener listener);

	/**
	 * Returns whether the message was sent to the given application.
	 */
	public boolean sendMessage(IApplicationDescriptor application, IMessage message) throws DSMException;
	
	public boolean addMessageListener(IMessageListener listener);
	
	public boolean removeMessageListener(IMessageListener listener);
	
	/**
	 * Set the query handling policy.
	 */
	public void setSharingPolicy(Object policy);

	/**
	 * Lists the relationships this instance has with the given application.
	 */
	Collection<TopologyRelationship> getTopologicalRelationships(IApplicationDescriptor app);
	  

	/**
	 * The implementation uses a mechanism for routing messages to/from peers.
	 * This method exposes the platform's routing interface, which is implementation specific.
	 * 
	 * @return Returns an interface which can be used to discover a peer's status and send and receive messages to a peer. 
	 * Returns null if the peer can't be found.
	 */
	public IApplicationRegistration getRegistration(IApplicationDescriptor app);

	/**
	 * Exposes the monitor that peer selectors consult to find reachable peers.
	 */
	public ITopologyMonitor getTopologyMonitor();

	public boolean isMonitoringEnabled();

	public IPlatformEventServer getPlatformEventLogger();

}
