/*
 * Maps each repository item ID to its own file under the connected root directory and stores in it
 * a two-element array of the item and its attribute list, serialized through
 * FileRepositoryUtility. The ID list and the attribute index each get one fixed file in the same
 * directory. Every path helper throws while the inherited path is null, so a repository must be
 * connected before any call. Empty ID lists and empty indexes are stored by deleting their file
 * instead of writing one.
 */
package com.ibm.arena.repository.file;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.arena.repository.IRepositoryItemID;
import com.ibm.arena.repository.RepositoryAttributeIndex;
import com.ibm.arena.repository.RepositoryException;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * This simple persistence provider stores each repository item as a separate java serialized object file.
 * Attribute list are stored with the repository item.
 * 
 */
public class SimpleFilePersistenceProvider extends RootedPathPersistenceProvider implements IPersistenceProvider {

	protected static final String IDS_FILENAME         = "ids.ser";
	protected static final String ATTR_INDEX_FILENAME  = "attr-index.ser";

	/**
	 * get the file name for where repository-item IDs are stored
	 * @return filename
	 */
	protected String getIDsFile() throws RepositoryException {
		if (path == null)
			throw new RepositoryException("repository not connected");
		return path.getAbsolutePath() + File.separator + IDS_FILENAME;
	}

	/**
	 * get the file name for serialized attribute index
	 * @return filename
	 */
	protected String getAttributeIndexFile() throws RepositoryException {
		if (path == null)
			throw new RepositoryException("repository not connected");
		return path.getAbsolutePath() + File.separator + ATTR_INDEX_FILENAME;
	}

	/**
	 * compute the file name for the given repository item ID
 	 * @param id repository item id
	 * @return name of serialized file
	 */
	protected String getItemFile(IRepositoryItemID id) throws RepositoryException {
		if (path == null)
			throw new RepositoryException("repository not connected");
		// Example: with a root of /data on a system whose separator is /, identifier 7 gives
		// /data/7.ser; the identifier text is used unchanged as the file name.
		return path.getAbsolutePath() + File.separator + id.getIdentifier() + ".ser";
	}

	public void storeItemAndAttributes(IRepositoryItemID id, Serializable item, AttributeList alist)
			throws RepositoryException {
		File f = new File(getItemFile(id));
		// Slot 0 holds the item and slot 1 the attribute list, which may be null;
		// loadItemAndAttributes returns this same layout to its callers.
		Object[] items = new Object[2];
		items[0] = item;
		items[1] = alist;
		FileRepositoryUtility.serialize(f, items);
	}

	public Object[] loadItemAndAttributes(IRepositoryItemID id) throws RepositoryException {
		File f = new File(getItemFile(id));
		Object items[] = (Object[]) FileRepositoryUtility.deserialize(f);
		return items;
	}

	public void removeItemAndAttributes(IRepositoryItemID id) throws RepositoryException {
		File f = new File(getItemFile(id));
		f.delete();
	}

	public RepositoryAttributeIndex loadAttributeIndex() throws RepositoryException {
		Object o = FileRepositoryUtility.deserialize(new File(getAttributeIndexFile()));
		// A null result passes this check and is returned as null; any other wrong type is
		// rejected here instead of failing later on the cast.
		if ((o != null) && !(o instanceof RepositoryAttributeIndex))
				throw new RepositoryException("Serialized attribute index is not of the correct type");
			return (RepositoryAttributeIndex) o;
	}

	public ArrayList loadIDs() throws RepositoryException {
		Object o = FileRepositoryUtility.deserialize(new File(getIDsFile()));
		if ((o != null)  && !(o instanceof ArrayList))
				throw new RepositoryException("Serialized ids are not of the correct type");
			return (ArrayList) o;
	}

	public void removeIDs() throws RepositoryException {
		File f = new File(getIDsFile());
		f.delete();
	}

	public void storeAttributeIndex(RepositoryAttributeIndex index) throws RepositoryException {
		File f = new File(getAttributeIndexFile());
		// An empty index is stored as no file at all, the same way storeIDs handles an empty list.
		if (!index.isEmpty())
			FileRepositoryUtility.serialize(f,index);
		else
			f.delete();
	}

	public void removeAttributeIndex() throws RepositoryException {
		File f = new File(getAttributeIndexFile());
		f.delete();
	}

	public void storeIDs(ArrayList ids) throws RepositoryException {
		File f = new File(getIDsFile());
		if (ids.size() > 0)
			FileRepositoryUtility.serialize(f,ids);
		else
			f.delete();
	}
}
