package com.ibm.watson.pml.repository.irepository;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.arena.repository.IRepository;
import com.ibm.watson.pml.pep.IPEPDescriptor;
import com.ibm.watson.pml.repository.IPEPRepository;

import java.io.File;

public class PEPRepository
		extends AbstractNamedItemRepositoryProxy<IPEPDescriptor>
		implements IPEPRepository {
	
	/**
	 * Create a repo proxy with a given repo
	 * @param rep
	 */
	public PEPRepository (IRepository rep) {
		super(rep);
	}
	
	/**
	 * Create a repo proxy backed by a filed repo in the given directory
	 * @param path
	 * @param id
	 */
	public PEPRepository (File path, String id) {
		super (path, id);
	}
	
	/**
	 * Create a repo proxy backed by a filed repo in the temporary directory
	 * @param id
	 */
	public PEPRepository (String id) {
		super (id);
	}
	
	/**
	 * Create a repo proxy with a shared memory repo
	 */
	public PEPRepository () {
		super();
	}

	@Override
	protected AttributeList getItemAttributesToStore (IPEPDescriptor pep) {
		// Adds the descriptor's own attributes to the internal name attribute, so a search can
		// match either kind.
		AttributeList alist = super.getItemAttributesToStore(pep);
		AttributeList pAttr = pep.getAttributes();
		// Reached only if the superclass returns null; then the descriptor's attributes are stored
		// without a name entry.
		if (alist == null) return pAttr;
		alist.mergeAttributes(pAttr);
		return alist;
	}
	
	@Override
	protected IPEPDescriptor[] newItemArray (int size) {
		// Gives convertItems an array of the right runtime type, so T[] casts work.
		return new IPEPDescriptor[size];
	}

	@Override
	protected String getItemName(IPEPDescriptor t) {
		// A null name would be stored in the name attribute, and getByName could not find it.
		return t.getName();
	}
}
