/*
 * Pairs an entry ID from one of two underlying repositories with a flag telling whether it came
 * from the read-only side. The static wrap methods build these proxies, and the unwrap methods
 * recover the inner ID before a call is handed to an underlying repository. getIdentifier and
 * getRepositoryID delegate to the inner ID, so only isReadOnly, equals and hashCode see the flag.
 */
package com.ibm.watson.pml.repository.mixed;

import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.repository.IRepositoryEntryID;

/**
 * Proxy for IRepositoryEntryIDs, being used on the Dual Repository implementation. This proxy has the function to
 * discern between readonly and writable entry IDs, resulting from merges of different underlying repositories. It
 * provides utility functions to wrap and unwrap these proxies.
 *
 */
class RepositoryEntryIDProxy implements IRWFlaggedRepositoryEntryID {
    IRepositoryEntryID id;
    boolean isReadOnly = false;

    private static final long serialVersionUID = -3510708745743979292L;

    public RepositoryEntryIDProxy(IRepositoryEntryID id, boolean isReadOnly) {
        this.id = id;
        this.isReadOnly = isReadOnly;
    }

    /**
     * Any ID not built by this class is rejected with PMLException, so a raw underlying ID cannot
     * be passed through; a null ID fails with NullPointerException instead.
     */
    public static IRepositoryEntryID unwrap(IRepositoryEntryID id) throws PMLException {
        if (id == null)
            throw new NullPointerException();
        if (!(id instanceof RepositoryEntryIDProxy))
            throw new PMLException("Given repository entry is not a RepositoryEntryIDProxy");
        return ((RepositoryEntryIDProxy) id).id;
    }

    public static IRWFlaggedRepositoryEntryID wrap(IRepositoryEntryID id, boolean isReadOnly) {
        if (id == null)
            return null;
        return new RepositoryEntryIDProxy(id, isReadOnly);
    }

    public static IRepositoryEntryID[] unwrap(IRepositoryEntryID[] ids) throws PMLException {
        // A null or empty array gives null rather than an empty array.
        if (ids == null || ids.length == 0)
            return null;
        IRepositoryEntryID[] newids = new IRepositoryEntryID[ids.length];
        for (int i = 0; i < newids.length; i++) {
            newids[i] = unwrap(ids[i]);
        }
        return newids;
    }

    public static IRWFlaggedRepositoryEntryID[] wrap(IRepositoryEntryID[] ids, boolean isReadOnly) {
        // As with unwrap, empty input gives null; null elements stay null because the single-ID
        // wrap returns null for them.
        if (ids == null || ids.length == 0)
            return null;
        IRWFlaggedRepositoryEntryID[] newids = new IRWFlaggedRepositoryEntryID[ids.length];
        for (int i = 0; i < newids.length; i++) {
            newids[i] = wrap(ids[i], isReadOnly);
        }
        return newids;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        // The flag is part of the hash and of equals, so one inner ID wrapped as read-only and as
        // writable gives two unequal proxies whose hashes differ by 6 (1231 against 1237).
        result = prime * result + (isReadOnly ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        RepositoryEntryIDProxy other = (RepositoryEntryIDProxy) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        if (isReadOnly != other.isReadOnly)
            return false;
        return true;
    }

    @Override
    public String getIdentifier() {
        // A proxy built through the public constructor with a null id throws NullPointerException
        // here.
        return id.getIdentifier();
    }

    @Override
    public String getRepositoryID() {
        return id.getRepositoryID();
    }

    @Override
    public boolean isReadOnly() {
        return isReadOnly;
    }
}
