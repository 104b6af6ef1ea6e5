package com.ibm.watson.pml.repository.internal;

import com.ibm.watson.pml.repository.IRepositoryEntryID;
import com.ibm.watson.pml.repository.ITypedRepository;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This class provides a default Iterator implementation, based on a general Repository.<br>
 * 
 * Note: The primary purpose of this class is to serve as a reference implementation -
 * The performance of the initialization of an Iterator of this class is not optimal
 * since all contentIDs will be obtained from the repository at start.<br>
 * 
 * Also: If remove() or next() are called at subsequent points in time, the repository state may have changed,
 * potentially corrupting the iteration. 
 */
public class SimpleItemIterator<T, E extends Throwable> implements Iterator<T> {

	ITypedRepository<T, E> repository;
	IRepositoryEntryID[] allIDs = null;
	int currentIDIndex = -1;	
	int lastReturnedIndex = -1;
	/**
	 * Buffered by hasNext and cleared by next, so repeated hasNext calls fetch nothing new.
	 */
	transient T nextItem = null;

	public SimpleItemIterator(ITypedRepository<T, E> rep) {
		super();
		repository = rep;
		
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#hasNext()
	 */
	@Override
	public boolean hasNext() {
		// A buffered item is reported before the connection is checked, so it is still returned
		// after a disconnect.
		if (nextItem != null)
			return true;
		
		if (!repository.isConnected()) {			
			return false;
		}
		if (allIDs == null) {
			try {
				// IDs are fetched once. Entries added later are never visited, and entries removed
				// later are skipped when get returns null or fails.
				allIDs = repository.getAllIDs();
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
	public T next() {
		if (!hasNext())
			throw new NoSuchElementException();
		T t = nextItem;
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
			// Removes the entry last returned by next; a pending buffered item is kept.
			repository.remove(allIDs[lastReturnedIndex]);
		} catch(Throwable e) {
			// if for any reason we couldn't remove, just skip over it, and leave the item as it is in the repository
		} finally {
			lastReturnedIndex = -1;
		}
		
	}

}
