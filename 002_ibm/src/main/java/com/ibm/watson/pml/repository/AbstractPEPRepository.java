/*
 * Adapts the generic repository to PEP descriptors: single and array puts and replaces take
 * attributes from the descriptors themselves and pass them on to the attribute-taking overloads,
 * which subclasses implement.
 */
package com.ibm.watson.pml.repository;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.pep.IPEPDescriptor;

public abstract class AbstractPEPRepository 
	extends AbstractPMLRepository<IPEPDescriptor>
	implements IPEPRepository {

	@Override
	protected IPEPDescriptor[] newItemArray(int size) {
		return new IPEPDescriptor[size];
	}

	@Override
	public IRepositoryEntryID put(IPEPDescriptor p) throws PMLException {
		return put(p, p.getAttributes());
	}

	@Override
	public boolean replace(IRepositoryEntryID id, IPEPDescriptor p) throws PMLException {
		return replace(id, p, p.getAttributes());
	}
	
	@Override
	public IRepositoryEntryID[] put(IPEPDescriptor[] p) throws PMLException {
		// Attribute array is index-aligned with p, as the two-array put expects.
		AttributeList[] alist=new AttributeList[p.length];
		for (int i=0; i<p.length; i++)
			alist[i]=p[i].getAttributes();
		return put(p, alist);
	}
}
