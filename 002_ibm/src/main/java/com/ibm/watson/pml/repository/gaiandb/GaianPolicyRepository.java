/*
 * Presents a read-only JDBC policy repository and a writable one as a single policy repository.
 * Queries that enumerate IDs ask both backends and merge the results with mergeIDs. Calls on one
 * ID test it with isReadOnly, unwrap it and route it to the matching backend. Changes to
 * activation, deployment and sets go to the writable backend, after a PMLException is thrown if
 * any target ID is read-only. The getSet, getIDSet and put methods wrap the IDs they return with a
 * read-only flag, so callers must pass those wrapped IDs back into this class.
 */
package com.ibm.watson.pml.repository.gaiandb;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.policy.IPolicy;
import com.ibm.watson.pml.policy.IPolicyIDSet;
import com.ibm.watson.pml.policy.IPolicySet;
import com.ibm.watson.pml.policy.PolicyIDSet;
import com.ibm.watson.pml.repository.IPolicyRepository;
import com.ibm.watson.pml.repository.IRepositoryEntryID;
import com.ibm.watson.pml.repository.internal.Repository;
import com.ibm.watson.pml.repository.internal.SimpleActivePolicyIterator;
import com.ibm.watson.pml.repository.jdbc.JDBCPolicyRepository;
import com.ibm.watson.pml.repository.mixed.AbstractMixedAccessDualRepository;
import com.ibm.watson.pml.repository.mixed.IMixedAccessPolicyRepository;
import com.ibm.watson.pml.util.PMLLogger;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class GaianPolicyRepository extends AbstractMixedAccessDualRepository<IPolicy> 
							implements IMixedAccessPolicyRepository {
	
	/**
	 * The read-only repository is passed first and the writable one second; readonly() and
	 * writable() cast these backends back to IPolicyRepository.
	 */
	public GaianPolicyRepository() {
		super(new JDBCPolicyRepository(GaianDB.GDB_PROPERTIES_PREFIX, false), 	// readonly
					new JDBCPolicyRepository(GaianDB.LOCAL_PROPERTIES_PREFIX, true));	// writable
	}
	
	private IPolicyRepository readonly() { return (IPolicyRepository)readonlyRepository; }
	private IPolicyRepository writable() { return (IPolicyRepository)writableRepository; }

	@Override
	public IRepositoryEntryID[] getByName(String name) throws PMLException {
		IRepositoryEntryID rids[] = readonly().getByName(name);
		IRepositoryEntryID wids[] = writable().getByName(name);
		return mergeIDs(rids,wids);
	}

	@Override
	public long getModificationTime() throws PMLException {
		long rtime = readonly().getModificationTime();
		long wtime = writable().getModificationTime();
		
		// Returns the later of the two backends' times. For example, read-only 500 and writable
		// 300 give 500; equal times give the shared value.
		if (wtime < rtime) return rtime;
		else return wtime;
	}

	@Override
	public IRepositoryEntryID[] getActive() throws PMLException {
		IRepositoryEntryID rids[] = readonly().getActive();
		IRepositoryEntryID wids[] = writable().getActive();
		return mergeIDs(rids,wids);
	}

	@Override
	public boolean isActive(IRepositoryEntryID id) throws PMLException {
		if (isReadOnly(id)) 
			 return readonly().isActive(unwrapID(id));
		else return writable().isActive(unwrapID(id));
	}

	@Override
	public boolean[] isActive(IRepositoryEntryID[] ids) throws PMLException {
		// idMix classifies the batch: 0 means every ID is read-only and 1 means every ID is
		// writable, so one batched call on a single backend is enough.
		switch(idMix(ids)) {
		case 0: return readonly().isActive(unwrapIDs(ids));	// all read-only
		case 1: return writable().isActive(unwrapIDs(ids));	// all writable
		// A mixed batch falls back to one isActive call per ID, so each ID reaches its own
		// backend; results stay in input order.
		default:
			boolean results[] = new boolean[ids.length];
			for(int i = 0; i < results.length; i++) 
				results[i] = isActive(ids[i]);
			return results;
		}
	}

	@Override
	public boolean setActive(IRepositoryEntryID id, boolean newActivation) throws PMLException {
		if (isReadOnly(id)) throw new PMLException("Trying to set activation on a read-only policy");
		return writable().setActive(unwrapID(id), newActivation);
	}

	@Override
	public boolean setActive(IRepositoryEntryID[] ids, boolean newActivation) throws PMLException {
		// Every ID is checked before the writable backend is called, so a batch containing one
		// read-only ID fails without changing any activation.
		for(int i = 0; i < ids.length; i++)
			if (isReadOnly(ids[i])) throw new PMLException("Trying to set activation on a read-only policy");
		return writable().setActive(unwrapIDs(ids), newActivation);
	}

	@Override
	protected IPolicy[] newItemArray(int size) {
		return new IPolicy[size];
	}

	@Override
	public void clearSets() throws PMLException {
		// Only writable sets are cleared; sets in the read-only backend remain and are still
		// listed by getAllSetIDs.
		writable().clearSets();
	}

	@Override
	public IRepositoryEntryID[] getAllSetIDs() throws PMLException {
		IRepositoryEntryID rids[] = readonly().getAllSetIDs();
		IRepositoryEntryID wids[] = writable().getAllSetIDs();
		return mergeIDs(rids,wids);
	}

	@Override
	public IPolicyIDSet getIDSet(IRepositoryEntryID id) throws PMLException {
		// Member IDs in the returned set are rewrapped with the same read-only flag as the set ID,
		// so they can be passed back to this repository.
		if (isReadOnly(id)) 
			 return wrapIDSet(readonly().getIDSet(unwrapID(id)), true);
		else return wrapIDSet(writable().getIDSet(unwrapID(id)), false);
	}

	@Override
	public IRepositoryEntryID getSet(String name) throws PMLException {
		// The writable backend is searched first, so a name that exists in both backends resolves
		// to the writable set.
		IRepositoryEntryID id = writable().getSet(name);
		if(id == null) {
			// Only when the writable lookup returns null is the read-only backend asked, and its
			// result is wrapped as read-only.
			id = readonly().getSet(name);
			id = wrapID(id, true);
		}
		else {
			id = wrapID(id, false);
		}
		return id;
	}

	@Override
	public IPolicySet getSet(IRepositoryEntryID id) throws PMLException {
		if (isReadOnly(id)) 
			 return readonly().getSet(unwrapID(id));
		else return writable().getSet(unwrapID(id));
	}

	@Override
	public IPolicySet[] getSet(IRepositoryEntryID[] ids) throws PMLException {
		// Null or empty input returns null rather than an empty array; otherwise each ID is
		// resolved separately through the single-ID getSet.
		if (ids == null || ids.length == 0) return null;
		IPolicySet sets[] = new IPolicySet[ids.length];
		for(int i = 0; i < ids.length; i++) sets[i] = getSet(ids[i]);
		return sets;
	}

	@Override
	public IRepositoryEntryID[] getSet(AttributeList attrs) throws PMLException {
		IRepositoryEntryID rids[] = readonly().getSet(attrs);
		IRepositoryEntryID wids[] = writable().getSet(attrs);
		return mergeIDs(rids,wids);
	}

	@Override
	public IRepositoryEntryID putIDSet(IPolicyIDSet set, AttributeList attrs) throws PMLException {
		// Member IDs are unwrapped before storing, because the writable backend is handed its own
		// IDs; the new set ID is wrapped as writable.
		return wrapID(writable().putIDSet(unwrapIDSet(set),attrs),false);
	}

	@Override
	public IRepositoryEntryID putIDSet(IPolicyIDSet set) throws PMLException {
		return wrapID(writable().putIDSet(unwrapIDSet(set)),false);
	}

	@Override
	public IRepositoryEntryID putSet(IPolicySet set, AttributeList attrs) throws PMLException {
		// The policy set is passed through unchanged, and only the returned ID is wrapped.
		return wrapID(writable().putSet(set,attrs),false);
	}

	@Override
	public IRepositoryEntryID putSet(IPolicySet set) throws PMLException {
		return wrapID(writable().putSet(set),false);
	}

	@Override
	public boolean removeSet(IRepositoryEntryID id, boolean andMembers) throws PMLException {
		// Read-only sets cannot be removed; the andMembers flag is passed on to the writable
		// backend unchanged.
		if (isReadOnly(id)) throw new PMLException("Trying to remove a read-only policy set");
		return writable().removeSet(unwrapID(id),andMembers);
	}

	@Override
	public int setCount() {
		IRepositoryEntryID ids[] = null;
		// A PMLException is logged and counted as zero sets, so this method reports failure only
		// through the log.
		try { ids = getAllSetIDs(); }
		catch(PMLException e) { 
			PMLLogger.logger.warning("Could not get all set ids");
		}
		if(ids == null) return 0;
		// Counts the merged set IDs from both backends.
		return ids.length;
	}

	@Override
	public boolean replaceIDSet(IRepositoryEntryID id, IPolicyIDSet idset) throws PMLException {
		// Delegates to the three-argument form with null attributes.
		return (replaceIDSet(id, unwrapIDSet(idset), null));
	}

	private static IPolicyIDSet unwrapIDSet(IPolicyIDSet idset) throws PMLException{
		// Members are collected in a HashSet, so wrapped IDs that unwrap to equal IDs become one
		// entry; the set's name and attributes are kept.
		Iterator<IRepositoryEntryID> iter = idset.iterator();
		Set<IRepositoryEntryID> unwrappedIDSet = new HashSet<IRepositoryEntryID>();
		while(iter.hasNext()) {
			unwrappedIDSet.add(unwrapID(iter.next()));
		}
		return (new PolicyIDSet(idset.getName(), unwrappedIDSet, idset.getAttributes()));
	}

	private static IPolicyIDSet wrapIDSet(IPolicyIDSet idset, boolean readonly) throws PMLException{
		// Builds a new set whose members carry the given read-only flag, keeping the name and
		// attributes.
		Iterator<IRepositoryEntryID> iter = idset.iterator();
		Set<IRepositoryEntryID> unwrappedIDSet = new HashSet<IRepositoryEntryID>();
		while(iter.hasNext()) {
			unwrappedIDSet.add(wrapID(iter.next(), readonly));
		}
		return (new PolicyIDSet(idset.getName(), unwrappedIDSet, idset.getAttributes()));
	}


	@Override
	public boolean replaceSet(IRepositoryEntryID id, IPolicySet set) throws PMLException {
		// Delegates to the three-argument form with null attributes.
		return replaceSet(id,set,null);
	}

	@Override
	public boolean replaceIDSet(IRepositoryEntryID id, IPolicyIDSet set, AttributeList attrs)
			throws PMLException {
		// Only the set ID is checked for read-only; its member IDs are unwrapped before the
		// writable backend gets them.
		if (isReadOnly(id)) throw new PMLException("Trying to replace a read-only policy set");
		return writable().replaceIDSet(unwrapID(id), unwrapIDSet(set), attrs);
	}

	@Override
	public boolean replaceSet(IRepositoryEntryID id, IPolicySet set, AttributeList attrs)
			throws PMLException {
		if (isReadOnly(id)) throw new PMLException("Trying to replace a read-only policy set");
		return writable().replaceSet(unwrapID(id), set, attrs);
	}

	@Override
	public boolean removeSetMembers(IRepositoryEntryID setid, IRepositoryEntryID... members) throws PMLException {
		// Both the set ID and the member IDs are unwrapped before the call reaches the writable
		// backend.
		if (isReadOnly(setid)) throw new PMLException("Trying to replace a read-only policy set");
		return writable().removeSetMembers(unwrapID(setid),unwrapIDs(members));
	}

	@Override
	public IRepositoryEntryID[] addSetMembers(IRepositoryEntryID setid, IPolicy... members) throws PMLException {
		// Only setid is checked here; the work is handed to Repository.addSetMembers with this
		// repository itself rather than the writable backend.
		if (isReadOnly(setid)) throw new PMLException("Trying to add set members to a read-only policy set");
		return Repository.addSetMembers(this,setid,members);
	}

	@Override
	public boolean addSetMembers(IRepositoryEntryID setid, IRepositoryEntryID... members) throws PMLException {
		// Same check as the policy variant; the IDs are passed to the helper still wrapped.
		if (isReadOnly(setid)) throw new PMLException("Trying to add set members to a read-only policy set");
		return Repository.addSetMembers(this,setid,members);
	}
	
	@Override
	public IRepositoryEntryID[] getDeployed(boolean deployed, AttributeList attrs) throws PMLException {
		// The deployed flag and attributes go to both backends, and the matches are merged.
		IRepositoryEntryID rids[] = readonly().getDeployed(deployed,attrs);
		IRepositoryEntryID wids[] = writable().getDeployed(deployed,attrs);
		return mergeIDs(rids,wids);
	}

	@Override
	public boolean isDeployed(IRepositoryEntryID id) throws PMLException {
		if (isReadOnly(id)) return readonly().isDeployed(unwrapID(id));
		return writable().isDeployed(unwrapID(id));
	}

	@Override
	public boolean setDeployed(boolean deployed, IRepositoryEntryID... ids) throws PMLException {
		// Every ID is checked before any change, as in setActive, so a batch holding a read-only
		// ID makes no deployment change.
		for(int i = 0; i < ids.length; i++)
			if (isReadOnly(ids[i])) throw new PMLException("Trying to set deployment on a read-only policy");
		return writable().setDeployed(deployed, unwrapIDs(ids));
	}

	@Override
	public AttributeList getSetAttributes(IRepositoryEntryID id) throws PMLException {
		if (isReadOnly(id)) return readonly().getSetAttributes(unwrapID(id));
		return writable().getSetAttributes(unwrapID(id));
	}

	@Override
	public AttributeList[] getSetAttributes(IRepositoryEntryID[] ids) throws PMLException {
		// Performs one routed lookup per ID, and results stay in input order; each ID may come
		// from either backend.
		AttributeList attrList[] = new AttributeList[ids.length];
		for(int i = 0; i < ids.length; i++)
			attrList[i] = getSetAttributes(ids[i]);
		return attrList;
	}

	@Override
	public Iterator<IPolicy> activeIteration() {
		// The iterator is given this combined repository rather than either backend.
		return new SimpleActivePolicyIterator(this);
	}
}
