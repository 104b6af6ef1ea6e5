package com.ibm.watson.pml.repository.internal;

import com.ibm.watson.pml.policy.IPolicy;
import com.ibm.watson.pml.repository.IPolicyRepository;
import com.ibm.watson.pml.repository.IRepositoryEntryID;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This class provides a default Iterator implementation for repository-based active policies,
 * based on the general getActive() method.<br>
 */
public class SimpleActivePolicyIterator implements Iterator<IPolicy> {

	IPolicyRepository repository;
	IRepositoryEntryID[] allIDs = null;
	int currentIDIndex = -1;	
	int lastReturnedIndex = -1;
	/**
	 * Holds a policy fetched by hasNext that next has not yet handed out. Null means nothing is
	 * buffered.
	 */
	transient IPolicy nextItem = null;

	public SimpleActivePolicyIterator(IPolicyRepository rep) {
		super();
		repository = rep;
		
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#hasNext()
	 */
	@Override
	public boolean hasNext() {
		if (nextItem != null)
			return true;
		if (allIDs == null) {
			try {
				// Active IDs are fetched only once, on the first hasNext. A failure there ends the
				// iteration.
				allIDs = repository.getActive();
			} catch (Throwable e) {
				return false;
			}
			currentIDIndex = -1;
		}
		if (allIDs != null) {			
			int i = currentIDIndex+1;
			// Skip over the cases when we explicitly inserted null
			while (nextItem == null && i < allIDs.length) {
				if (allIDs[i] != null) {
					try {
						nextItem = repository.get(allIDs[i]);
					} catch (Throwable e) {
						// nothing to do, skip this item if it cannot be get()					
					}							
				}
				currentIDIndex = i;	
				i ++;
			}			
		} 
		if (nextItem != null) {
			return true;
		} else {	
			return false;
		}
		
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#next()
	 */
	@Override
	public IPolicy next() {
		if (!hasNext())
			throw new NoSuchElementException();
		IPolicy t = nextItem;
		lastReturnedIndex = currentIDIndex;
		nextItem = null;
		return t;
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#remove()
	 */
	@Override
	public void remove() {
		try {
			// Removes the entry last returned by next; a pending buffered policy is kept.
			repository.remove(allIDs[lastReturnedIndex]);
		} catch(Throwable e) {
			// if for any reason we couldn't remove, just skip over it, and leave the item as it is in the repository
		} finally {
			lastReturnedIndex = -1;
		}
		
	}

}
