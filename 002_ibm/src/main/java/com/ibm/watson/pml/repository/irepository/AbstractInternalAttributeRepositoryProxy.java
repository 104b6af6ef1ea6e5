package com.ibm.watson.pml.repository.irepository;

import com.ibm.arena.common.attrs.Attribute;
import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.arena.repository.IRepository;
import com.ibm.arena.repository.IRepositoryItemID;
import com.ibm.arena.repository.RepositoryException;
import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.repository.IPMLRepository;
import com.ibm.watson.pml.repository.IRepositoryEntryID;

import java.io.File;
import java.io.Serializable;

/**
 * A repository proxy that keeps some attributes internal to the storage, and filters those from the
 * returned items.
 */
abstract class AbstractInternalAttributeRepositoryProxy <T extends Serializable>
        extends AbstractRepositoryProxy<T>
        implements IPMLRepository<T> {

	/** list of internal attribute names */
	protected String[] internalAttributeNames;
	
	/**
	 * Create a repo proxy with a given repo
	 * @param rep
	 * @param internalAttributeNames
	 */
	protected AbstractInternalAttributeRepositoryProxy (IRepository rep, String[] internalAttributeNames) {
		super(rep);
		this.internalAttributeNames = internalAttributeNames;
	}
	
	/**
	 * Create a repo proxy backed by a filed repo in the given directory
	 * @param path
	 * @param id
	 * @param internalAttributeNames
	 */
	protected AbstractInternalAttributeRepositoryProxy (File path, String id, String[] internalAttributeNames) {
		super (path, id);
		this.internalAttributeNames = internalAttributeNames;
	}
	
	/**
	 * Create a repo proxy backed by a filed repo in the temporary directory
	 * @param id
	 * @param internalAttributeNames
	 */
	protected AbstractInternalAttributeRepositoryProxy (String id, String[] internalAttributeNames) {
		super (new File (System.getProperty("java.io.tmpdir")), id);
		this.internalAttributeNames = internalAttributeNames;
	}
	
	/**
	 * Create a repo proxy with a shared memory repo
	 * @param internalAttributeNames
	 */
	protected AbstractInternalAttributeRepositoryProxy (String[] internalAttributeNames) {
		// The shared memory repository comes from the implicit super() call to the no-argument
		// AbstractRepositoryProxy constructor.
		this.internalAttributeNames = internalAttributeNames;
	}
	
	//================================================================
	//  Filter out some internal attributes
	//================================================================
	
	@Override
	protected AttributeList getItemAttributesToStore (T t) {

		// Null tells put() that there are no internal attributes, so it stores the caller's list
		// unchanged.
		if (internalAttributeNames == null) return null;
		
		// collect the internal attributes stored in the item
		AttributeList attrs = new AttributeList();
		// Only internal attributes the subclass can read from the item are collected; names it
		// returns null for are skipped.
		for (int i= 0; i < internalAttributeNames.length; i++) {
			Attribute a = getItemAttribute(t, internalAttributeNames[i]);
			if (a != null) attrs.add(a);
		}

		return attrs;
	}
	
	/**
	 * Get a named attribute from a repository item
	 * @param t
	 * @param attributeName
	 * @returns the attribute, or null
	 */
	protected abstract Attribute getItemAttribute (T t, String attributeName);
	
	@Override
	public AttributeList[] getAttributes (IRepositoryEntryID[] id) throws PMLException {
		// Public reads always strip internal attributes, so callers never see them.
		return internalGetAttributes(id, true);
	}
	
	/**
	 * Get all attributes associated with the given ids.  Chooses whether or not to
	 * remove internal attributes from the list.
	 * @param rid
	 * @param removeInternals
	 * @throws PMLException
	 * @return
	 */
	protected AttributeList[] internalGetAttributes (IRepositoryEntryID[] rid, boolean removeInternals) throws PMLException {
		// Reads the raw stored lists, which still include the internal attributes.
		AttributeList[] alists = super.getAttributes(rid);
		if (alists == null) return null;
		
		if (removeInternals) alists = removeInternalAttributes(alists);
		
		return alists;
	}
	
	/**
	 * Get all attributes associated with the given id.  Chooses whether or not to
	 * remove internal attributes from the list.
	 * @param rid
	 * @param removeInternals
	 * @throws PMLException
	 * @return
	 */
	protected AttributeList internalGetAttributes (IRepositoryEntryID rid, boolean removeInternals) throws PMLException {
		// Wraps the single id so both forms share one lookup path; a null array from the backing
		// store becomes a null list.
		AttributeList[] alists = internalGetAttributes (new IRepositoryEntryID[] {rid}, removeInternals);
		if (alists == null) return null;
		return alists[0];
	}

	@Override
	public boolean replaceAttributes (IRepositoryEntryID rid, AttributeList al) throws PMLException {

		// The caller's list holds no internal attributes, so the stored ones are copied back
		// first; otherwise replacing would erase them.
		al = addInternalAttributes(rid, al);
		return super.replaceAttributes(rid, al);
	}

	@Override
	public boolean replace (IRepositoryEntryID[] rid, T[] t, AttributeList[] attrs) throws PMLException {	
		// Calls the repository directly instead of super.replace, so the internal attributes are
		// added exactly once.
		IRepositoryItemID[] ids = RepositoryEntryID.convert(rid);
		// Must run before the replace, because it reads the attributes still stored for each id.
		attrs = addInternalAttributes(rid, attrs);
		// Internal attributes the new items carry take the place of the stored ones.
		if (attrs != null && internalAttributeNames != null) {
			for (int i = 0; i < attrs.length; i++) {
				for (int j = 0; j < internalAttributeNames.length; j++) {
					Attribute a = getItemAttribute(t[i], internalAttributeNames[j]);
					if (a != null) {
						attrs[i].removeAttribute(internalAttributeNames[j]);
						attrs[i].add(a);
					}
				}
			}
		}
		try {
			return repository.replace(ids, t, attrs);
		} catch (RepositoryException e) {
			throw new PMLException ("Replacing items", e);
		}
	}

	/**
	 * Add back the internal attributes for a list of items.
	 * @param rid
	 * @param attrs
	 * @throws PMLException
	 * @return modified copies of the attributes, or null if attrs is null
	 */
	protected AttributeList[] addInternalAttributes (IRepositoryEntryID[] rid, AttributeList[] attrs) throws PMLException {
		if (attrs == null) return null;
		AttributeList[] newAttrs = new AttributeList[attrs.length];
		for (int i=0;i<attrs.length;i++) {
			// rid and attrs are paired by index, so rid must be at least as long as attrs.
			newAttrs[i] = addInternalAttributes(rid[i], attrs[i]);
		}
		return newAttrs;
	}
	
	/**
	 * Remove the internal attributes for a list of items.
	 * @param attrs
	 * @throws PMLException
	 * @return modified copies of the attributes, or null if attrs is null
	 */
	protected AttributeList[] removeInternalAttributes (AttributeList[] attrs) throws PMLException {
		if (attrs == null) return null;
		AttributeList[] newAttrs = new AttributeList[attrs.length];
		for (int i=0;i<attrs.length;i++) {
			newAttrs[i] = removeInternalAttributes(attrs[i]);
		}
		return newAttrs;
	}
	
	/**
	 *  Returns a modified copy of attrs with the internal attributes added from the stored item.
	 */
	protected AttributeList addInternalAttributes (IRepositoryEntryID rid, AttributeList attrs) throws PMLException {

		// A null list becomes an empty list, so the stored internal attributes are still kept.
		AttributeList newAttrs = attrs == null ? new AttributeList() : (AttributeList)attrs.clone();

		// get the current existing item attributes and add the internal ones
		if (internalAttributeNames != null) {
			// Reads without filtering; with filtering this lookup would find no internal
			// attributes to copy.
			AttributeList existingAttributes = internalGetAttributes(rid, false);
			for (int i= 0; i < internalAttributeNames.length; i++) {
				// Nothing here checks for a null list, so it relies on the repository returning
				// one for rid.
				Attribute a = existingAttributes.getAttribute(internalAttributeNames[i]);
				if (a != null) newAttrs.add(a);
			}
			return newAttrs;
		}
		return newAttrs;
	}
	
	/**
	 *  Returns a modified copy of attrs with the internal attributes removed.
	 */
	protected AttributeList removeInternalAttributes (AttributeList attrs) throws PMLException {
		if (attrs == null) return null;
		
		// make a clone so we don't mod the original
		AttributeList newAttrs = (AttributeList)attrs.clone();
		// With no internal names the clone comes back unchanged.
		if (internalAttributeNames != null) {
			for (int i= 0; i < internalAttributeNames.length; i++) {
				newAttrs.removeAttribute(internalAttributeNames[i]);
			}
			return newAttrs;
		}
		return newAttrs;
	}
	
	@Override
	public IRepositoryEntryID newRepositoryEntryID(String id, boolean noCollide) throws PMLException {
		try {
			return new RepositoryEntryID (repository.newRepositoryItemID(id, noCollide));
		} catch (RepositoryException e) {
			throw new PMLException ("Converting an id", e);
		} 
	}
}
