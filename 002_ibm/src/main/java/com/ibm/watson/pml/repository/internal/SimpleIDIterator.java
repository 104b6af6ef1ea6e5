/*
 * Iterates the entry IDs of a typed repository, fetching the whole ID list on the first hasNext
 * call and walking it with a cursor. Iteration ends at the array's end or at the first null ID,
 * and a disconnected repository or a failed fetch reports no further elements.
 */
package com.ibm.watson.pml.repository.internal;

import com.ibm.watson.pml.repository.IRepositoryEntryID;
import com.ibm.watson.pml.repository.ITypedRepository;

import java.util.Iterator;

public class SimpleIDIterator<T, E extends Throwable> implements Iterator<IRepositoryEntryID> {

	ITypedRepository<T, E> repository;
	IRepositoryEntryID[] allIDs = null;
	int currentIDIndex = -1;
	
	public SimpleIDIterator(ITypedRepository<T, E> rep) {
		super();
		repository = rep;
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#hasNext()
	 */
	@Override
	public boolean hasNext() {
		if (!repository.isConnected()) {
			return false;
		}
		if (allIDs == null) {
			try {
				allIDs = repository.getAllIDs();
			} catch (Throwable e) {
				return false;
			}
			currentIDIndex = -1;
		}
		if (allIDs != null && allIDs.length > (currentIDIndex+1) && allIDs[currentIDIndex+1] != null) {
			return true;
		} else {	
			return false;
		}
		
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#next()
	 */
	@Override
	public IRepositoryEntryID next() {
		
		// Callers must first get true from hasNext, since next neither loads the ID list nor
		// checks bounds.
		currentIDIndex = currentIDIndex+1;		
		return allIDs[currentIDIndex];
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#remove()
	 */
	@Override
	public void remove() {
		try {
			repository.remove(allIDs[currentIDIndex]);
		} catch(Throwable e) {
			// we ignore exceptions in remove, since we cannot regain control of the returned IDS.
		}
		
	}

}
