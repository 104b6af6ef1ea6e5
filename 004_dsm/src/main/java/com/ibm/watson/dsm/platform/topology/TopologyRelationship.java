package com.ibm.watson.dsm.platform.topology;

/**
 * Relationships are read with respect to one application, so Parent and Child, and LeftNeighbor
 * and RightNeighbor, are mirror pairs.
 */
public enum TopologyRelationship {
	
	Reachable,		// Applications are physical "peers"
	Neighbor, 		// Applications are adjacent in an application topology, undirected topology (e.g. mesh)
	
	Parent,			// Applications are parent--child or predecessor--successor in an application topology, directed topology
	Child,
	
	LeftNeighbor,	// Applications are adjacent in a 1-D application topology (e.g. chain), directed topology
	RightNeighbor, 
	
	/**
	 * Used in every predefined topology shape in SupportedTopologyRelationships.
	 */
	Controller, 	// Application is "above" in a hierarchical application topology, directed topology
	

}
