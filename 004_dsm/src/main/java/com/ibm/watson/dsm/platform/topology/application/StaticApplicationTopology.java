package com.ibm.watson.dsm.platform.topology.application;

import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.topology.IApplicationTopology;
import com.ibm.watson.dsm.platform.topology.IPhysicalTopology;
import com.ibm.watson.dsm.platform.topology.TopologyRelationship;

import java.util.Collection;

/**
 * Peer and relationship lookups are meant to come from a topology given up front, not from the
 * physical topology.
 */
public class StaticApplicationTopology implements IApplicationTopology {
	
	/**
	 * Build the topology from a file containing the topology
	 * 
	 * @param filename
	 */
	public StaticApplicationTopology(String filename) {
		// TODO:  read in a static topology
	}
	
	public StaticApplicationTopology() {
		
	}
	
	/**
	 * Determine the peers that are related to a given descriptor
	 * 
	 * @param app
	 * @param topo
	 * @param physTopo
	 * @return Set of peers of the specified application descriptor
	 */
	public Collection<IApplicationDescriptor> getApplicationPeers(IApplicationDescriptor app, TopologyRelationship topo, IPhysicalTopology physTopo) {
		return null;
	}

	/**
	 * Get the relationships between two application descriptors
	 * 
	 * @param wrt
	 * @param to
	 * @param physTopo
	 */
	public Collection<TopologyRelationship> getRelationships(IApplicationDescriptor wrt, IApplicationDescriptor to,
			IPhysicalTopology physTopo) {
		// TODO:  establish relationship of two application descriptor components
		return null;
	}
	
	public void addChildren(IApplicationDescriptor parent, IApplicationDescriptor ...children) {
		
	}

	public void addChain(IApplicationDescriptor ...nodes) {
		
	}
	
	public void addConnections(IApplicationDescriptor... nodes) {

	}
};
