/*
 * Defines three fixed sets of topology relationship kinds, one each for mesh, tree and chain
 * topologies, and exposes them as shared static instances. Every set includes Controller; mesh
 * adds Neighbor, tree adds Parent and Child, and chain adds LeftNeighbor and RightNeighbor.
 */
package com.ibm.watson.dsm.platform.topology;

public class SupportedTopologyRelationships {
	
	private static TopologyRelationship[] mesh = new TopologyRelationship[]
	                                                   { TopologyRelationship.Controller,TopologyRelationship.Neighbor };
	private static TopologyRelationship[] tree = new TopologyRelationship[]
	                                                   { TopologyRelationship.Controller,
														TopologyRelationship.Parent,
														TopologyRelationship.Child };
	private static TopologyRelationship[] chain = new TopologyRelationship[]
	                                                   { TopologyRelationship.Controller,
														TopologyRelationship.LeftNeighbor,
														TopologyRelationship.RightNeighbor };
	
	public static SupportedTopologyRelationships MeshTopology = new SupportedTopologyRelationships(mesh);
	public static SupportedTopologyRelationships TreeTopology = new SupportedTopologyRelationships(tree);
	public static SupportedTopologyRelationships ChainTopology = new SupportedTopologyRelationships(chain);
	
	TopologyRelationship[] relations;
	
	/**
	 * Copies the given elements into a new array, so later writes to the caller's array do not
	 * show through here; a null argument leaves relations null.
	 */
	protected SupportedTopologyRelationships(TopologyRelationship[] names){
		
		if (names != null){
			relations = new TopologyRelationship[names.length];
			for (int i=0; i<names.length;i++){
				relations[i] = names[i];
			}
		}
		
	}
	
	

}
