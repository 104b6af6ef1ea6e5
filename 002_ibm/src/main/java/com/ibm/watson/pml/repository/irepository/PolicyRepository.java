/*
 * Stores policies in a wrapped item repository and keeps named policy ID sets in a second
 * PolicyIDSetRepository, so one object serves both policies and sets. Activation and deployment
 * are kept as boolean attributes on each stored entry, and only the negative state is ever
 * written. If an entry has no marker, it counts as active and deployed, and setStatus adds or
 * removes the markers. Set operations either go to policyIDSetRep directly or go through the
 * static Repository helpers, which call back into this object. Most public calls first check the
 * connection, and connect() and disconnect() handle the two stores in mirror order.
 */
package com.ibm.watson.pml.repository.irepository;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.arena.common.attrs.BooleanAttribute;
import com.ibm.arena.repository.IRepository;
import com.ibm.arena.repository.RepositoryException;
import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.policy.IPolicy;
import com.ibm.watson.pml.policy.IPolicyIDSet;
import com.ibm.watson.pml.policy.IPolicySet;
import com.ibm.watson.pml.repository.IPolicyRepository;
import com.ibm.watson.pml.repository.IRepositoryEntryID;
import com.ibm.watson.pml.repository.internal.Repository;
import com.ibm.watson.pml.repository.internal.SimpleActivePolicyIterator;

import java.io.File;
import java.util.Iterator;

/**
 * IPolicyRepository implemented as a proxy around an IRepository.
 *
 */
public class PolicyRepository extends AbstractNamedItemRepositoryProxy<IPolicy> implements IPolicyRepository {
	/**
	 * Attribute names for the negative markers; isActive, isDeployed and getDeployed test for
	 * them.
	 */
	private static final String ACTIVATION_ATTRIBUTE_NAME = "__activated__";
	private static final String DEPLOYED_ATTRIBUTE_NAME = "__deployed__";
	/**
	 * Holds the policy ID sets; each constructor builds it with the same kind of source as the
	 * policy store, and for named stores it gets the id plus "-policy-sets".
	 */
	PolicyIDSetRepository policyIDSetRep;

	/**
	 * Constructor
	 * @param policies the IRepository object for storing the policies
	 * @param policySets the IRepository for storing the set of policies
	 */
	public PolicyRepository(IRepository policies, IRepository policySets) {
		super(policies);
		
		policyIDSetRep = new PolicyIDSetRepository(policySets);
	}
	
	/**
	 * Constructor
	 * @param path path to a directory where the repository will store its data.
	 */
	public PolicyRepository(File path, String id) {
		super(path, id);
		policyIDSetRep = new PolicyIDSetRepository(path, id + "-policy-sets");
	}
	
	/**
	 * Constructor
	 */
	public PolicyRepository(String id) {
		super(id);

		policyIDSetRep = new PolicyIDSetRepository(id + "-policy-sets");
	}
	
	/**
	 * Constructor
	 */
	public PolicyRepository() {
		super();
		
		policyIDSetRep = new PolicyIDSetRepository();
	}

	@Override
	protected AttributeList getItemAttributesToStore(IPolicy t) {
		AttributeList alist = super.getItemAttributesToStore(t);
		
		AttributeList pAttr = t.getAttributes();
		
		if(alist == null) {
			if(!t.isDeployable()) {
				if(pAttr == null) {
					pAttr = new AttributeList();
				}
				
				pAttr.add(notDeployedAttr);
			}
			
			return pAttr;
		}
		
		alist.mergeAttributes(pAttr);
		
		if(! t.isDeployable()) {
			alist.add(notDeployedAttr);
		}
			
		return alist;
	}

	@Override
	protected IPolicy[] newItemArray(int size) {
		return new IPolicy[size];
	}
	
	@Override
	protected String getItemName(IPolicy t) {
		return t.getName();
	}

	@Override
	public boolean isActive(IRepositoryEntryID id) throws PMLException {
		// Delegates to the array form, so a single-ID check also treats a not-deployed entry as
		// inactive.
		boolean[] active = isActive(new IRepositoryEntryID[] { id });
		
		return active[0];
	}

	@Override
	public boolean[] isActive(IRepositoryEntryID[] ids) throws PMLException {
		return isActive(ids, true);
	}
	
	/**
	 * Both markers hold the value false, and alist.has() tests for these exact attributes.
	 */
	private static final BooleanAttribute notActiveAttr = new BooleanAttribute(ACTIVATION_ATTRIBUTE_NAME, false);
	private static final BooleanAttribute notDeployedAttr = new BooleanAttribute(DEPLOYED_ATTRIBUTE_NAME, false);
	
	/**
	 * Bit flags for setStatus: 3 is 1|2, so ACTIVATION_AND_DEPLOYMENT runs both branches.
	 */
	private static final int ACTIVATION_ONLY = 1;
	private static final int DEPLOYMENT_ONLY = 2;
	private static final int ACTIVATION_AND_DEPLOYMENT = 3;

	/**
	 * An entry counts as active unless marked not active; if andDeployed is set,
	 * it must also not be marked as not deployed.
	 */
	private boolean[] isActive(IRepositoryEntryID[] ids, boolean andDeployed) throws PMLException {
		Repository.throwIfNotConnected(this);

		if(ids == null) {
			throw new PMLException("Null ids array passed");
		}
		
		boolean[] activations = new boolean[ids.length];
		
		for(int i = 0; i < ids.length; i++) {
			AttributeList alist = this.getAttributes(ids[i]);
			
			if(alist == null) {
				activations[i] = true;
			}
			else {
				// For example, a list holding only the not-deployed marker gives !false && !(true
				// && true), which is false, so that entry reports inactive.
				activations[i] = !alist.has(notActiveAttr) && !(andDeployed && alist.has(notDeployedAttr));
			}
		}
			
		return activations;
	}

	@Override
	public boolean setActive(IRepositoryEntryID id, boolean newActivation) throws PMLException {
		if(id == null) {
			return true;
		}
		
		return setActive(new IRepositoryEntryID[] { id }, newActivation);
	}

	@Override
	public boolean setActive(IRepositoryEntryID[] ids, boolean newActivation) throws PMLException {
		// Uses newDeployed=true with both bits set, so activating or deactivating an entry also
		// removes any not-deployed marker.
		return setStatus(ids, newActivation, true, ACTIVATION_AND_DEPLOYMENT);
	}

	/**
	 * Rewrites the markers selected by control for each ID, working on a copy of the stored
	 * attributes. It returns false if any replacement fails.
	 */
	private boolean setStatus(IRepositoryEntryID[] ids,
			boolean newActivation,
			boolean newDeployed,
			int control) throws PMLException {
		Repository.throwIfNotConnected(this);

		if(ids == null || ids.length == 0) {
			return true;
		}
		
		/* Avoid unnecessarily creating a new empty AttributeList object.
		 * attrs should always be empty here
		 */
		AttributeList attrs = new AttributeList();
		
		boolean r = true;
		
		for(int i = 0; i < ids.length; i++) {
			AttributeList currAttr = this.getAttributes(ids[i]);
			
			if(currAttr == null) {
				// The shared list is cleared each time, so markers added for an earlier ID in the
				// loop are not carried over.
				attrs.clear();
				currAttr = attrs;
			}
			else {
				/* Clone the attribute list before modifying it */
				currAttr = (AttributeList)currAttr.clone();
			}
			
			if((control & ACTIVATION_ONLY) != 0) {
				if(newActivation) {
					currAttr.removeAttribute(ACTIVATION_ATTRIBUTE_NAME);
				}
				else {
					// Deactivation adds the marker. Reactivation removes it by name, so any value
					// stored under that name is removed too.
					currAttr.add(notActiveAttr);
				}
			}
			
			if((control & DEPLOYMENT_ONLY) != 0) {
				if(newDeployed) {
					currAttr.removeAttribute(DEPLOYED_ATTRIBUTE_NAME);
				}
				else {
					currAttr.add(notDeployedAttr);
				}
			}
			
			// A failure does not stop the loop; the remaining IDs are still updated and only the
			// result reflects the failure.
			if(!this.replaceAttributes(ids[i], currAttr)) {
				r = false;
			}
		}
		
		return r;
	}

	@Override
	public IRepositoryEntryID[] getActive() throws PMLException {
		Repository.throwIfNotConnected(this);

		IRepositoryEntryID[] ids = getAllIDs();
		
		if(ids == null) {
			return null;
		}
		
		// The two passes below first size the result exactly and then copy. For example, actives
		// {true,false,true} gives count 2 and {ids[0], ids[2]}.
		boolean[] actives = isActive(ids);
		
		/* First count the ones that are active */
		int count = 0;
		
		for(int i = 0; i < actives.length; i++) {
			if(actives[i]) {
				count++;
			}
		}
		
		if(count == 0) {
			// Returns null rather than an empty array when nothing is active.
			return null;
		}
		
		/* Then gather the active IDs */
		IRepositoryEntryID[] activeIDs = new IRepositoryEntryID[count];
		int j = 0;
		
		for(int i = 0; i < actives.length; i++) {
			if(actives[i]) {
				activeIDs[j++] = ids[i];
			}
		}
		
		return activeIDs;
	}

	@Override
	public long getModificationTime() throws PMLException {
		try {
			// No connection check here; a store failure comes back wrapped in a PMLException.
			long t = this.repository.getModificationTime();
			
			return t;
		}
		catch(RepositoryException e) {
			throw new PMLException("Getting time stamp from IRepository", e);
		}
	}

	@Override
	public void clear() throws PMLException {
		Repository.throwIfNotConnected(this);

		// Sets are cleared before the policies.
		this.policyIDSetRep.clear();
		
		super.clear();
	}

	@Override
	public void connect() throws PMLException {
		// Connects the policy store first and the set store second; disconnect() reverses this
		// order.
		super.connect();
		
		this.policyIDSetRep.connect();
	}

	@Override
	public void disconnect() throws PMLException {
		this.policyIDSetRep.disconnect();
		
		super.disconnect();
	}

	@Override
	public IPolicyIDSet getIDSet(IRepositoryEntryID id) throws PMLException {
		Repository.throwIfNotConnected(this);

		return this.policyIDSetRep.get(id);
	}

	@Override
	public IRepositoryEntryID getSet(String name) throws PMLException {
		Repository.throwIfNotConnected(this);

		IRepositoryEntryID[] ids = this.policyIDSetRep.getByName(name);
		
		// If several sets share the name, only the first ID is returned. If none match, the result
		// is null.
		if(ids == null || ids.length == 0) {
			return null;
		}
		
		return ids[0];
	}

	@Override
	public IRepositoryEntryID[] getSet(AttributeList attrs) throws PMLException {
		Repository.throwIfNotConnected(this);

		IRepositoryEntryID[] ids = this.policyIDSetRep.get(attrs);
		
		// Normalizes an empty match to null, as getSet(String) does.
		if(ids == null || ids.length == 0) {
			return null;
		}
		
		return ids;
	}

	@Override
	public AttributeList getSetAttributes(IRepositoryEntryID id) throws PMLException {
		return this.policyIDSetRep.getAttributes(id);
	}

	@Override
	public AttributeList[] getSetAttributes(IRepositoryEntryID[] ids) throws PMLException {
		return this.policyIDSetRep.getAttributes(ids);
	}

	@Override
	public IRepositoryEntryID putIDSet(IPolicyIDSet set) throws PMLException {
		Repository.throwIfNotConnected(this);
		
		return this.putIDSet(set, set.getAttributes());
	}

	@Override
	public IRepositoryEntryID putIDSet(IPolicyIDSet set, AttributeList attrs) throws PMLException {
		Repository.throwIfNotConnected(this);

		// Set names are unique for sets added here, because a name that is already present makes
		// this throw instead of adding a second set.
		IRepositoryEntryID id = this.getSet(set.getName());
		
		if(id != null) {
			throw new PMLException("Putting set with name that already exists in the repository");
		}
		
		return this.policyIDSetRep.put(set, attrs);
	}

	@Override
	public void clearSets() throws PMLException {
		Repository.throwIfNotConnected(this);

		this.policyIDSetRep.clear();
	}

	@Override
	public IRepositoryEntryID[] getAllSetIDs() throws PMLException {
		Repository.throwIfNotConnected(this);

		return this.policyIDSetRep.getAllIDs();
	}

	@Override
	public int setCount() {
		return this.policyIDSetRep.itemCount();
	}

	@Override
	public IRepositoryEntryID putSet(IPolicySet set) throws PMLException {
		return putSet(set, set.getAttributes());
	}

	@Override
	public IRepositoryEntryID putSet(IPolicySet set, AttributeList attrs) throws PMLException {
		return Repository.putSet(this, set, attrs);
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
	public boolean removeSet(IRepositoryEntryID id, boolean andMembers) throws PMLException {
		if(andMembers) {
			// With andMembers, the set and its orphaned members are removed through the shared
			// helper. Without it, only the set entry is removed.
			return Repository.removeSetAndOrphanedMembers(this, id);
		}
		
		Repository.throwIfNotConnected(this);
		
		/* We allow removal of a set, even if it is still referenced as a member
		 * of an enclosing set.
		 */
		return this.policyIDSetRep.remove(id);
	}

	@Override
	public boolean remove(IRepositoryEntryID id) throws PMLException {
		/* Policies still contained in a set are not removed */
		if(!Repository.containedInSet(this, new IRepositoryEntryID[] { id }) &&
		   super.remove(id)) {
			return true;
		}
		
		return false;
	}

	@Override
	public boolean remove(IRepositoryEntryID[] ids) throws PMLException {
		if(ids == null) {
			// A null array is treated as nothing to remove and reports success.
			return true;
		}

		/* Policies still contained in a set are not removed */
		if(!Repository.containedInSet(this, ids) &&
		   super.remove(ids)) {
			return true;
		}
		
		return false;
	}

	@Override
	public boolean replaceIDSet(IRepositoryEntryID id, IPolicyIDSet idset)
			throws PMLException {
		// Passing null attrs leaves the set's own attributes to Repository.mergeAttributes.
		return replaceIDSet(id, idset, null);
	}

	@Override
	public boolean replaceSet(IRepositoryEntryID id, IPolicySet set)
			throws PMLException {
		return replaceSet(id, set, null);
	}

	@Override
	public boolean replaceIDSet(IRepositoryEntryID id, IPolicyIDSet set,
			AttributeList attrs) throws PMLException {
		Repository.throwIfNotConnected(this);

		return this.policyIDSetRep.replace(id, set, Repository.mergeAttributes(set.getAttributes(), attrs));
	}

	@Override
	public boolean replaceSet(IRepositoryEntryID id, IPolicySet set,
			AttributeList attrs) throws PMLException {
		/* Make PolicySet into an PolicyIDSet (and put its members in
		 * the repository), then add the resulting IPolicyIDSet to the repository.
		 */
		IPolicyIDSet idSet = Repository.putSetMembers(this, set);
		
		// The members are already stored at this point, even if the replacement below fails.
		return this.replaceIDSet(id, idSet, attrs);
	}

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

	@Override
	public IRepositoryEntryID[] getDeployed(boolean deployed, AttributeList attrs) throws PMLException {
		if(deployed) {
			/* Get policies without filtering on deployment flag, then filter out
			 * IDs corresponding to policies that are not deployed.
			 */
			IRepositoryEntryID[] ids = get(attrs);

			// Relies on get(attrs) returning a fresh array, because the filter nulls out its
			// entries in place.
			return getDeployed(ids, deployed);
		}
		
		/* Get policies explicitly marked as not deployed, plus any additional
		 * attributes desired in the filter
		 */
		AttributeList list = new AttributeList();
		
		// For the not-deployed query, the marker itself is the filter, and the caller's attributes
		// are merged in as further criteria.
		list.add(notDeployedAttr);
		
		if(attrs != null) {
			list.mergeAttributes(attrs);
		}
		
		return this.get(list);
	}
	
	/**
	 * Compacts the array to the deployed IDs. For example, {a,b,c} with b not deployed becomes
	 * {a,null,c}, count 2, and the result is {a,c}. It returns null if the input is null or no ID
	 * is deployed.
	 */
	private IRepositoryEntryID[] getDeployed(IRepositoryEntryID[] ids, boolean isDeployed) throws PMLException {		
		if(ids == null) {
			return null;
		}
		
		int count = 0;
		
		for(int i = 0; i < ids.length; i++) {
			if(! this.isDeployed(ids[i])) {
				ids[i] = null;
			}
			else {
				count++;
			}
		}
		
		if(count == 0) {
			return null;
		}
		
		IRepositoryEntryID[] eids = new IRepositoryEntryID[count];
		int k = 0;
		
		for(int i = 0; i < ids.length; i++) {
			if(ids[i] != null) {
				eids[k++] = ids[i];
			}
		}
		
		return eids;
	}

	@Override
	public boolean isDeployed(IRepositoryEntryID id) throws PMLException {
		AttributeList alist = this.getAttributes(id);
		
		// As in isActive, an entry with no attributes carries no marker, so it counts as deployed.
		if(alist == null || !alist.has(notDeployedAttr)) {
			return true;
		}
		
		return false;
	}

	@Override
	public boolean setDeployed(boolean deployed, IRepositoryEntryID... ids) throws PMLException {
		// DEPLOYMENT_ONLY leaves the activation bit unset, so the false passed for activation has
		// no effect.
		return setStatus(ids, false, deployed, DEPLOYMENT_ONLY);
	}

	@Override
	public Iterator<IPolicy> activeIteration() {
		// The iterator is created over this repository; which policies it yields is decided in
		// SimpleActivePolicyIterator.
		return new SimpleActivePolicyIterator(this);
	}
}
