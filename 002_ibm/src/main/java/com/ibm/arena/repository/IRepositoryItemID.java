package com.ibm.arena.repository;

import java.io.Serializable;

/** The unique identifier that is associated with a single entry in the context of a single 
 * repository instance. */
public interface IRepositoryItemID extends Serializable {

	/**
	 * Identifier text used when the ID was created.
	 */
	public String getIdentifier();
	
}
