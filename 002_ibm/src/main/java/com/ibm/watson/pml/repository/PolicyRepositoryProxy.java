/*
 * Forwards every IPolicyRepository call to the repository given to the constructor, which the
 * superclass holds in the inherited repository field. Each method casts that field to
 * IPolicyRepository and hands its arguments over unchanged. Return values and any PMLException
 * pass straight back to the caller. The proxy keeps no state of its own, so activation,
 * deployment, set membership and ordering rules are all the delegate's.
 */
package com.ibm.watson.pml.repository;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.policy.IPolicy;
import com.ibm.watson.pml.policy.IPolicyIDSet;
import com.ibm.watson.pml.policy.IPolicySet;

import java.util.Iterator;

/**
 * This class handles wrapping an IPolicyRepository, which ultimately wraps a generic IRepository&lt;IPolicy>.
 *
 * Every IPolicyRepository call is forwarded to the wrapped repository, so the interface only has to be
 * implemented once and the proxy serves as the delegate.
 *
 */
public class PolicyRepositoryProxy
extends PMLRepositoryProxy<IPolicy>
implements IPolicyRepository {

    /**
     * The casts in every forwarding method rely on this parameter type; accepting a wider
     * repository type here would let those casts fail with ClassCastException at call time.
     */
    public PolicyRepositoryProxy(IPolicyRepository rep) {
        super(rep);
    }

    // ----- IPolicyRepository related methods -----

    @Override
    public IRepositoryEntryID[] getByName(String name) throws PMLException {
        // Whatever the delegate returns for an unknown name, whether null or an empty array,
        // reaches the caller as is.
        return ((IPolicyRepository) repository).getByName(name);
    }

    @Override
	public boolean isActive(IRepositoryEntryID id) throws PMLException {
    	return ((IPolicyRepository) repository).isActive(id);
	}

	@Override
	public boolean[] isActive(IRepositoryEntryID[] ids) throws PMLException {
		// The batch query is forwarded as one call rather than looped over isActive(id), so how
		// the returned array lines up with ids is set by the delegate.
		return ((IPolicyRepository) repository).isActive(ids);
	}

	@Override
	public boolean setActive(IRepositoryEntryID id, boolean newActivation) throws PMLException {
		return ((IPolicyRepository) repository).setActive(id, newActivation);
	}

	@Override
	public boolean setActive(IRepositoryEntryID[] ids, boolean newActivation) throws PMLException {
		// The whole array goes to the delegate in one call, so whether a partial failure rolls
		// back or leaves some entries changed depends on the delegate.
		return ((IPolicyRepository) repository).setActive(ids, newActivation);
	}

	@Override
	public IRepositoryEntryID[] getActive() throws PMLException {
		return ((IPolicyRepository) repository).getActive();
	}

	@Override
    public IPolicyIDSet getIDSet(IRepositoryEntryID id) throws PMLException {
		return ((IPolicyRepository) repository).getIDSet(id);
    }

	@Override
    public IRepositoryEntryID getSet(String name) throws PMLException {
		// The getSet overloads are chosen by argument type at compile time: a String yields one
		// ID, an ID yields one set, an AttributeList yields an ID array, and an ID array yields a
		// set array.
		return ((IPolicyRepository) repository).getSet(name);
    }

	@Override
    public IPolicySet getSet(IRepositoryEntryID id) throws PMLException {
		return ((IPolicyRepository) repository).getSet(id);
    }

	@Override
    public IRepositoryEntryID[] getSet(AttributeList attrs) throws PMLException {
		return ((IPolicyRepository) repository).getSet(attrs);
    }

	@Override
    public IRepositoryEntryID putIDSet(IPolicyIDSet set, AttributeList attrs) throws PMLException {
		return ((IPolicyRepository) repository).putIDSet(set, attrs);
    }

	@Override
    public IRepositoryEntryID putSet(IPolicySet set, AttributeList attrs) throws PMLException {
		return ((IPolicyRepository) repository).putSet(set, attrs);
    }

	@Override
    public IRepositoryEntryID putIDSet(IPolicyIDSet set) throws PMLException {
		return ((IPolicyRepository) repository).putIDSet(set);
    }

	@Override
    public IRepositoryEntryID putSet(IPolicySet set) throws PMLException {
		return ((IPolicyRepository) repository).putSet(set);
    }

	@Override
    public boolean removeSet(IRepositoryEntryID id, boolean andMembers) throws PMLException {
		// The andMembers flag is passed through untouched, so whether member policies are deleted
		// with the set is up to the delegate.
		return ((IPolicyRepository) repository).removeSet(id, andMembers);
    }

	@Override
    public void clearSets() throws PMLException {
		((IPolicyRepository) repository).clearSets();
    }

	@Override
    public IRepositoryEntryID[] getAllSetIDs() throws PMLException {
		return ((IPolicyRepository) repository).getAllSetIDs();
    }

	@Override
    public int setCount() {
		// setCount declares no PMLException, so this forward works only because the interface's
		// setCount throws no checked exception either.
		return ((IPolicyRepository) repository).setCount();
    }

	@Override
    public IPolicySet[] getSet(IRepositoryEntryID[] ids) throws PMLException {
		return ((IPolicyRepository) repository).getSet(ids);
    }

	@Override
    public boolean replaceIDSet(IRepositoryEntryID id, IPolicyIDSet  idset) throws PMLException {
		return ((IPolicyRepository) repository).replaceIDSet(id, idset);
    }

	@Override
    public boolean replaceSet(IRepositoryEntryID id, IPolicySet set) throws PMLException {
		return ((IPolicyRepository) repository).replaceSet(id, set);
    }

	@Override
    public boolean replaceIDSet(IRepositoryEntryID id, IPolicyIDSet set, AttributeList attrs) throws PMLException {
		return ((IPolicyRepository) repository).replaceIDSet(id, set, attrs);
    }

	@Override
    public boolean replaceSet(IRepositoryEntryID id, IPolicySet set, AttributeList attrs) throws PMLException {
		return ((IPolicyRepository) repository).replaceSet(id, set, attrs);
    }

	@Override
	public boolean removeSetMembers(IRepositoryEntryID setid, IRepositoryEntryID... members) throws PMLException {
		// A varargs array passed on as a single argument is the same array reference, so the
		// delegate sees exactly the array the caller built.
		return ((IPolicyRepository) repository).removeSetMembers(setid, members);
	}

	@Override
	public IRepositoryEntryID[] addSetMembers(IRepositoryEntryID setid, IPolicy... members) throws PMLException {
		// This overload takes policy objects and returns the IDs they were stored under, while the
		// ID overload below returns only a boolean; Java picks between them by the element type of
		// members.
		return ((IPolicyRepository) repository).addSetMembers(setid, members);
	}

	@Override
	public boolean addSetMembers(IRepositoryEntryID setid, IRepositoryEntryID... members) throws PMLException {
		return ((IPolicyRepository) repository).addSetMembers(setid, members);
	}

	@Override
	public IRepositoryEntryID[] getDeployed(boolean deployed, AttributeList attrs) throws PMLException {
		return ((IPolicyRepository) repository).getDeployed(deployed, attrs);
	}

	@Override
	public boolean isDeployed(IRepositoryEntryID id) throws PMLException {
		return ((IPolicyRepository) repository).isDeployed(id);
	}

	@Override
	public boolean setDeployed(boolean enable, IRepositoryEntryID... ids) throws PMLException {
		// The boolean comes first so that ids can be the trailing varargs parameter.
		return ((IPolicyRepository) repository).setDeployed(enable, ids);
	}

	@Override
	public AttributeList getSetAttributes(IRepositoryEntryID id) throws PMLException {
		return ((IPolicyRepository) repository).getSetAttributes(id);
	}

	@Override
	public AttributeList[] getSetAttributes(IRepositoryEntryID[] ids) throws PMLException {
		return ((IPolicyRepository) repository).getSetAttributes(ids);
	}

	@Override
	public long getModificationTime() throws PMLException{
		return ((IPolicyRepository) repository).getModificationTime();
	}

	@Override
	public Iterator<IPolicy> activeIteration() throws PMLException {
		// The delegate's iterator is returned directly, so its behaviour when the repository
		// changes during iteration is the delegate's.
		return ((IPolicyRepository) repository).activeIteration();
	}
}
