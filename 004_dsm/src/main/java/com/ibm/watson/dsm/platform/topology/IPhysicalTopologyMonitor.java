package com.ibm.watson.dsm.platform.topology;

import com.ibm.watson.dsm.platform.IApplicationDescriptor;

/**
 * API for monitoring how platform components and clients are laid out across
 * the actual, physical runtime environment, such as with a cluster of machines,
 * or a set of NUMA partitions in a giant machine or a virtualized cluster.
 * 
 * Monitors will figure out who should be a neighbor among each other as they
 * track who is where. Given all this knowledge, they are able to
 * find routes among the different peers as well assist in supporting NDN routing.
 * 
 *  
 */
public interface IPhysicalTopologyMonitor extends IPhysicalTopology
{
	/**
	 * The monitor will routinely make sure everyone has an updated sense of
	 * who is where based on some assumption of a hearbeat check. The
	 * getMonitoringInterval() is the sleep interval between the attempts.
	 * <p>
	 * Note this queries the underlying monitor, in case there is some
	 * implementation for which it is tied to a lower level. In fact, the
	 * default implementation uses the next-door network monitor for that purpose.
	 * @return 0 means no monitoring
	 * @throws IllegalStateException if the monitor isnt running
	 */
	public int getMonitoringInterval();
	
	/**
	 * The monitor will routinely make sure everyone has an updated sense of
	 * who is where based on some assumption of a hearbeat check. The
	 * getMonitoringInterval() is the sleep interval between the attempts.
	 * <p>
	 * In effect, this sets the property for the underlying monitor when
	 * using the default implementation.
	 * @param ms interval to use.
	 * @throws IllegalStateException if the monitor isnt running
	 */
	public void setMonitoringInterval(int ms);
	
	/**
	 * Add a listener for the state information associated with the given peer.
	 * A null peer means any of the others posting info.
	 * 
	 * @param peer of interest; anyone if null
	 * @throws IllegalStateException if the monitor is not running.
	 */
	public boolean addPeerListener(IApplicationDescriptor peer, IPhysicalTopologyListener listener);
	
	/**
	 * Remove the indicated listener
	 * 
	 * @param listener to remove
	 * @throws IllegalStateException if the monitor is not running.
	 */
	public boolean removePeerListener(IApplicationDescriptor peer, IPhysicalTopologyListener listener);
}
