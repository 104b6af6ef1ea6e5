/*
 * Answers topology queries straight from the inherited registry. Every registration in an
 * application's namespace counts as both neighbor and reachable peer, and the destination is
 * always its own next hop. Listener calls store nothing and report success, and the monitoring
 * interval is fixed at 100 and cannot be changed.
 */
package com.ibm.watson.dsm.platform.topology.physical;

import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.topology.IApplicationRegistration;
import com.ibm.watson.dsm.platform.topology.IPhysicalTopologyListener;
import com.ibm.watson.dsm.platform.topology.IPhysicalTopologyMonitor;
import com.ibm.watson.dsm.platform.topology.registry.InternalRegistry;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 *  This class extends the external physical topology monitor interface with operations used by the internal registry.
 *  */
public class InternalPhysicalTopoMonitor extends InternalRegistry implements IPhysicalTopologyMonitor
{
	private static InternalPhysicalTopoMonitor singleton = null;
	
	/**
	 * Get the singleton instance of the InternalPhysicalTopologyMonitor.
	 * 
	 * @return the instance
	 */
	public static synchronized InternalPhysicalTopoMonitor getInstance() {
		// The lock on getInstance ensures concurrent first calls create only one instance.
		if( singleton == null ) {
			singleton = new InternalPhysicalTopoMonitor();
		}
		return singleton;
	}
	
	public boolean addPeerListener(IApplicationDescriptor app, IPhysicalTopologyListener l)
	{
		// Listeners are not kept, so this monitor never calls them back.
		return true;
	}
	
	public int getMonitoringInterval()
	{
		return 100;
	}
	
	public void setMonitoringInterval( int msec )
	{
	}
	
	public boolean removePeerListener(IApplicationDescriptor app,
							IPhysicalTopologyListener l)
	{
		return true;
	}
	
	public Set<IApplicationDescriptor> getNeighborPeers( IApplicationDescriptor app )
	{
		// Gathers the descriptor of each registration the inherited getRegistrations returns for
		// app's namespace. The HashSet drops descriptors that are equal.
		Collection<IApplicationRegistration> regs = super.getRegistrations( app.getApplicationNamespace() );
		Set<IApplicationDescriptor> apps = new HashSet<IApplicationDescriptor>();
		Iterator<IApplicationRegistration> iter = regs.iterator();
		while( iter.hasNext() )
		{
			IApplicationRegistration creg = (IApplicationRegistration)iter.next();
			apps.add( creg.getApplicationDescriptor() );
		}
		return apps;
	}
	
	public IApplicationDescriptor getNextHop( IApplicationDescriptor src,
											  IApplicationDescriptor dest )
	{
		// Every known destination is treated as directly reachable in one hop.
		return dest;
	}
	
	public Set<IApplicationDescriptor> getReachablePeers( IApplicationDescriptor app )
	{
		// Neighbors and reachable peers are the same set here.
		return getNeighborPeers( app );
	}
	
	public Set<IApplicationDescriptor> getReachablePeers( IApplicationDescriptor app, int hops )
	{
		// The hop count is ignored; all peers are returned.
		return getReachablePeers( app );
	}
	
	/** An alias for getInstance(). */
	public static InternalPhysicalTopoMonitor instance()
	{
		// Shares the single instance created by getInstance.
		return getInstance();
	}
	
}
