/*
 * Supplies policy-specific defaults over the typed repository: single-ID activation calls become
 * one-element array calls, puts and replaces without attributes take them from the policy or set,
 * and named-set work is delegated to static helpers in Repository that receive this repository.
 * Storage, array activation and lookups, putIDSet and replaceIDSet with attributes, and removeSet
 * by ID are left to subclasses.
 */
package com.ibm.watson.pml.repository;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.policy.IPolicy;
import com.ibm.watson.pml.policy.IPolicyIDSet;
import com.ibm.watson.pml.policy.IPolicySet;
import com.ibm.watson.pml.repository.internal.Repository;
import com.ibm.watson.pml.repository.internal.SimpleActivePolicyIterator;

import java.util.Iterator;

public abstract class AbstractPolicyRepository 
	extends AbstractPMLRepository<IPolicy>
	implements IPolicyRepository {

	@Override
	protected IPolicy[] newItemArray(int size) {
		return new IPolicy[size];
	}

	@Override
	public boolean setActive(IRepositoryEntryID id, boolean newActivation) throws PMLException {
		// The array overload decides the result, so its return rules apply unchanged to the single
		// ID.
		return setActive(new IRepositoryEntryID[] {id}, newActivation);
	}

	@Override
	public boolean isActive(IRepositoryEntryID id) throws PMLException {
		// The answer is the first and only entry of the array result for the one-element request.
		boolean[] b=isActive(new IRepositoryEntryID[]{id});
		return b[0];
	}

	@Override
	public IRepositoryEntryID put(IPolicy p) throws PMLException {
		return put(p, p.getAttributes());
	}

	@Override
	public boolean replace(IRepositoryEntryID id, IPolicy p) throws PMLException {		
		return replace(id, p, p.getAttributes());
	}

	@Override
	public IRepositoryEntryID[] put(IPolicy[] p) throws PMLException {
		AttributeList[] alist=new AttributeList[p.length];
		for (int i=0; i<p.length; i++)
			alist[i]=p[i].getAttributes();
		return put(p, alist);
	}

	@Override
	public IRepositoryEntryID putSet(IPolicySet set) throws PMLException {
		return putSet(set, set.getAttributes());
	}

	@Override
	public IRepositoryEntryID putSet(IPolicySet set, AttributeList attrs) throws PMLException {
		AttributeList setAttrs=set.getAttributes();
		// Attributes on the set are kept: with no caller attributes they are used as is; otherwise
		// they are merged into a clone of the caller's list rather than into the passed list. With
		// an empty set list the caller's attributes, possibly null, pass through untouched.
		if (setAttrs.size()>0) {	// keep any attributes on the set itself
			if (attrs==null || attrs.size()<=0)
				attrs=setAttrs;
			else {
				attrs=(AttributeList)attrs.clone();
				attrs.mergeAttributes(setAttrs);
			}
		}
		// Repository.putSet does the store, given this repository and the combined attributes.
		return Repository.putSet(this, set, attrs);
	}

	@Override
	public IRepositoryEntryID putIDSet(IPolicyIDSet set) throws PMLException {
		return putIDSet(set, set.getAttributes());
	}

	@Override
	public IPolicySet getSet(IRepositoryEntryID id) throws PMLException {
		return Repository.getSet(this, id);
	}

	@Override
	public IPolicySet[] getSet(IRepositoryEntryID[] ids) throws PMLException {
		return Repository.getSet(this, ids);
	}
	
	@Override
	public boolean replaceIDSet(IRepositoryEntryID id, IPolicyIDSet idset) throws PMLException {
		return replaceIDSet(id,idset,null);
	}
	
	@Override
	public boolean replaceSet(IRepositoryEntryID id, IPolicySet set) throws PMLException {
		// Resolves to the three-argument override below with null attributes, which reach
		// replaceIDSet unchanged.
		return replaceSet(id,set,null);
	}

	@Override
	public boolean removeSet(IRepositoryEntryID id, boolean andMembers) throws PMLException {
		// With andMembers true, Repository removes the set along with members left orphaned;
		// otherwise only the set goes, through the subclass's removeSet.
		if (andMembers)
			return Repository.removeSetAndOrphanedMembers(this, id);
		return removeSet(id);
	}

	@Override
	public boolean replaceSet(IRepositoryEntryID id, IPolicySet set, AttributeList attrs) throws PMLException {
		// The connection check comes ahead of any member writes; the set's members are then stored
		// and the returned ID set replaces the entry at id.
		Repository.throwIfNotConnected(this);
		IPolicyIDSet idSet=Repository.putSetMembers(this, set);
		return replaceIDSet(id, idSet, attrs);
	}
	
	public abstract boolean removeSet(IRepositoryEntryID id) throws PMLException;

	
	@Override
	public boolean removeSetMembers(IRepositoryEntryID setid, IRepositoryEntryID... members) throws PMLException {
		return Repository.removeSetMembers(this, setid, members);
	}
	
	@Override
	public IRepositoryEntryID[] addSetMembers(IRepositoryEntryID setid, IPolicy... members) throws PMLException {
		return Repository.addSetMembers(this, setid, members);
	}
	
	@Override
	public boolean addSetMembers(IRepositoryEntryID setid, IRepositoryEntryID... members) throws PMLException {
		return Repository.addSetMembers(this, setid, members);
	}
	
	/**
	 * Iterates over active policies
	 */
	@Override
	public Iterator<IPolicy> activeIteration() throws PMLException {
		// Each call returns a new iterator built on this repository.
		return new SimpleActivePolicyIterator(this);
	}
}
