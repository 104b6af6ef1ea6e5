package com.ibm.watson.pml.repository.irepository;

import com.ibm.arena.repository.IRepositoryItemID;
import com.ibm.watson.pml.repository.AbstractRepositoryEntryID;
import com.ibm.watson.pml.repository.IRepositoryEntryID;

/**
 * Entry ID that wraps an IRepositoryItemID; equality and hash depend only on the wrapped item ID.
 */
class RepositoryEntryID extends AbstractRepositoryEntryID 
	implements IRepositoryEntryID {
	private static final long serialVersionUID = -7289344814981757L;

	protected IRepositoryItemID itemID;
	
	private IRepositoryItemID getItemID() {
		return this.itemID;
	}
	
	/**
	 * Convert an array of IRepositoryItemID's to the equivalent array of IRepositoryEntryID's.
	 * @param iids arrays of IRepositoryItemID's
	 * @return arrays of IRepositoryEntryID's equivalent to original IRepositoryItemID's
	 */
	static IRepositoryEntryID[] convert(IRepositoryItemID[] iids) {
		// Null in gives null out; each item ID gets a fresh wrapper, so element order and length
		// are kept.
		if(iids == null) {
			return null;
		}
		
		IRepositoryEntryID[] eids = new IRepositoryEntryID[iids.length];
		
		for(int i = 0; i < iids.length; i++) {
			eids[i] = new RepositoryEntryID(iids[i]);
		}
		
		return eids;
	}
	
	/**
	 * Convert an array of IRepositoryEntryID's to the equivalent array of IRepositoryItemID's
	 * @param eids arrays of IRepositoryEntryID's
	 * @return arrays of IRepositoryItemID's equivalent to original IRepositoryEntryID's
	 */
	static IRepositoryItemID[] convert(IRepositoryEntryID[] eids) {
		// Null in gives null out; a null or foreign element makes the per-element convert throw.
		if(eids == null) {
			return null;
		}
		
		IRepositoryItemID[] iids = new IRepositoryItemID[eids.length];
		
		for(int i = 0; i < eids.length; i++) {
			iids[i] = RepositoryEntryID.convert(eids[i]);
		}
		
		return iids;
	}
	
	/**
	 * Constructor
	 * @param id the IRepositoryItemID wrapped by this entry ID
	 */
	RepositoryEntryID(IRepositoryItemID id) {
		this.itemID = id;
	}
	
	/**
	 * @param eid an IRepositoryEntryID for which to return the
	 *            underlying IRepositoryItemID
	 * @return the IRepositoryItemID corresponding to the given IRepositoryEntryID.
	 */
	static IRepositoryItemID convert(IRepositoryEntryID eid) {
		// Only IDs made by this class can be unwrapped; any other IRepositoryEntryID throws a
		// RuntimeException.
		if(eid == null) {
			throw new NullPointerException();
		}
		
		if(eid instanceof RepositoryEntryID) {
			return ((RepositoryEntryID)eid).getItemID();
		}
		else {
			throw new RuntimeException("Expecting RepositoryEntryID type)");
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the same field as equals, so wrappers of equal item IDs hash the same; a null
		// itemID hashes to 31.
		result = prime * result + (itemID == null ? 0 : itemID.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Only another RepositoryEntryID can be equal, whatever else it implements.
		if (!(obj instanceof RepositoryEntryID))
			return false;
		RepositoryEntryID other = (RepositoryEntryID) obj;
		if (itemID == null) {
			if (other.itemID != null)
				return false;
		} else if (!itemID.equals(other.itemID))
			return false;
		return true;
	}

	public boolean isEntryReadOnly() {
		return false;
	}

	@Override
	public String toString() {
		return "RepositoryEntryID [itemID=" + itemID + "]";
	}

	@Override
	public String getIdentifier() {
		// Throws NullPointerException if the wrapped itemID is null.
		return itemID.getIdentifier();
	}
}
