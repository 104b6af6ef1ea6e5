/*
 * Identifies a repository entry by an integer item key plus the repository ID kept by the base
 * class. The static convert overloads map between int keys, generic IRepositoryEntryID values,
 * this class, and the "item:repository" string identifier. Equality and hashing use only the item
 * key.
 */
package com.ibm.watson.pml.repository.jdbc.internal;

import com.ibm.watson.pml.repository.AbstractRepositoryEntryID;
import com.ibm.watson.pml.repository.IRepositoryEntryID;

public class JDBCEntryID extends AbstractRepositoryEntryID implements IRepositoryEntryID {

	private static final long serialVersionUID = -5595545457238270934L;
	protected final int itemID;
	public int getItemID() {
		return itemID;
	}

	/**
	 * A null array gives null; otherwise there is one ID per key, all with the same repository ID.
	 */
	public static IRepositoryEntryID[] convert(String repid, int[] keys) {
		if (keys == null) {
			return null;
		}
		IRepositoryEntryID[] eids = new IRepositoryEntryID[keys.length];
		for (int i = 0; i < keys.length; ++i) {
			eids[i] = new JDBCEntryID(repid, keys[i]);
		}
		return eids;
	}

	/**
	 * A negative key such as -1 yields null instead of an ID.
	 */
	public static IRepositoryEntryID convert(String repid, int key) {
		if (key < 0) {
			return null;
		}
		return new JDBCEntryID(repid, key);
	}

	private static int[] convert(JDBCEntryID[] jdbcids) {
		if (jdbcids == null) {
			return null;
		}
		int keys[] = new int[jdbcids.length];
		for (int i = 0; i < jdbcids.length; ++i) {
			keys[i] = jdbcids[i].getItemID();
		}
		return keys;
	}

	/**
	 * Fails with RuntimeException on the first element that is not a JDBCEntryID, including a null
	 * element, since instanceof is false for null.
	 */
	public static JDBCEntryID[] convert(IRepositoryEntryID[] eids) {

		if (eids == null) {
			return null;
		}

		JDBCEntryID[] jdbcids = new JDBCEntryID[eids.length];
		for (int i = 0; i < eids.length; ++i) {
			if (!(eids[i] instanceof JDBCEntryID)) {
				throw new RuntimeException("Unexpected implementation of " +
						IRepositoryEntryID.class.getSimpleName());
			}
			jdbcids[i] = (JDBCEntryID)eids[i];
		}
		return jdbcids;
	}

	JDBCEntryID(String repid, int id) {
		super(repid);
		this.itemID = id;
	}

	public static JDBCEntryID convert(IRepositoryEntryID eid) {
			if (eid == null) {
				throw new RuntimeException("Null ID passed.)");
			}
			if (eid instanceof JDBCEntryID) {
				return (JDBCEntryID)eid;
			}
			throw new RuntimeException("Expecting JDBCEntryID type. Got " +
					eid.getClass().getSimpleName());
	}

	@Override
	public int hashCode() {
		return itemID; //will this work if we merge repos?
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof JDBCEntryID))
			return false;
		JDBCEntryID other = (JDBCEntryID) obj;
		if (this.itemID != other.itemID)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "JDBCEntryID [itemID=" + itemID + "]";
	}

	/**
	 * Item 42 in repository "r1" gives "42:r1"; with no repository ID it gives "42".
	 */
	@Override
	public String getIdentifier() {
		String url = getRepositoryID();
		if (url == null) {
			return Integer.toString(itemID);
		} else {
			return Integer.toString(itemID) + SEP + url;
		}
	}
	private static final String SEP = ":";

	/**
	 * Splits at the first colon only, so "42:jdbc:db" gives item 42 and repository "jdbc:db". Text
	 * without a colon gives a null repository. A non-numeric item part throws
	 * NumberFormatException.
	 */
	public static JDBCEntryID convert(String identifier) {
		int index = identifier.indexOf(SEP);
		String repid = null;
		int itemID;
		if (index < 0) {
			itemID = Integer.parseInt(identifier);
		} else {
			repid = identifier.substring(index+1, identifier.length());
			identifier = identifier.substring(0, index);
			itemID = Integer.parseInt(identifier);
		}
		return new JDBCEntryID(repid, itemID);
	}
}
