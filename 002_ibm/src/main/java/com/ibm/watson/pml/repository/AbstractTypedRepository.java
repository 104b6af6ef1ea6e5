/*
 * Builds the single-item, attribute-query and bulk-removal operations on the array-based methods
 * that subclasses implement: one item or ID is wrapped in a one-element array and passed on, and
 * element 0 of the answer is returned, with a null answer mapped to null.
 */
package com.ibm.watson.pml.repository;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.watson.pml.repository.internal.SimpleItemIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base implementation of ITypedRepository that builds the single-item and convenience
 * operations on top of the array-based methods.
 */
public abstract class AbstractTypedRepository<T, E extends Throwable> implements ITypedRepository<T, E> {

	/**
	 * Subclasses return a correctly typed array, which generic code cannot create itself.
	 */
	protected abstract T[] newItemArray(int size);
	
	private T[] newItemArray(T item) {
		// Goes through the subclass factory so the array has the real element type.
		Object[] array=newItemArray(1);
		array[0]=item;
		return (T[])array;
	}
	
	/**
	 * Clears the repository. If the repository is memory resident, it may be quicker to implement 
	 * clearing directly. 
	 */
	@Override
	public void clear() throws E {
		IRepositoryEntryID[] ids=getAllIDs();
		// A null ID list means the repository is empty, so nothing is removed; otherwise IDs are
		// removed one at a time.
		if (ids==null)
			return;
		for (int i=0; i<ids.length; i++)
			remove(ids[i]);
	}

	@Override
	public T get(IRepositoryEntryID id) throws E {
		T[] r=get(new IRepositoryEntryID[]{id});
		return r==null? null : r[0];
	}
	
	@Override
	public T[] getItems(AttributeList attrs) throws E {
		IRepositoryEntryID[] ids=get(attrs);
		if (ids==null)
			return null;
		List<T> items=new ArrayList<T>(ids.length);
		for (int i=0; i<ids.length; i++) {
			// Each ID is fetched separately and null results are dropped, so the returned array
			// can be shorter than the ID list, and is null when none remain.
			T t=get(ids[i]);
			if (t!=null)
				items.add(t);
		}
		if (items.size()==0)
			return null;
		T[] t=newItemArray(items.size());
		items.toArray(t);
		return t;
	}

	@Override
	public AttributeList getAttributes(IRepositoryEntryID id) throws E {
		AttributeList[] alist=getAttributes(new IRepositoryEntryID[]{id});
		return alist==null? null : alist[0];
	}

	@Override
	public IRepositoryEntryID put(T item, AttributeList attr) throws E {
		// A null attribute list is passed as a null array rather than an array holding null.
		IRepositoryEntryID[] ids=put(newItemArray(item), attr==null ? null : new AttributeList[]{attr});
		return ids==null ? null : ids[0];
	}
	
	@Override
	public IRepositoryEntryID[] put(T[] item) throws E {
		return put(item, (AttributeList[])null);
	}
	
	@Override
	public IRepositoryEntryID put(T item) throws E {
		return put(item,null);
	}

	@Override
	public boolean replace(IRepositoryEntryID id, T item) throws E {
		return replace(id,item,null);
	}

	@Override
	public boolean replace(IRepositoryEntryID id, T item, AttributeList attr) throws E {
		IRepositoryEntryID[] ids={id};
		AttributeList[] attrs= attr==null ? null : new AttributeList[]{attr};
		return replace(ids, newItemArray(item), attrs);
	}

	@Override
	public boolean remove(IRepositoryEntryID id) throws E {
		return remove(new IRepositoryEntryID[] {id});
	}

	@Override
	public int remove(AttributeList attrs) throws E {
		IRepositoryEntryID[] ids=get(attrs);
		if (ids==null)
			return 0;
		for (int i=0; i<ids.length; i++)
			remove(ids[i]);
		// Returns the count of matched IDs, not the number of removals that reported success,
		// since remove's results are ignored.
		return ids.length;
	}

	@Override
	public Iterator<T> iterator() {
		return new SimpleItemIterator<T, E>(this);
	}
	
}
