package com.ibm.watson.pml.repository.mixed;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.repository.AbstractPMLRepository;
import com.ibm.watson.pml.repository.IPMLRepository;
import com.ibm.watson.pml.repository.IRepositoryEntryID;
import com.ibm.watson.pml.util.PMLLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * A typed repository that provides access to two underlying PML Repositories.<br>
 * <br>
 * The following sub-set of operations obviously mutate one and only one of the underlying repositories:
 * <ul>
 * <li>clear. This operation will clear ONLY the writable repository</li>
 * <li>replace Operations. These operations will operate ONLY on the writable repository, even if the replace() method
 * is called with a repository entry that refers to the read-only repository.</li>
 * <li>remove operations. These operations will operate ONLY on the writable repository, even if the remove( ) method is
 * called with a repository entry that refers to the read-only repository.</li>
 * </ul>
 * All remaining read operations consider BOTH repositories.<br>
 * <br>
 *
 * @param T
 *            - The (policy related) Item Type handled in this Repository.
 */
public abstract class AbstractMixedAccessDualRepository<T> extends AbstractPMLRepository<T>
        implements IMixedAccessRepository<T, PMLException> {

    protected IPMLRepository<T> writableRepository;
    protected IPMLRepository<T> readonlyRepository;

    /**
     * Modes returned by idMix: all ids read-only, all ids writable, or a mix of both.
     */
    protected static final int READONLY = 0;
    protected static final int WRITEONLY = 1;
    protected static final int MIXED = 2;

    /**
     * Constructor that provides access to two repositories.
     *
     * @param ro
     *            Repository for read-only access
     * @param rw
     *            Repository for writable access
     */
    protected AbstractMixedAccessDualRepository(IPMLRepository<T> ro, IPMLRepository<T> rw) {
        this.readonlyRepository = ro;
        this.writableRepository = rw;
    }

    @Override
    public void connect() throws PMLException {
        // The writable repository connects first. If the read-only connect then fails, the
        // writable one is disconnected again, so the call leaves neither side connected. The
        // original exception is rethrown unchanged.
        try {
            writableRepository.connect();
            readonlyRepository.connect();
        } catch (PMLException e) {
            if (writableRepository.isConnected()) {
                writableRepository.disconnect();
            }
            throw e;
        }
    }

    @Override
    public void disconnect() throws PMLException {
        try {
            // The finally block makes sure the read-only repository is asked to disconnect even
            // when the writable disconnect throws. The writable exception propagates unless the
            // read-only disconnect also throws, in which case that one replaces it.
            writableRepository.disconnect();
        } finally {
            readonlyRepository.disconnect();
        }
    }

    @Override
    public IRepositoryEntryID[] get(AttributeList attributes) throws PMLException {
        // The result is merged with the writable results so that each identifier found in both
        // repositories appears once, flagged writable.
        IRepositoryEntryID[] rids = readonlyRepository.get(attributes);
        IRepositoryEntryID[] wids = writableRepository.get(attributes);

        return mergeIDs(rids, wids);
    }

    @Override
    public T get(IRepositoryEntryID id) throws PMLException {
        // Only proxies flagged read-only go to the read-only repository. Anything else is routed
        // to the writable one, and unwrapID throws PMLException if the id is not a
        // RepositoryEntryIDProxy.
        if (isReadOnly(id)) {
            return readonlyRepository.get(unwrapID(id));
        }
        return writableRepository.get(unwrapID(id));
    }

    @Override
    public T[] get(IRepositoryEntryID[] ids) throws PMLException {
        // Arrays whose ids all share one flag are sent as a single batch call. Mixed arrays fall
        // back to one lookup per id, which keeps the result in the same order as the ids.
        switch (idMix(ids)) {
        case READONLY:
            return readonlyRepository.get(unwrapIDs(ids));
        case WRITEONLY:
            return writableRepository.get(unwrapIDs(ids));
        default:
            // Mixed mode
            Object[] items = newItemArray(ids.length);
            for (int i = 0; i < items.length; i++) {
                items[i] = get(ids[i]);
            }
            return (T[]) items;
        }
    }

    @Override
    public IRepositoryEntryID[] getAllIDs() throws PMLException {
        IRepositoryEntryID[] rids = readonlyRepository.getAllIDs();
        IRepositoryEntryID[] wids = writableRepository.getAllIDs();

        return mergeIDs(rids, wids);
    }

    /**
     * A null array on either side returns the other array wrapped with its own flag. wrapIDs turns
     * a null or empty array into null, so the result can be null. Read-only ids whose identifier
     * also occurs in wids are reported as the writable entry instead.
     */
    protected IRepositoryEntryID[] mergeIDs(IRepositoryEntryID[] rids, IRepositoryEntryID[] wids) {

        if (rids == null) {
            return wrapIDs(wids, false);
        }

        if (wids == null) {
            return wrapIDs(rids, true);
        }

        List<IRWFlaggedRepositoryEntryID> mergedIDs = new ArrayList<IRWFlaggedRepositoryEntryID>(
                rids.length + wids.length);

        for (int i = 0; i < rids.length; i++) {
            IRepositoryEntryID rid = rids[i];
            if (rid != null) {
                IRepositoryEntryID wid = null;
                // Matching compares getIdentifier() strings only. A matched slot in wids is set to
                // null, which changes the caller's array and lets each writable id match at most
                // one read-only id.
                for (int j = 0; j < wids.length; j++) {
                    wid = wids[j];
                    if (wid != null && wid.getIdentifier().equals(rid.getIdentifier())) {
                        rid = null;
                        wids[j] = null;
                        break;
                    }
                }
                if (rid != null) {
                    // it is a "new" id, not present on the writable repository
                    mergedIDs.add(new RepositoryEntryIDProxy(rid, true));
                } else {
                    // it is present on the writable repository
                    mergedIDs.add(new RepositoryEntryIDProxy(wid, false));
                }
            }
        }

        for (int j = 0; j < wids.length; j++) {
            if (wids[j] != null) {
                // present on the writable repository only
                mergedIDs.add(new RepositoryEntryIDProxy(wids[j], false));
            }
        }

        IRepositoryEntryID[] r = new IRepositoryEntryID[mergedIDs.size()];
        mergedIDs.toArray(r);
        return r;
    }

    @Override
    public AttributeList getAttributes(IRepositoryEntryID id) throws PMLException {
        if (isReadOnly(id)) {
            return readonlyRepository.getAttributes(unwrapID(id));
        }
        return writableRepository.getAttributes(unwrapID(id));
    }

    @Override
    public AttributeList[] getAttributes(IRepositoryEntryID[] ids) throws PMLException {
        // As with the item lookup, a mixed array is resolved per id so that attrs[i] always
        // belongs to ids[i].
        switch (idMix(ids)) {
        case READONLY:
            return readonlyRepository.getAttributes(unwrapIDs(ids));
        case WRITEONLY:
            return writableRepository.getAttributes(unwrapIDs(ids));
        default:
            // Mixed mode
            AttributeList[] attrs = new AttributeList[ids.length];
            for (int i = 0; i < attrs.length; i++) {
                attrs[i] = getAttributes(ids[i]);
            }
            return attrs;
        }
    }

    @Override
    public T[] getItems(AttributeList attributes) throws PMLException {

        IRepositoryEntryID[] rids = readonlyRepository.get(attributes);
        IRepositoryEntryID[] wids = writableRepository.get(attributes);

        // Resolving the merged ids through get(IRepositoryEntryID[]) routes each id to the
        // repository its flag names. A merged result of null passes null through.
        return get(mergeIDs(rids, wids));
    }

    @Override
    public boolean isConnected() {
        // The repository counts as connected only when both sides are connected.
        if (readonlyRepository.isConnected() && writableRepository.isConnected()) {
            return true;
        }
        return false;
    }

    @Override
    public int itemCount() {
        // counts the ids instead of loading all items
        IRepositoryEntryID[] ids = null;
        // A PMLException here is logged and not rethrown, so a failure is reported as 0 items.
        try {
            ids = getAllIDs();
        } catch (PMLException e) {
            PMLLogger.logger.warning("Exception on getting all ids");
        }
        return ids == null ? 0 : ids.length;
    }

    /**
     * Protects the second, read-only Repository against clear( ). Only the writable repository will be cleared
     */
    @Override
    public void clear() throws PMLException {
        writableRepository.clear();
    }

    @Override
    public IRepositoryEntryID put(T item) throws PMLException {
        // New items always land in the writable repository, so the returned ids are flagged
        // writable.
        return wrapID(writableRepository.put(item), false);
    }

    @Override
    public IRepositoryEntryID put(T item, AttributeList attr) throws PMLException {
        return wrapID(writableRepository.put(item, attr), false);
    }

    @Override
    public IRepositoryEntryID[] put(T[] items) throws PMLException {
        return wrapIDs(writableRepository.put(items), false);
    }

    @Override
    public IRepositoryEntryID[] put(T[] items, AttributeList[] attrs) throws PMLException {
        return wrapIDs(writableRepository.put(items, attrs), false);
    }

    /**
     * Operates only on the Writable Repository.
     */
    @Override
    public int remove(AttributeList attrs) throws PMLException {
        return writableRepository.remove(attrs);
    }

    /**
     * Operates only on the Writable Repository.
     */
    @Override
    public boolean remove(IRepositoryEntryID id) throws PMLException {
        // unwrapID throws PMLException for ids that are not RepositoryEntryIDProxy instances. A
        // read-only flagged id is still passed to the writable repository.
        return writableRepository.remove(unwrapID(id));
    }

    @Override
    public boolean remove(IRepositoryEntryID[] ids) throws PMLException {
        return writableRepository.remove(unwrapIDs(ids));
    }

    /**
     * Operates only on the Writable Repository.
     */
    @Override
    public boolean replace(IRepositoryEntryID id, T item) throws PMLException {
        return writableRepository.replace(unwrapID(id), item);
    }

    /**
     * Operates only on the Writable Repository.
     */
    @Override
    public boolean replace(IRepositoryEntryID id, T item, AttributeList attr) throws PMLException {
        return writableRepository.replace(unwrapID(id), item, attr);
    }

    /**
     * Operates only on the Writable Repository.
     */
    @Override
    public boolean replace(IRepositoryEntryID[] ids, T[] items, AttributeList[] attrs) throws PMLException {
        return writableRepository.replace(unwrapIDs(ids), items, attrs);
    }

    /**
     * Operates only on the Writable Repository.
     */
    @Override
    public boolean replaceAttributes(IRepositoryEntryID id, AttributeList attrs) throws PMLException {
        return writableRepository.replaceAttributes(unwrapID(id), attrs);
    }

    // Helper: Unwrap / wrap RepositoryEntryIDProxies...

    static protected IRepositoryEntryID unwrapID(IRepositoryEntryID id) throws PMLException {
        return RepositoryEntryIDProxy.unwrap(id);
    }

    static protected IRepositoryEntryID[] unwrapIDs(IRepositoryEntryID[] ids) throws PMLException {
        return RepositoryEntryIDProxy.unwrap(ids);
    }

    static protected IRepositoryEntryID wrapID(IRepositoryEntryID id, boolean isReadOnly) {
        return RepositoryEntryIDProxy.wrap(id, isReadOnly);
    }

    static protected IRepositoryEntryID[] wrapIDs(IRepositoryEntryID[] ids, boolean isReadOnly) {
        return RepositoryEntryIDProxy.wrap(ids, isReadOnly);
    }

    /**
     * Determines the mode for a given array of these wrapped repository IDs
     *
     * @see #READONLY, #MIXED, #WRITEONLY
     */
    protected int idMix(IRepositoryEntryID[] ids) {
        // A null or empty array counts as READONLY, so batch calls with it go to the read-only
        // repository, and unwrapIDs hands that repository null.
        if (ids == null || ids.length == 0)
            return READONLY;
        // The first id sets the reference flag. Any later id that differs makes the whole array
        // MIXED.
        boolean firstIsReadonly = isReadOnly(ids[0]);
        for (int i = 1; i < ids.length; i++) {
            if (isReadOnly(ids[i]) != firstIsReadonly) {
                return MIXED;
            }
        }
        return firstIsReadonly ? READONLY : WRITEONLY;
    }

    @Override
    public boolean isReadOnly(IRepositoryEntryID id) {
        // Only proxies whose flag is set count as read-only. A null id or a foreign id type is
        // treated as writable.
        if (id == null || !(id instanceof IRWFlaggedRepositoryEntryID)
                || !((IRWFlaggedRepositoryEntryID) id).isReadOnly()) {
            return false;
        }
        return true;
    }

    @Override
    public boolean[] isReadOnly(IRepositoryEntryID[] ids) {
        if (ids == null)
            return null;
        boolean[] res = new boolean[ids.length];
        for (int i = 0; i < res.length; i++) {
            res[i] = isReadOnly(ids[i]);
        }
        return res;
    }

    /**
     * @return the Repository Entry ID for the readonly half of this mixed access repository.
     *
     * @throws PMLException
     */
    @Override
    public IRepositoryEntryID newRepositoryEntryID(String identifier, boolean noCollide) throws PMLException {
        // Ids created here belong to the read-only side and are flagged accordingly.
        return wrapID(readonlyRepository.newRepositoryEntryID(identifier, noCollide), true);
    }
}
