/*
 * Gives each repository operation a single-item form. The item is wrapped in a one-element array,
 * passed to the array form that subclasses implement, and the first result is unwrapped. The class
 * also tracks a connected flag and merges an object's own attributes with extra ones. It builds
 * clear and remove-by-attributes from an ID lookup followed by a bulk remove.
 */
package com.ibm.arena.repository;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.arena.common.attrs.IAttributedObject;

import java.io.Serializable;

/**
 * Helper class for IRepository, providing singular access to those methods involving a single item
 * and its attributes.
 */
public abstract class AbstractRepository implements IRepository {
	/**
	 * Only connect and disconnect change this flag, and neither base version throws.
	 */
	boolean isConnected;

	public AbstractRepository() {
		this.isConnected = false;
	}

	public void connect() throws RepositoryException {
		this.isConnected = true;
	}

	public void disconnect() throws RepositoryException {
		this.isConnected = false;
	}

	public boolean isConnected() {
		return this.isConnected;
	}

	public void clear() throws RepositoryException {
		// A null ID array makes clear a no-op and skips the bulk remove.
		IRepositoryItemID[] ids = getAllIDs();
		if (ids != null) {
			remove(ids);
		}
	}

	public boolean addAttributes(IRepositoryItemID id, AttributeList attr)
			throws RepositoryException {
		IRepositoryItemID[] ilist = new IRepositoryItemID[1];
		ilist[0] = id;
		AttributeList[] alist = new AttributeList[1];
		alist[0] = attr;

		return addAttributes(ilist, alist);
	}

	public Serializable get(IRepositoryItemID id) throws RepositoryException {
		IRepositoryItemID[] ilist = new IRepositoryItemID[1];
		ilist[0] = id;
		Serializable[] slist = get(ilist);
		// A null or empty result array is reported as null, the same as an item that is not found.
		if ((slist == null) || (slist.length == 0)) {
			return null;
		}

		return slist[0];
	}

	public AttributeList getAttributes(IRepositoryItemID id)
			throws RepositoryException {
		IRepositoryItemID[] ilist = new IRepositoryItemID[1];
		ilist[0] = id;
		AttributeList[] alist = getAttributes(ilist);
		if ((alist == null) || (alist.length == 0)) {
			return null;
		}

		return alist[0];
	}

	public IRepositoryItemID[] getAllIDs() throws RepositoryException {
		// Passes an empty AttributeList to the query form of get, and clear treats whatever comes
		// back as the full ID set.
		return get(new AttributeList());
	}

	public IRepositoryItemID put(Serializable object, AttributeList attr)
			throws RepositoryException {
		Serializable[] slist = new Serializable[1];
		slist[0] = object;
		AttributeList[] alist = new AttributeList[1];
		alist[0] = attr;
		IRepositoryItemID[] ilist = put(slist, alist);
		if ((ilist == null) || (ilist.length == 0)) {
			return null;
		}

		return ilist[0];
	}

	public boolean replace(IRepositoryItemID id, Serializable o,
			AttributeList attr) throws RepositoryException {
		IRepositoryItemID[] ilist = new IRepositoryItemID[1];
		ilist[0] = id;
		Serializable[] slist = new Serializable[1];
		slist[0] = o;
		AttributeList[] alist = new AttributeList[1];
		alist[0] = attr;

		return replace(ilist, slist, alist);
	}

	public boolean replaceAttributes(IRepositoryItemID id, AttributeList attr)
			throws RepositoryException {
		IRepositoryItemID[] ilist = new IRepositoryItemID[1];
		ilist[0] = id;
		AttributeList[] alist = new AttributeList[1];
		alist[0] = attr;

		return replaceAttributes(ilist, alist);
	}

	public boolean remove(AttributeList attr) throws RepositoryException {
		// Returns true at once for an empty list, so an empty query never reaches the bulk remove
		// that getAllIDs-style lookups would feed.
		if (attr.size() == 0) {
			return true;
		}

		IRepositoryItemID[] ids = get(attr);
		if (ids == null) {
			return true;
		}

		return remove(ids);
	}

	public boolean remove(IRepositoryItemID id) throws RepositoryException {
		IRepositoryItemID[] ilist = new IRepositoryItemID[1];
		ilist[0] = id;

		return remove(ilist);
	}

	/**
	 * If attr is null, the object's list is returned, or null when it has none. If the object has
	 * no attributes, attr is returned unchanged. If both are present, attr is cloned and the
	 * object's attributes are appended, so addAll works on the copy rather than on attr.
	 */
	protected AttributeList mergeAttributes(IAttributedObject object,
			AttributeList attr) {
		AttributeList objAttr = object.getAttributes();
		if (attr == null) {
			if (objAttr != null) {
				attr = objAttr;
			}
		} else if (objAttr != null) {
			attr = (AttributeList) attr.clone();
			attr.addAll(objAttr);
		}

		return attr;
	}

	public IRepositoryItemID put(IAttributedObject object)
			throws RepositoryException {
		// An object that does not implement Serializable fails here with ClassCastException.
		IRepositoryItemID id = put((Serializable) object,
				object.getAttributes());

		return id;
	}

	public IRepositoryItemID[] put(IAttributedObject[] object)
			throws RepositoryException {
		AttributeList[] attr = new AttributeList[object.length];
		for (int i = 0; i < object.length; i++) {
			attr[i] = object[i].getAttributes();
		}

		return put(object, attr);
	}

	public IRepositoryItemID put(IAttributedObject object, AttributeList attr)
			throws RepositoryException {
		// With no extra attributes, the object is stored with only its own attribute list.
		if (attr == null)
			return put(object);
		return put((Serializable) object, mergeAttributes(object, attr));
	}

	public boolean replace(IRepositoryItemID[] ids, IAttributedObject[] objects)
			throws RepositoryException {
		AttributeList[] attr = new AttributeList[objects.length];
		for (int i = 0; i < objects.length; i++) {
			attr[i] = objects[i].getAttributes();
		}

		return replace(ids, objects, attr);
	}

	public boolean replace(IRepositoryItemID id, IAttributedObject object)
			throws RepositoryException {
		return replace(id, object, object.getAttributes());
	}

	public String toString() {
		return getClass().getName() + ":" + itemCount() + " total items";
	}
}
