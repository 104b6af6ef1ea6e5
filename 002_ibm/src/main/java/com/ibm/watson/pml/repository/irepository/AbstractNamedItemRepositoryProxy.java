package com.ibm.watson.pml.repository.irepository;

import com.ibm.arena.common.attrs.Attribute;
import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.arena.common.attrs.StringAttribute;
import com.ibm.arena.repository.IRepository;
import com.ibm.arena.repository.IRepositoryItemID;
import com.ibm.arena.repository.RepositoryException;
import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.repository.IPMLRepository;
import com.ibm.watson.pml.repository.IRepositoryEntryID;

import java.io.File;
import java.io.Serializable;

/**
 * An abstract repository proxy for items with a name to search on.
 */
public abstract class AbstractNamedItemRepositoryProxy <T extends Serializable>
		extends AbstractInternalAttributeRepositoryProxy<T>
		implements IPMLRepository<T> {

	/**
	 * The leading and trailing underscores keep this stored key apart from item attributes that
	 * callers pass in.
	 */
	protected static final String NAME_ATTR = "__name__";
	
	/**
	 * Create a repo proxy
	 * @param rep
	 */
	protected AbstractNamedItemRepositoryProxy (IRepository rep) {
		// The name is the only internal attribute, so it is stored for searching and removed from
		// every attribute list returned to callers.
		super(rep, new String[]{NAME_ATTR});
	}
	
	/**
	 * Create a repo proxy backed by a filed repo in the given directory
	 * @param path
	 * @param id
	 */
	protected AbstractNamedItemRepositoryProxy (File path, String id) {
		super (path, id, new String[] {NAME_ATTR});
	}
	
	/**
	 * Create a repo proxy backed by a filed repo in the temporary directory
	 * @param id
	 */
	protected AbstractNamedItemRepositoryProxy (String id) {
		super (id, new String[] {NAME_ATTR});
	}
	
	/**
	 * Create a repo proxy with a shared memory repo
	 */
	protected AbstractNamedItemRepositoryProxy () {
		super(new String[] {NAME_ATTR});
	}
	
	//================================================================
	//  Implements the getByName() call
	//================================================================

	@Override
	protected Attribute getItemAttribute(T t, String name) {
		// The name is read from the item at put time, so it follows getItemName rather than any
		// attribute the caller passes in.
		if (name.equals(NAME_ATTR)) return new StringAttribute (NAME_ATTR, getItemName(t));
		return null;
	}

	/**
	 * Sub-classes implement this to return the name of the item
	 * @param t
	 */
	protected abstract String getItemName (T t);
	
	/**
	 * @return an attribute list containing the NAME_ATTR set with the given name
	 */
	protected static AttributeList nameAttributes (String name) {
		
		// A null name gives a null query list; what repository.get does with that depends on the
		// backing repository.
		if (name==null) return null;
		
		AttributeList alist = new AttributeList();
		Attribute attr = new StringAttribute(NAME_ATTR, name);
		alist.add(attr);
		
		return alist;
	}
	
	public IRepositoryEntryID[] getByName (String name) throws PMLException {

		AttributeList alist = nameAttributes(name);
		IRepositoryItemID[] ids;
		try {
			// Matches on the stored internal name attribute, so more than one id can come back
			// when names repeat.
			ids = repository.get(alist);
		} catch (RepositoryException e) {
			throw new PMLException ("Exception getting policy by name", e);
		}
		return RepositoryEntryID.convert(ids);
	}

}
