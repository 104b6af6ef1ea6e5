package com.ibm.watson.pml.repository.internal;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.policy.IPolicy;
import com.ibm.watson.pml.policy.IPolicyIDSet;
import com.ibm.watson.pml.policy.IPolicySet;
import com.ibm.watson.pml.policy.PolicyIDSet;
import com.ibm.watson.pml.policy.PolicySet;
import com.ibm.watson.pml.repository.IPolicyRepository;
import com.ibm.watson.pml.repository.IRepositoryEntryID;
import com.ibm.watson.pml.repository.ITypedRepository;
import com.ibm.watson.pml.util.ComponentLogger;
import com.ibm.watson.pml.util.LibraryInitializer;
import com.ibm.watson.pml.util.PMLLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Static helpers over IPolicyRepository. A policy set is stored as separate member entries plus
 * one ID set that lists their IDs.
 */
public class Repository {
	
	public static final String packageName = "com.ibm.watson.pml.repository";
	public static final ComponentLogger logger;	
	/*
	 * Static initialization of a logger
	 */
	static {
		LibraryInitializer.Initialize();
		logger = new PMLLogger(packageName);		
	}	
	/*
	 * puts all elements as separate entries, plus the ID set is put in the repository under its
	 * own repository id. Copies the set attributes to the ID set. Also
	 * merges the given attribute list with the attribute list of the set.  
	 */ 
	
	public static IRepositoryEntryID putSet(IPolicyRepository prep, IPolicySet set, AttributeList attrs) throws PMLException {			
		if (set == null) {
			return null;
		}
		String setName = set.getName();
		IPolicyIDSet pset;
		IRepositoryEntryID[] ids = null;
		// An empty set stores no members, so ids stays null and the rollback below has nothing to
		// remove.
		if (set.size() > 0) {
			IPolicy[] p = new IPolicy[set.size()];
			set.toArray(p);
			ids = prep.put(p);
			pset = new PolicyIDSet(setName, ids);
		} else {
			pset = new PolicyIDSet(setName);
		}
		// Merge the attribute lists with the one of the set		
		pset.getAttributes().mergeAttributes(set.getAttributes());				
		AttributeList setAttrs = set.getAttributes();
		if (setAttrs.size() > 0) {
			// When both lists have entries, the merge is done on a clone of attrs rather than on
			// the caller's object. Otherwise the set's own list is passed on as it is.
			if (attrs != null && attrs.size() != 0) {
				attrs = (AttributeList) attrs.clone();
				attrs.mergeAttributes(setAttrs);										
			} else {
				attrs = setAttrs;			
			}
		} 
		// Finally, put the PolicyIDSet with the merged attribute list
		try {
			// If storing the ID set fails, the member entries stored above are removed again so no
			// members are left without their set. Non-PML exceptions are wrapped in a
			// PMLException.
			return prep.putIDSet(pset, attrs);
		} catch (Exception e) {
			// If we get an exception, we need to remove any entries that got inserted into the repository
			// before the exception got thrown
			if (ids != null) {
				for (int i = 0; i < ids.length; i ++)
					prep.remove(ids[i]);				
			}
			if (e instanceof PMLException) {
				throw (PMLException) e;
			} else {
				throw new PMLException("Inserting ID set", e);
			}
		}
	}
		
	/*
	 * retrieve a set of policies using the ID of the PolicyIDSet 
	 */ 
	public static IPolicySet getSet(IPolicyRepository prep, IRepositoryEntryID id) throws PMLException {
		IPolicyIDSet pidSet = prep.getIDSet(id);
		if (pidSet == null) {
			return null;
		}		
		IPolicySet pset;
		if (pidSet.size() > 0) {
			// If the ID set is non-empty, get the set members and put them into the the policy set
			IRepositoryEntryID[] ids = new IRepositoryEntryID[pidSet.size()];
			pidSet.toArray(ids);
			IPolicy[] policies = prep.get(ids);
			pset = new PolicySet(pidSet.getName(), policies);
		} else {
			// If the ID set is empty, just create an empty PolicySet with the same name
			pset = new PolicySet(pidSet.getName());
		}
		// Merge the attribute list of the PolicyIDSet with the one of the PolicySet
		pset.getAttributes().mergeAttributes(pidSet.getAttributes());		
		return pset;
	}
	
	
	public static IPolicySet[] getSet(IPolicyRepository prep, IRepositoryEntryID[] ids) throws PMLException {
		// Null or empty ids give null rather than an empty array. An ID that names no set gives a
		// null slot.
		if (ids == null || ids.length == 0) {
			return null;
		}
		IPolicySet[] sets = new IPolicySet[ids.length];
		for (int i = 0; i < ids.length; i++) {
			sets[i] = getSet(prep, ids[i]);
		}
		return sets;				
	}
		
	
	/**
	 * An error while removing one member is swallowed so the remaining members are still
	 * attempted.
	 */
	private static void removeSetMembers(IPolicyRepository prep, IPolicyIDSet idSet) {
		Iterator<IRepositoryEntryID> iter = idSet.iterator();
		while (iter.hasNext()) {
			try {
				prep.remove(iter.next());
			} catch (Exception e) {
			} // don't throw - we still need to clean
		}						
	}
	
	public static boolean removeSetAndMembers(IPolicyRepository prep, IRepositoryEntryID id) throws PMLException {
		Object obj = prep.getIDSet(id);
		if (obj != null && obj instanceof IPolicyIDSet) {
			IPolicyIDSet idSet = (IPolicyIDSet) obj;
			// The set entry is removed first, keeping its members, and the members are deleted
			// only if that succeeded. The result is true whenever the ID named a set, even if
			// removeSet returned false.
			boolean r = prep.removeSet(id, false); // leave members, if we don't throw an exception
			if (r) { 
				removeSetMembers(prep, idSet);				 
			}
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean removeSetAndOrphanedMembers(IPolicyRepository prep, IRepositoryEntryID id) throws PMLException {
		Object obj = prep.getIDSet(id);
		if (obj != null && obj instanceof IPolicyIDSet) {
			IPolicyIDSet idSet = (IPolicyIDSet) obj;			
			boolean r = prep.removeSet(id, false); // leave members, if we don't throw an exception
			if (r) {
				// The orphan check runs after the set is removed, so only references from other
				// sets keep a member alive.
				idSet = getOrphanedPolicyIDs(prep, idSet);				
				if (idSet != null) {
					removeSetMembers(prep, idSet);	
				}								
			}
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Trims idSet in place by dropping every ID that some stored set references. What remains is
	 * referenced by no set. When getAllSetIDs returns null, idSet comes back unchanged.
	 */
	private static IPolicyIDSet getOrphanedPolicyIDs(IPolicyRepository prep, IPolicyIDSet idSet) throws PMLException {
		// Remove from the passed PolicyIDSet all set members that are referenced by other sets in the repository
		IRepositoryEntryID[] setids = prep.getAllSetIDs();
		if (setids == null) {
			return idSet;
		}
		for (int i = 0; i < setids.length; i++) {				
			IPolicyIDSet otherIdSet = prep.getIDSet(setids[i]);
			if (otherIdSet == null) continue;				
			Iterator<IRepositoryEntryID> iter = otherIdSet.iterator();
			while (iter.hasNext()) {
				IRepositoryEntryID id = iter.next();
				if (idSet.contains(id)) idSet.remove(id);						
			}				
		}
		return idSet;
	}
	
	/**
	 * True if any of ids belongs to any stored set. It is also false when the repository reports
	 * no set IDs.
	 */
	public static boolean containedInSet(IPolicyRepository prep, IRepositoryEntryID[] ids) throws PMLException {
		Collection<IRepositoryEntryID> setmembers = getSetMembers(prep);
		if (setmembers != null) {
			for (int i = 0; i < ids.length; i ++) {
				if (setmembers.contains(ids[i])) 
					return true;
			}
			return false;
		}
		return false;
	}
	
	/**
	 * Collects the member IDs of all sets, with duplicates kept. Returns null when getAllSetIDs
	 * returns null.
	 */
	private static Collection<IRepositoryEntryID> getSetMembers(IPolicyRepository prep) throws PMLException {
		IRepositoryEntryID[] ids = prep.getAllSetIDs();
		if (ids == null) 
			return null;
		Collection<IRepositoryEntryID> c = new ArrayList<IRepositoryEntryID>();
		for (int i = 0; i < ids.length; i ++) {
			IPolicyIDSet idset = prep.getIDSet(ids[i]);
			Iterator<IRepositoryEntryID> iter = idset.iterator();
			while (iter.hasNext())
				c.add(iter.next());
		}
		return c;
	}
	
	public static void throwIfNotConnected(ITypedRepository rep) throws PMLException {
		if (! rep.isConnected()) {
			throw new PMLException("Repository must be connected using connect() method");
		}
	}
	
	/**
	 * Puts all elements of the passed PolicySet into the repository and returns a IPolicyIDSet with all the ids.
	 * If the PolicySet is null, or the repository returns no ids, we return null. The returned IPolicyIDSet
	 * is not put yet, only returned as an in-memory object.
	 * @param pset 
	 * @return PolicyIDSet
	 */	
	public static IPolicyIDSet putSetMembers(IPolicyRepository prep, IPolicySet pset) throws PMLException {
		if (pset == null) return null;
		IPolicy[] policies = new IPolicy[pset.size()];
		pset.toArray(policies);
		IRepositoryEntryID[] ids = prep.put(policies);
		if (ids == null) return null;
		IPolicyIDSet idSet = new PolicyIDSet(pset.getName(), ids);
		idSet.getAttributes().mergeAttributes(pset.getAttributes());
 		return idSet;
	}
	
	/**
	 * Adds nonNullAttrs to attrs, working on a clone when both have entries. Example: both empty
	 * gives null, and an empty attrs with a non-empty nonNullAttrs gives nonNullAttrs itself.
	 */
	public static AttributeList mergeAttributes(AttributeList nonNullAttrs, AttributeList attrs) {
		int nullSize = nonNullAttrs.size();
		if (attrs == null || attrs.size()==0) {
			attrs = (nullSize == 0) ? null : nonNullAttrs ;
		} else if (nullSize > 0) {
			attrs = (AttributeList) attrs.clone();
			attrs.addAll(nonNullAttrs);
		}
		return attrs;
	}
	
	
	/**
	 * All-or-nothing: the first member not in the set returns false before replaceIDSet runs, so
	 * the stored set is left unchanged.
	 */
	public static boolean removeSetMembers(IPolicyRepository rep, IRepositoryEntryID setid, IRepositoryEntryID... members) throws PMLException {
		IPolicyIDSet idSet = rep.getIDSet(setid); 
		if (idSet == null) 
			return false;
		// to remove, we don't allow to remove a set member for which the ID is not contained in the set ID 
		for (int i = 0; i < members.length; i++) {
			if (! idSet.contains(members[i])) {
				return false;
			} else {					
				idSet.remove(members[i]);
			}
		}
		return rep.replaceIDSet(setid, idSet);
	}
			
	public static IRepositoryEntryID[] addSetMembers(IPolicyRepository rep, IRepositoryEntryID setid, IPolicy... members) throws PMLException {				
		IRepositoryEntryID[] ids = rep.put(members);
		// If the new IDs cannot be added to the set, the policies just stored are removed again.
		boolean added = false;
		try {
			added = ids != null && addSetMembers(rep, setid, ids);
		} finally {
			if (! added) {
				rep.remove(ids);
			}
		}
		if (! added) {
			return null;
		} else {
			return ids;
		}
	}
	
	/**
	 * Appends ids to the stored set and writes it back with replaceIDSet. Returns false if setid
	 * names no set.
	 */
	public static boolean addSetMembers(IPolicyRepository rep, IRepositoryEntryID setid, IRepositoryEntryID[] ids)	throws PMLException {
		IPolicyIDSet idset = rep.getIDSet(setid);
		if (idset == null)
			return false;
		for (int i = 0; i < ids.length; i++) {
			idset.add(ids[i]);
		}
		// the new ID replaces the previous ID (null as last parameter)
		return rep.replaceIDSet(setid, idset, null);
	}
}
