/*
 * Walks a policy array in order and yields only its non-null slots. hasNext scans ahead from the
 * cursor without moving it, and next moves the cursor to the same slot that scan found; removal is
 * not supported.
 */
package com.ibm.watson.pml.repository.internal;

import com.ibm.watson.pml.policy.IPolicy;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class PolicyArrayIterator implements Iterator<IPolicy> {

	IPolicy[] items = null;
	/**
	 * Slot of the last returned policy; -1 means nothing has been returned yet.
	 */
	int index = -1;

	public PolicyArrayIterator(IPolicy[] policies) {
		super();
		items = policies;
	}
	/* (non-Javadoc)
	 * @see java.util.Iterator#hasNext()
	 */
	@Override
	public boolean hasNext() {
		if (items == null)
			return false;
		int nextIndex = index+1;
		// For items [a, null, b] after returning a at index 0, the scan skips slot 1 and stops at
		// 2, so hasNext reports true.
		while(nextIndex < items.length && items[nextIndex] == null)
			nextIndex++;
		if (nextIndex < items.length)
			return true;
		else
			return false;					
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#next()
	 */
	@Override
	public IPolicy next() {
		if (!hasNext())
			throw new NoSuchElementException();
		IPolicy policy = null;
		index++;
		while (index < items.length && items[index]==null)
			index++;
		if (index < items.length)
			policy = items[index];
		return policy;
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#remove()
	 */
	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

}
