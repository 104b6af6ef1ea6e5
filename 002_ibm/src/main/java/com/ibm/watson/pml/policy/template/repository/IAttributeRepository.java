package com.ibm.watson.pml.policy.template.repository;

import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.policy.template.IAttribute;
import com.ibm.watson.pml.policy.template.IMacroDeclaration;
import com.ibm.watson.pml.repository.IPMLRepository;
import com.ibm.watson.pml.repository.IRepositoryEntryID;

/**
 * Repository of attributes that adds lookup of entry IDs by name and lookup of the attribute a
 * macro declaration references.
 */
public interface IAttributeRepository extends IPMLRepository<IAttribute>{
	public IRepositoryEntryID[] getByName(String name)  throws PMLException;
	public IAttribute get(IMacroDeclaration macro)  throws PMLException;
}
