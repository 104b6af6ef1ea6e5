package com.ibm.watson.pml.repository;

import java.io.Serializable;

/**
 * Represents an identifier "private" to a repository. Can be passed to the
 * {@link IPolicyRepository#get(IRepositoryEntryID[])} methods for quick retrieval.
 * At runtime, it can be assumed constant for identical policies in the repository.
 * Should support serialization so that retrieved policies can be passed between executions of a system.
 */
public interface IRepositoryEntryID extends Serializable {

	/**
	 * Returns identifier of the entry. Enough information to know that two entries from this (as identified via equals(Object))
	 * maps to the same entry. These should be user readable (human-readable). Strings returned should be all UTF-8.
	 * 
	 * @return identifier
	 */
	public String getIdentifier();

	/**
	 * Retrieves the repository identifier that created this entry.
	 * @return The policy repository ID
	 */
	public String getRepositoryID();
	
}
