package com.ibm.watson.pml.repository;

import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.pep.IPEPDescriptor;

/**
 * PEP descriptors looked up by name; several entries may share one name, hence the array.
 */
public interface IPEPRepository extends IPMLRepository<IPEPDescriptor> {
	/**
	 * Retrieves private repository identifiers of the added PEP(s)
	 * @param pepName Name of PEP
	 * @return Repository entry identifiers of the PEP. If there is no PEP by the specified name, null is returned.
	 * @throws PMLException 
	 */
	public IRepositoryEntryID[] getByName(String pepName) throws PMLException;
}
