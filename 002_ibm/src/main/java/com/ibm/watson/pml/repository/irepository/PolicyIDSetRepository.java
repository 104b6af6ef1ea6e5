package com.ibm.watson.pml.repository.irepository;

import com.ibm.arena.repository.IRepository;
import com.ibm.watson.pml.policy.IPolicyIDSet;

import java.io.File;

/**
 * A proxy class for a IRepository which stores IPolicyIDSet instances
 */
class PolicyIDSetRepository
		extends AbstractNamedItemRepositoryProxy<IPolicyIDSet> {
	
	/**
	 * Create a repo proxy with a given repo
	 * @param rep
	 */
	public PolicyIDSetRepository (IRepository rep) {
		super(rep);
	}
	
	/**
	 * Create a repo proxy with only a file storage directory from which to base the
	 * repository name.
	 * @param path
	 * @param id
	 */
	public PolicyIDSetRepository (File path, String id) {
		super (path, id);
	}
	
	/**
	 * Create a repo proxy backed by a filed repo in the temporary directory
	 * @param id
	 */
	public PolicyIDSetRepository (String id) {
		super (id);
	}
	
	/**
	 * Create a repo proxy with a shared memory repo
	 */
	public PolicyIDSetRepository () {
		super();
	}

	@Override
	protected IPolicyIDSet[] newItemArray (int size) {
		// Gives convertItems an array of the right runtime type, so T[] casts work.
		return new IPolicyIDSet[size];
	}

	@Override
	protected String getItemName(IPolicyIDSet t) {
		// The set's name is the value stored and later matched by getByName.
		return t.getName();
	}

}
