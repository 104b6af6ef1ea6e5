/*
 * Stores entities of type E in a JDBC table, with name/value attribute rows in a companion table
 * named after it, and keeps an optional soft-reference cache of fetched entities. Subclasses
 * supply the entity rows through the abstract hooks for array creation, insert, update and fetch.
 * This class handles attribute rows, ID queries, deletes, linkage tables and cache validity.
 * get(ids) compares the table's TIMESTAMPS row, mapped onto the System.nanoTime scale, with
 * lastEntityFetchTime before it trusts the cache, then fetches any misses and caches them. Most
 * database work runs inside synchronized(jdbcConnUtil), so every caller sharing that utility is
 * serialized. IDs pair a repository ID string with an integer item ID, and every SQL filter
 * matches on both.
 */
package com.ibm.watson.pml.repository.jdbc.internal;

import com.ibm.arena.common.attrs.Attribute;
import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.arena.common.attrs.AttributeReader;
import com.ibm.arena.common.attrs.AttributeWriter;
import com.ibm.arena.common.attrs.StringAttribute;
import com.ibm.arena.common.cache.SoftHashMap;
import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.repository.IRepositoryEntryID;
import com.ibm.watson.pml.repository.internal.Repository;
import com.ibm.watson.pml.repository.jdbc.JDBCConnectionUtility;
import com.ibm.watson.pml.util.PMLLogger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

/**
 * E is the entity type. Subclasses create its arrays and move it to and from the entity table,
 * while attributes, ID lookups and caching are done here.
 */
public abstract class JDBCAttributedEntityRepository<E> {
    protected JDBCConnectionUtility jdbcConnUtil = null;
    protected JDBCStatementUtility jdbcStatementUtil;
    /**
     * Uses the same nanoTime-mapped scale as getModificationTime. A value of 0 means the cache has
     * not been validated, so the next get goes to the database.
     */
    protected long lastEntityFetchTime = 0;
    /** Cache of fetched entities keyed by repository entry ID, or null if caching is disabled */
    protected SoftHashMap entityCache = null;

    /**
     * Instantiates a new entry ID from its string form.
     * 
     * @param id
     *            entry id
     * @param noCollide
     *            true, if no ID collision is allowed
     * @return entry ID
     * @throws PMLException
     *             if <code>noCollide</code> is true and an entity with this ID already exists
     */
    public IRepositoryEntryID newRepositoryEntryID(String id, boolean noCollide) throws PMLException {
        // The collision check runs through get(jid), so it may be answered from the cache or may
        // fetch the entity through fetchEntities.
        JDBCEntryID jid = JDBCEntryID.convert(id);
        if (noCollide && get(jid) != null) {
            throw new PMLException("Id " + id + " collides and no collision was requested");
        }
        return jid;
    }

    // /////////////////////////////////////////////////////////

    private static final String ENTITY_NAME_COLUMN = "NAME";

    public static final String ENTITY_REPID_COLUMN = "REPID";

    protected String entityTableName;

    /**
     * This field and the three string fields after it are derived from entityTableName by
     * initOnEntityName.
     */
    String entityIDColumnInEntityTable;

    static final String entityIDColumnInAttrTable = "ENTITY_ID";

    String entityAttributeTable;

    String tsSelect;

    String getAttributesPrefixSQL;

    static final String ENTITY_ALIAS = "ENTITY";

    static final String ATTRIBUTE_ALIAS = "ATTR";

    /**
     * Prepared lazily by getModificationTime, then closed and set back to null by disconnect so it
     * is prepared again after a reconnect.
     */
    PreparedStatement getTSStatement = null;

    /**
     * For a table named POLICY this gives the ID column POLICY_ID, the attribute table
     * POLICY_ATTRIBUTE and a TIMESTAMPS query filtered on ENTITY='POLICY'.
     */
    private void initOnEntityName() {
        entityIDColumnInEntityTable = entityTableName + "_ID";
        entityAttributeTable = entityTableName + "_ATTRIBUTE";
        tsSelect = "SELECT LAST_MODIFICATION FROM TIMESTAMPS WHERE ENTITY='" + entityTableName + "'";
        String p_entity_id = ENTITY_ALIAS + "." + entityIDColumnInEntityTable;
        String p_entity_repid = ENTITY_ALIAS + "." + ENTITY_REPID_COLUMN;
        // The column order is id, REPID, NAME, VALUE, TYPE. buildAttributes reads columns 1, 3, 4
        // and 5 by position, and getEntryID needs REPID in column 2, so this order must be kept.
        getAttributesPrefixSQL = "SELECT " + p_entity_id + ", " + p_entity_repid + ", " + ATTRIBUTE_ALIAS + ".NAME, "
                + ATTRIBUTE_ALIAS + ".VALUE, " + ATTRIBUTE_ALIAS + ".TYPE" + " FROM (" + entityTableName + " " + ENTITY_ALIAS + " JOIN "
                + entityAttributeTable + " " + ATTRIBUTE_ALIAS + " ON " + p_entity_id + " = " + ATTRIBUTE_ALIAS + "." + entityIDColumnInAttrTable
                + ")";
    }

    /**
     * Instantiates a new JDBC-based simple attribute entity repository.
     * 
     * @param entityTableName
     *            the attribute entity table
     * @param jdbcConnUtil
     *            the jdbc connection utility
     * @param statementUtil
     *            the jdbc statement utility
     * @param cacheSize
     *            the cache size
     * @param writeWithUniqueRepID
     *            false to write all entries with a common repository id
     */
    public JDBCAttributedEntityRepository(String entityTableName, JDBCConnectionUtility jdbcConnUtil, JDBCStatementUtility statementUtil,
            int cacheSize, boolean writeWithUniqueRepID) {
        this.entityTableName = entityTableName;
        // Must run after entityTableName is assigned, because every derived name and query is
        // built from it.
        initOnEntityName();
        this.jdbcConnUtil = jdbcConnUtil;
        this.jdbcStatementUtil = statementUtil;
        initCache(cacheSize);
        this.writeWithUniqueRepID = writeWithUniqueRepID;
        // When write IDs are not unique, repID is fixed to a constant here, so getRepositoryID
        // never reads the connection URL. Otherwise repID stays null until it is first needed.
        if (!writeWithUniqueRepID) {
            repID = "common repository id";
        }
    }

    private void initCache(int size) {
        // A size of zero or less disables caching. entityCache stays null, loadFromCache reports a
        // miss and cacheEntities stores nothing.
        if (size <= 0) {
            Repository.logger.fine("Initializing JDBCAtttributeEntityRepository w/o a cache");
            entityCache = null;
        } else {
            Repository.logger.fine("Initializing JDBCAtttributeEntityRepository with a cache of size " + size);
            entityCache = new SoftHashMap(true, size);
        }
    }

    private boolean writeWithUniqueRepID;
    private String repID = null;

    /**
     * The ID is computed once from the connection URL string and then reused. Every occurrence of
     * localhost is replaced with this host's address, and if the lookup fails the URL is kept as
     * it is.
     */
    protected String getRepositoryID() {
        if (repID == null) {
            repID = jdbcConnUtil.getURLString();
            if (repID.contains("localhost")) {
                String myIP = getMyIPAddress();
                if (myIP != null) {
                    repID = repID.replaceAll("localhost", myIP);
                }
            }
        }
        return repID;
    }

    /**
     * Returns the local host's textual IP address, or null after logging a warning when the local
     * host cannot be resolved.
     */
    public static String getMyIPAddress() {
        String host = null;
        try {
            InetAddress local = InetAddress.getLocalHost();
            host = local.getHostAddress();
        } catch (UnknownHostException e) {
            PMLLogger.logger.warning("Could not determing local host IP address");
            return null;
        }
        return host;
    }

    public void clear() throws PMLException {
        // Clearing the cache also resets lastEntityFetchTime. Attribute rows are removed before
        // the entity rows that their ENTITY_ID values point to.
        clearCache();
        synchronized (this.jdbcConnUtil) {
            JDBCUtility.clearTable(this.jdbcStatementUtil, this.entityAttributeTable);
            JDBCUtility.clearTable(this.jdbcStatementUtil, this.entityTableName);
        }
    }

    /**
     * Gets the entity by name.
     * 
     * @param name
     *            the entity name
     * 
     * @return the set of matching IDs.
     * @throws PMLException
     * 
     */
    public IRepositoryEntryID[] getByName(String name) throws PMLException {
        JDBCEntryID[] ids = null;
        synchronized (jdbcConnUtil) {
            // Matches the NAME column exactly. The result is null, not an empty array, when no
            // entity has that name.
            ids = getIDsByColumnStringValue(jdbcStatementUtil, entityTableName, entityIDColumnInEntityTable, ENTITY_NAME_COLUMN, name);
        }
        return ids;
    }

    public JDBCEntryID[] getIDsByColumnStringValue(JDBCStatementUtility statementUtil, String tableName, String idColumnName,
            String valueColumnName, String columnValue) throws PMLException {
        // The value is quoted as a SQL literal after escapeSQLString doubles its single quotes.
        // The query selects the ID and REPID in that order, as getEntryID requires.
        String strSQL = "SELECT " + idColumnName + "," + ENTITY_REPID_COLUMN + " FROM " + tableName + "  WHERE " + valueColumnName + "  = '"
                + escapeSQLString(columnValue) + "'";
        JDBCEntryID ids[] = null;
        try {
            ids = getIDsFromSQL(statementUtil, strSQL);
        } catch (SQLException sqlex) {
            statementUtil.logSQLException(sqlex);
            throw new PMLException("Selecting ids by column value", sqlex);
        }
        return ids;
    }

    /**
     * Runs a query whose first two columns are the item ID and REPID, sizes the array from
     * JDBCUtility.getNumRows and builds one ID per row with getEntryID. The result set is closed
     * in every case, and SQL errors are logged and rethrown.
     */
    public JDBCEntryID[] getIDsFromSQL(JDBCStatementUtility statementUtil, String strSQL) throws SQLException {
        ResultSet rs = null;
        JDBCEntryID[] IDs = null;
        try {
            rs = statementUtil.executeSelect(strSQL);
            int numRows = JDBCUtility.getNumRows(rs);
            if (numRows > 0) {
                IDs = new JDBCEntryID[numRows];
                int i = 0;
                while (rs.next()) {
                    IDs[i++] = getEntryID(rs);
                }
                // No rows returns null instead of an empty array.
            }
        } catch (SQLException sqlex) {
            statementUtil.logSQLException(sqlex);
            throw sqlex;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    // ignore
                }
            }
        }
        return IDs;
    }

    public void connect() throws PMLException {
        try {
            synchronized (jdbcConnUtil) {
                // The connection is opened before the statement utility is bound to it, because
                // the statement utility is given jdbcConnUtil.
                jdbcConnUtil.connect();
                jdbcStatementUtil.connect(jdbcConnUtil);
            }
        } catch (SQLException e) {
            throw new PMLException("Connecting to repository", e);
        }
    }

    public void disconnect() throws PMLException {
        try {
            // The cached timestamp statement is closed first and the statement utility before the
            // connection. The finally block clears the field even when a close fails.
            if (getTSStatement != null) {
                getTSStatement.close();
            }
            synchronized (jdbcConnUtil) {
                jdbcStatementUtil.disconnect();
                jdbcConnUtil.disconnect();
            }
        } catch (SQLException e) {
            throw new PMLException("Disconnecting from repository", e);
        } finally {
            getTSStatement = null;
        }

    }

    protected abstract E[] newEntityArray(int length);

    /**
     * Must fill items in parallel with ids, and items arrives with the same length as ids.
     */
    protected abstract void fetchEntities(JDBCEntryID[] ids, E[] items) throws PMLException;

    /**
     * The returned ID becomes the ENTITY_ID value of the attribute rows that put writes right
     * after this call.
     */
    protected abstract JDBCEntryID insertEntity(E item) throws PMLException;

    protected abstract void updateEntity(JDBCEntryID id, E item) throws PMLException;

    /**
     * The cache is consulted only when a fetch has already happened, the last known modification
     * time is not newer than it, the cache holds entries, and a fresh database timestamp is still
     * not newer. For example, with lastEntityFetchTime at 100, a fresh time of 100 lets the cache
     * answer, while a time of 120 leaves every slot null and everything is fetched.
     */
    public E[] get(IRepositoryEntryID[] repositoryIDs) throws PMLException {
        if (repositoryIDs == null) {
            throw new PMLException("Null ids array passed");
        }
        E[] entities = newEntityArray(repositoryIDs.length);
        // Starts from the result of the previous getModificationTime call, so a change already
        // seen there skips the extra timestamp query.
        long dbTimeStamp = cachedModTime;
        boolean gotAll = false;
        if (lastEntityFetchTime != 0 && dbTimeStamp <= lastEntityFetchTime) {
            if (entityCache != null && entityCache.size() > 0) {
                dbTimeStamp = getModificationTime();
                if (dbTimeStamp <= lastEntityFetchTime) {
                    gotAll = loadFromCache(repositoryIDs, entities);
                }
            }
        }
        if (!gotAll) {
            fetchMissingEntities(repositoryIDs, entities);
        }
        // the fetch is always (at least logically) at the point the latter of
        // these DB access occurred
        lastEntityFetchTime = dbTimeStamp;
        return entities;
    }

    public E get(IRepositoryEntryID repositoryID) throws PMLException {
        // Wraps the ID in a one-element array and returns the single slot, which is null if
        // nothing was found.
        E[] entities = get(new IRepositoryEntryID[] {
                                                     repositoryID
        });
        if (entities == null)
            return null;
        return entities[0];
    }

    // Attempt to load all entries from cache. Return true if successful.
    @SuppressWarnings("unchecked")
    private boolean loadFromCache(IRepositoryEntryID[] ids, E[] objs) {
        // Fills every slot, even after a miss, so fetchMissingEntities only has to fetch the slots
        // that are still null.
        if (entityCache == null)
            return false;
        boolean gotAll = true;
        for (int i = 0; i < objs.length; i++) {
            objs[i] = (E) entityCache.get(ids[i]);
            if (objs[i] == null) {
                gotAll = false;
            }
        }
        return gotAll;
    }

    private void clearCache() {
        // A zero lastEntityFetchTime makes the next get skip the cache entirely.
        lastEntityFetchTime = 0;
        if (entityCache != null) {
            entityCache.clear();
        }
    }

    private void cacheEntities(IRepositoryEntryID[] queryIDs, Object[] fetchedObjs) {
        if (entityCache != null) {
            // Only the first min(cacheSize, length) results are stored. With a cache size of 100
            // and 250 fetched entities, entries 0 through 99 are cached.
            int size = Math.min(entityCache.cacheSize(), fetchedObjs.length);
            for (int i = 0; i < size; i++) {
                entityCache.put(queryIDs[i], fetchedObjs[i]);
            }
        }
    }

    /**
     * Counts the null slots first. If every slot is null, all IDs are fetched in their original
     * order. Otherwise the missing IDs are packed together, fetched and cached, then written back
     * in the same order. For example, with [A, null, C, null], the IDs at positions 1 and 3 are
     * fetched, and their results fill slots 1 and 3.
     */
    private void fetchMissingEntities(IRepositoryEntryID[] queryIDs, E[] objs) throws PMLException {
        int missing = 0;
        for (int i = 0; i < objs.length; i++) {
            if (objs[i] == null) {
                missing++;
            }
        }
        // Nothing came from the cache, so fetch everything directly
        if (missing == objs.length) {
            fetchEntities(JDBCEntryID.convert(queryIDs), objs);
            cacheEntities(queryIDs, objs);
            return;
        }
        // the cache has some entries
        IRepositoryEntryID[] tmpIDs = new IRepositoryEntryID[missing];
        // Created through newEntityArray, so the runtime array is really an E array and the cast
        // to E[] in the fetch call succeeds.
        Object[] tmpObjs = newEntityArray(missing);
        int j = 0;

        // Construct array of IDs that still need to be fetched
        for (int i = 0; i < objs.length; i++) {
            if (objs[i] == null) {
                tmpIDs[j++] = queryIDs[i];
            }
        }

        fetchEntities(JDBCEntryID.convert(tmpIDs), (E[]) tmpObjs);
        cacheEntities(tmpIDs, tmpObjs);

        // Fill in the missing entries in the original return array
        int j1 = 0;
        for (int i = 0; i < objs.length; i++) {
            if (objs[i] == null) {
                objs[i] = (E) tmpObjs[j1++];
            }
        }
    }

    /**
     * Opens the connection first if needed. The result is null when the entity table is empty.
     */
    public IRepositoryEntryID[] getAllIDs() throws PMLException {
        JDBCEntryID[] ids;
        if (!isConnected()) {
            connect();
        }
        synchronized (jdbcConnUtil) {
            ids = getAllIDs(jdbcStatementUtil, entityIDColumnInEntityTable, entityTableName);
        }
        return ids;
    }

    public JDBCEntryID[] getAllIDs(JDBCStatementUtility conn, String idColumn, String table) throws PMLException {
        // Selects REPID as the second column so that getEntryID can build each ID.
        String sql = "SELECT " + idColumn + ", " + ENTITY_REPID_COLUMN + " FROM " + table;
        JDBCEntryID[] ids = null;
        try {
            ids = getIDsFromSQL(conn, sql);
        } catch (SQLException sqlex) {
            conn.logSQLException(sqlex);
            throw new PMLException("Selecting all items", sqlex);
        }
        return ids;
    }

    /**
     * get the set of attributes associated with each of the entities specified by the array of IDs. Inputs and outputs
     * are parallel arrays.
     */
    public AttributeList[] getAttributes(IRepositoryEntryID[] ids) throws PMLException {
        if (ids == null) {
            throw new PMLException("Null ids array passed");
        }
        // After conversion the ids are typed JDBCEntryID[], so the call below goes to the more
        // specific protected overload and not back into this method.
        JDBCEntryID[] intIds = JDBCEntryID.convert(ids);
        AttributeList[] attributes;
        synchronized (jdbcConnUtil) {
            attributes = getAttributes(intIds);
        }
        return attributes;
    }

    /**
     * get the attributes for a single item identified by 'id'
     */
    public AttributeList getAttributes(IRepositoryEntryID id) throws PMLException {
        // The returned list is null when the entity has no attribute rows.
        AttributeList attrLists[] = getAttributes(new IRepositoryEntryID[] {
                                                                            id
        });
        if (attrLists == null)
            return null;
        return attrLists[0];
    }

    public boolean isConnected() {
        return jdbcConnUtil.isConnected();
    }

    /**
     * Returns null without writing anything when the item is null, or when any attribute that is
     * not a StringAttribute has a null name. A StringAttribute with a null name passes this check.
     * The connection is opened if needed, and the entity row and its attribute rows are written
     * under the same lock.
     */
    public IRepositoryEntryID put(E item, AttributeList attrs) throws PMLException {
        if (item == null)
            return null;
        if (!isConnected()) {
            connect();
        }
        JDBCEntryID[] ids = new JDBCEntryID[1];
        boolean isAnyAttrNull = false;
        for (int i = 0; attrs != null && i < attrs.size(); i++) {
            Attribute attr = (Attribute) attrs.get(i);
            // We aren't dealing with any nulls attributes since can't index them
            if (!(attr instanceof StringAttribute) && attr.getName() == null) {
                isAnyAttrNull = true;
                break;
            }
        }
        if (isAnyAttrNull) {
            return null;
        }
        synchronized (jdbcConnUtil) {
            ids[0] = insertEntity(item);
            addAttributes(jdbcStatementUtil, ids[0], attrs);
        }
        return ids[0];
    }

    /**
     * attrs, if given, must be parallel to items. Each item goes through the single put, so a
     * rejected item leaves a null slot, and the lock is taken once per item.
     */
    public IRepositoryEntryID[] put(E[] items, AttributeList[] attrs) throws PMLException {
        IRepositoryEntryID[] ids = new IRepositoryEntryID[items.length];
        for (int i = 0; i < items.length; i++) {
            ids[i] = put(items[i], (attrs == null) ? null : attrs[i]);
        }
        return ids;
    }

    /**
     * A null array gives false. An empty array gives true without touching the database.
     */
    public boolean remove(IRepositoryEntryID[] ids) throws PMLException {
        if (ids == null)
            return false;
        if (ids.length == 0)
            return true; /* everything asked for is removed. */
        JDBCEntryID[] intIDs = JDBCEntryID.convert(ids);
        return removeEntities(intIDs);
    }

    public boolean remove(IRepositoryEntryID id) throws PMLException {
        return remove(new IRepositoryEntryID[] {
                                                id
        });
    }

    /**
     * If any ID is missing from the entity table, nothing is deleted and the result is false.
     * Attribute rows are removed before the entity rows, and the result is true only when exactly
     * one entity row is deleted per ID.
     */
    protected boolean removeEntities(JDBCEntryID[] intIDs) throws PMLException {
        synchronized (jdbcConnUtil) {
            if (!existEntitiesInDB(jdbcStatementUtil, intIDs, entityTableName, entityIDColumnInEntityTable))
                return false; // some entities are not found in the
                              // entity table.
            removeAttributes(intIDs);
            int numRows = deleteRows(jdbcStatementUtil, intIDs, entityTableName, entityIDColumnInEntityTable);
            if (numRows == intIDs.length) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replace the value of a single entity identified by its ID, and its attributes if any are given or stored.
     */
    public boolean replace(IRepositoryEntryID id, E item, AttributeList attrs) throws PMLException {
        // When attrs is null, the stored attributes are read before updateEntity runs and are then
        // deleted and reinserted through replaceAttributes. If the entity has no stored
        // attributes, its attribute rows are left alone. The method returns true unless a
        // PMLException is thrown.
        JDBCEntryID intIDs = JDBCEntryID.convert(id);
        synchronized (jdbcConnUtil) {
            AttributeList attrList = (attrs != null) ? (attrs) : (null);
            if (attrList == null) { // no attributes to update, then read what we have
                attrList = getAttributes(id);
            }
            updateEntity(intIDs, item);
            if (attrList != null) { // then replace them in repository table;
                replaceAttributes(id, attrList);
            }
        }
        return true;
    }

    public boolean replace(IRepositoryEntryID[] ids, E[] items, AttributeList[] attrs) throws PMLException {
        // The whole batch runs under one lock. Java monitors are reentrant, so the nested locks
        // taken by the single replace are fine.
        synchronized (jdbcConnUtil) {
            for (int i = 0; i < ids.length; i++) {
                replace(ids[i], items[i], (attrs == null) ? null : attrs[i]);
            }
        }
        return true;
    }

    // Attribute methods

    /*
     * Removes all of an identified item's previous attributes and replaces them with 'attrs'
     */
    public boolean replaceAttributes(IRepositoryEntryID id, AttributeList attrs) throws PMLException {
        // Deletes all attribute rows for the ID before inserting the new ones, so a null or empty
        // list leaves the entity with no attributes.
        JDBCEntryID[] intIDs = JDBCEntryID.convert(new IRepositoryEntryID[] {
                                                                             id
        });
        synchronized (jdbcConnUtil) {
            removeAttributes(intIDs);
            addAttributes(jdbcStatementUtil, intIDs[0], attrs);
        }
        return true;
    }

    /**
     * cachedModTime holds the last value computed by getModificationTime. nanoOffset is fixed when
     * the first database timestamp is mapped, and 0 means it has not been set yet.
     */
    protected transient long cachedModTime = 0;
    protected transient long nanoOffset = 0;

    /**
     * NOTE: This time is NOT real time, but rather nanotime, so that it never goes backwards.
     */
    public long getModificationTime() {
        Date latest = null;
        synchronized (jdbcConnUtil) {
            if (getTSStatement == null) {
                try {
                    getTSStatement = jdbcStatementUtil.getPreparedSelectStatement(tsSelect);
                } catch (SQLException e) {
                    Repository.logger.warning("Could NOT get time stamp statement: ", e.getLocalizedMessage());
                    return System.nanoTime(); // be pessimistic
                }
            }
            ResultSet rs = null;
            try {
                if (Repository.logger.isLoggable(Level.FINEST))
                    Repository.logger.finest("Getting timestamp: ", getTSStatement.toString());
                rs = getTSStatement.executeQuery();
                if (rs != null) {
                    while (rs.next()) {
                        Date tmp = rs.getTimestamp(1);
                        if (latest == null || tmp.after(latest)) {
                            latest = tmp;
                        }
                    }
                }
            } catch (SQLException e) {
                Repository.logger.warning("Could get time stamp statement: ", e.getLocalizedMessage());
                return System.nanoTime(); // be pessimistic
            } finally {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (SQLException e) {
                        // ignore
                    }
                }
            }
        }
        long nanoTime = System.nanoTime();
        // map the database timestamp onto the nanoTime scale, using an offset fixed on first use
        if (latest == null) {
            // With no timestamp row, the current nanoTime is used, which also marks the cache as
            // stale.
            cachedModTime = nanoTime;
        } else {
            // The first timestamp sets the offset so that its mapped value equals nanoTime at that
            // moment, and later timestamps advance with the database clock. For example, a first
            // stamp of 1000 ms becomes 1e9 ns; with nanoTime at 5e9 the offset is 4e9. A later
            // stamp of 1002 ms then maps to 5.002e9.
            cachedModTime = latest.getTime() * 1000000; // millis to nanos
            if (nanoOffset == 0) {
                nanoOffset = nanoTime - cachedModTime;
            }
            cachedModTime += nanoOffset;
        }
        return cachedModTime;
    }

    /**
     * how many entities do we have as of last modification?
     */
    public int entityCount() {
        // Counts the rows directly in the database each time; the cache is not used.
        return JDBCUtility.getRowCount(jdbcStatementUtil, entityTableName);
    }

    /**
     * does a simple query on the entity attributes to find all items which match the provided attribute list.
     */

    public IRepositoryEntryID[] get(AttributeList attributes) throws PMLException {
        // A null or empty list returns every ID, which may open the connection.
        if (attributes == null || attributes.isEmpty()) {
            return getAllIDs();
        }
        JDBCEntryID[] ids = null;
        synchronized (jdbcConnUtil) {
            ids = getEntityIDs(attributes);
        }
        return ids;
    }

    /**
     * The join returns one row per stored attribute that matches any requested name/value pair,
     * ordered by entity ID. An entity is kept when its consecutive rows reach the requested count.
     * For example, with {color=red, size=L}, entity 7 matching both gives two rows and is kept,
     * while entity 9 matching only color gives one row and is dropped. Counting is by rows, so two
     * stored rows matching one requested pair count as two.
     */
    protected JDBCEntryID[] getEntityIDs(AttributeList attributes) throws PMLException {
        String sql = getAttributesPrefixSQL + getAttributeWhereClause(attributes, ATTRIBUTE_ALIAS) + " ORDER BY " + ENTITY_ALIAS + "."
                + entityIDColumnInEntityTable;
        JDBCEntryID[] ids = null;
        try {
            ids = getIDsFromSQL(jdbcStatementUtil, sql);
            if (ids == null) {
                return null;
            }
        } catch (SQLException sqlex) {
            jdbcConnUtil.logSQLException(sqlex);
            throw new PMLException("Selecting entity ids by attributes", sqlex);
        }
        JDBCEntryID[] matchedIDs = new JDBCEntryID[ids.length];
        int matchedIDCount = 0;
        // Starting at -1 makes the first row begin a new run.
        int lastID = -1;
        int idCount = 0;
        int attrCount = attributes.size();
        for (int i = 0; i < ids.length; i++) {
            int id = ids[i].itemID;
            if (id != lastID) {
                idCount = 1;
            } else {
                idCount++;
            }
            // The test is an equality, so an ID is added at most once per run even when the run is
            // longer.
            if (idCount == attrCount) {
                matchedIDs[matchedIDCount] = ids[i];
                matchedIDCount++;
            }
            lastID = id;
        }
        if (matchedIDCount == 0) {
            return null;
        }
        // The matches are copied into an array of exactly the matched length. No matches gives
        // null.
        ids = new JDBCEntryID[matchedIDCount];
        for (int i = 0; i < matchedIDCount; i++) {
            ids[i] = matchedIDs[i];
        }
        return ids;
    }

    /**
     * For two attributes this produces " WHERE ((ATTR.NAME='a' AND ATTR.VALUE='1') OR
     * (ATTR.NAME='b' AND ATTR.VALUE='2')) ". Values are compared in the same parsable form that
     * insertAttributes stores.
     */
    private String getAttributeWhereClause(AttributeList attributes, String attrAlias) {
        if (attributes == null || attributes.size() == 0) {
            return "";
        }
        Iterator iter = attributes.iterator();
        StringBuilder sb = new StringBuilder(" WHERE ");
        int attrCount = attributes.size();
        if (attrCount > 1) {
            sb.append("(");
        }
        for (int i = 0; iter.hasNext();) {
            if (i != 0) {
                sb.append(" OR ");
            }
            Attribute attribute = (Attribute)iter.next();
            sb.append("(");
            sb.append(attrAlias + ".NAME");
            sb.append("='");
            sb.append(escapeSQLString(attribute.getName()));
            sb.append("' AND ");
            sb.append(attrAlias + ".VALUE");
            sb.append("='");
            sb.append(escapeSQLString(getIndexedAttributeValue(attribute)));
            sb.append("')");
            i++;
        }
        if (attrCount > 1) {
            sb.append(") ");
        }
        return sb.toString();
    }

    // Doubles single quotes so the value can be embedded in a SQL string literal
    private static String escapeSQLString(String value) {
        // For example, it's becomes it''s. A null value is returned as null.
        return value == null ? null : value.replace("'", "''");
    }

    // Attribute methods
    protected void addAttributes(JDBCStatementUtility statementUtil, JDBCEntryID id, AttributeList attrList) throws PMLException {
        // A null or empty list writes no rows.
        if (attrList != null && attrList.size() > 0) {
            insertAttributes(statementUtil, id, attrList, entityAttributeTable);
        }
    }

    protected AttributeList[] getAttributes(JDBCEntryID[] ids) throws PMLException {
        return buildAttributes(jdbcStatementUtil, this.getAttributesPrefixSQL, ids, ENTITY_ALIAS, entityIDColumnInEntityTable);
    }

    /**
     * Returns true only when the number of deleted rows equals the number of IDs, so an entity
     * with several attributes gives false. removeEntities and replaceAttributes do not use the
     * result.
     */
    protected boolean removeAttributes(JDBCEntryID[] ids) throws PMLException {
        int n = deleteRows(jdbcStatementUtil, ids, entityAttributeTable, entityIDColumnInAttrTable);
        if (n == ids.length) {
            return true;
        }
        return false;
    }

    /**
     * Up to 256 IDs are added to the query as a WHERE filter. For more, the whole join is read and
     * only the requested IDs are picked out at the end. Rows are grouped by integer item ID, a
     * slot is null for an entity with no rows, and rows whose attribute cannot be rebuilt are
     * skipped.
     */
    private AttributeList[] buildAttributes(JDBCStatementUtility statementUtil, String strGetSQL, JDBCEntryID[] ids, String rowAlias,
            String idColumnName) throws PMLException {
        String strSQL = null;
        // convert array of IDs into a usable WHERE clause, if possible;
        if (ids.length <= 256) {
            strSQL = strGetSQL + whereIDs(ids, rowAlias, idColumnName, ENTITY_REPID_COLUMN);
        } else {
            strSQL = strGetSQL;
        }
        ResultSet rs = null;
        HashMap<Integer, AttributeList> attrListMap = new HashMap<Integer, AttributeList>();
        try {
            rs = statementUtil.executeSelect(strSQL);
            while (rs.next()) {
                int id = rs.getInt(1);
                String attrName = rs.getString(3); // second parameter is repurl
                String attrValue = rs.getString(4);
                String attrType = rs.getString(5);
                Attribute attr = getAttributeFromIndexedValue(attrName, attrType, attrValue);
                if (attrListMap.containsKey(id)) {
                    AttributeList attrList = attrListMap.get(id);
                    if (attr != null && attrList != null) {
                        attrList.add(attr);
                    }
                } else {
                    AttributeList attrList = new AttributeList();
                    if (attr != null) {
                        attrList.add(attr);
                    }
                    attrListMap.put(id, attrList);
                }
            }
            rs.close();
        } catch (SQLException sqlex) {
            statementUtil.logSQLException(sqlex);
            throw new PMLException("Running get attributes on the JDBC repository", sqlex);
        }
        int count = ids.length;
        AttributeList[] attributeLists = new AttributeList[count];
        for (int i = 0; i < count; i++) {
            attributeLists[i] = attrListMap.get(ids[i].itemID);
        }
        return attributeLists;
    }

    private JDBCEntryID[] insertAttributes(JDBCStatementUtility statementUtil, JDBCEntryID id, AttributeList attrList, String attrTable)
            throws PMLException {
        if (attrList == null)
            return null;
        JDBCEntryID[] attrIDs = new JDBCEntryID[attrList.size()];
        // Every attribute row gets this instance's repository ID, whatever the entity ID's own
        // repository ID is.
        String repID = getRepositoryID();
        for (int i = 0; i < attrList.size(); i++) {
            Attribute attr = (Attribute)attrList.get(i);
            // ATTRIBUTE_ID is DEFAULT so the database generates it. TYPE stores the attribute's
            // class name so that getAttributeFromIndexedValue can instantiate the same class when
            // reading.
            String strInsertAttrSQL = "INSERT INTO " + attrTable + " (ATTRIBUTE_ID, REPID, NAME, VALUE, TYPE, ENTITY_ID) "
                    + "VALUES (DEFAULT, ?, ?, ?, ?, ?)";
            try {
                int genId = -1;
                PreparedStatement ps = statementUtil.getPreparedInsertStatement(strInsertAttrSQL);
                ps.setString(1, repID);
                ps.setString(2, attr.getName());
                ps.setString(3, getIndexedAttributeValue(attr));
                ps.setString(4, attr.getClass().getName());
                ps.setInt(5, id.itemID);
                ps.executeUpdate();
                // A key of -1 means none was returned, and the method then fails with a
                // PMLException.
                genId = statementUtil.getGeneratedKey(ps);
                attrIDs[i] = new JDBCEntryID(repID, genId);
                if (genId == -1) {
                    throw new PMLException("Error getting generated key for attribute - possible threading problem");
                }
            } catch (SQLException sqlex) {
                throw new PMLException("JDBCPolicyRepository: inserting an attribute in to the repository", sqlex);
            }
        }
        return attrIDs;
    }

    /**
     * The stored and queried value is the attribute's parsable form, which setFromParsableValue
     * reads back.
     */
    private static String getIndexedAttributeValue(Attribute attr) {
        return attr.getParsableValue();
    }

    private static Attribute getAttributeFromIndexedValue(String name, String className, String value) {
        // A missing type, or the text null, falls back to StringAttribute.
        if (className == null || className.equalsIgnoreCase("null")) {
            className = StringAttribute.class.getName();
        }
        Attribute attr = null;
        try {
            // Needs a class that can be created through newInstance. Any failure prints the stack
            // trace and returns null, and buildAttributes then skips that row.
            Class clz = Class.forName(className);
            attr = (Attribute)clz.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        attr.setName(name);
        attr.setFromParsableValue(value);
        return attr;
    }

    /**
     * Returns null for null input, for the text null, and for parse failures or input with no
     * lists. Only the first parsed list is returned.
     */
    protected static AttributeList convertXMLToAttributes(String xmlAttributeString) {
        if (xmlAttributeString == null)
            return null;
        if (xmlAttributeString.equalsIgnoreCase("null"))
            return null;
        AttributeList[] attrs = null;
        try {
            attrs = AttributeReader.read(xmlAttributeString);
        } catch (Exception e) {
            System.out.println("Exception trying to parse: '" + xmlAttributeString + "'");
            e.printStackTrace();
        }
        if (attrs == null || attrs.length == 0) {
            return null;
        }
        return attrs[0];
    }

    protected static String convertAttributesToXML(AttributeList attrs) {
        // An empty list gives null instead of an empty XML document.
        if (attrs.size() == 0)
            return null;
        return AttributeWriter.write(attrs);
    }

    /**
     * Builds a single multi-row INSERT in which each row pairs one of the multiple IDs with oneID
     * and oneID's repository ID. For example, items 3 and 4 linked to item 9 in repository R give
     * VALUES (3, 9, 'R'), (4, 9, 'R').
     */
    public static void addLinkage(JDBCStatementUtility statementUtil, String linkageTableName, String multipleIDsColumn,
            JDBCEntryID[] multipleIDs, String oneIDColumn, JDBCEntryID oneID) throws PMLException {
        StringBuilder sb = new StringBuilder("INSERT INTO ");
        sb.append(linkageTableName);
        sb.append("(");
        sb.append(multipleIDsColumn);
        sb.append(", ");
        sb.append(oneIDColumn);
        sb.append(", ");
        sb.append(ENTITY_REPID_COLUMN);
        sb.append(") VALUES ");
        for (int i = 0; i < multipleIDs.length; i++) {
            if (i != 0) {
                sb.append(", ");
            }
            sb.append("(");
            sb.append(multipleIDs[i].itemID);
            sb.append(", ");
            sb.append(oneID.itemID);
            sb.append(", '");
            sb.append(escapeSQLString(oneID.getRepositoryID()));
            sb.append("')");
        }
        try {
            statementUtil.executeModification(sb.toString());
        } catch (SQLException sqlex) {
            statementUtil.logSQLException(sqlex);
            throw new PMLException("Running get deletes on the JDBC repository", sqlex);
        }
    }

    /**
     * Looks up the referenced IDs linked to ids, then deletes the link rows and then the
     * referenced rows. If no links are found, nothing is deleted. This method locks statementUtil,
     * not jdbcConnUtil.
     */
    public void deleteLinkage(JDBCStatementUtility statementUtil, JDBCEntryID[] ids, String linkageTableName, String linkageIDColumnName,
            String referencedTableName, String referenceIDColumnName) throws PMLException {
        JDBCEntryID[] refIDs = null;
        synchronized (statementUtil) {
            // The referenced ID column is selected, together with REPID, for rows whose link ID
            // column and REPID match ids.
            refIDs = getLinkage(statementUtil, linkageTableName, referenceIDColumnName, linkageIDColumnName, ENTITY_REPID_COLUMN, ids);
            if (refIDs != null) {
                deleteRows(statementUtil, ids, linkageTableName, linkageIDColumnName);
                deleteRows(statementUtil, refIDs, referencedTableName, referenceIDColumnName);
            }
        }
    }

    public static int deleteRows(JDBCStatementUtility statementUtil, JDBCEntryID[] ids, String tableName, String idColumnName)
            throws PMLException {
        // With null or empty ids, whereIDs returns an empty string, so the DELETE has no WHERE
        // clause and applies to every row in the table.
        String strSQLdeleteAttrs = "DELETE FROM  " + tableName + " " + whereIDs(ids, null, idColumnName, ENTITY_REPID_COLUMN);
        try {
            return statementUtil.executeModification(strSQLdeleteAttrs);
        } catch (SQLException sqlex) {
            // A constraint violation is recognised by an exception class name that contains both
            // words. The method then returns 0 without logging.
            String cname = sqlex.getClass().getSimpleName();
            // Ignore constraint violations during delete
            if (cname.contains("Constraint") && cname.contains("Violation")) {
                return 0;
            }
            statementUtil.logSQLException(sqlex);
            throw new PMLException("Running remove() attributes on the JDBC repository", sqlex);
        }
    }

    /**
     * Null gives false and empty gives true. Otherwise the result is true when the number of
     * matching rows is at least the number of IDs.
     */
    public static boolean existEntitiesInDB(JDBCStatementUtility statementUtil, JDBCEntryID[] ids, String table, String column)
            throws PMLException {
        if (ids == null)
            return false;
        if (ids.length == 0)
            return true;
        StringBuilder sb = new StringBuilder("SELECT ");
        sb.append(column);
        sb.append(" FROM ");
        sb.append(table);
        sb.append(" P ");
        sb.append(whereIDs(ids, "P", column, ENTITY_REPID_COLUMN));
        String strSQLselect = sb.toString();
        try {
            ResultSet rs = statementUtil.executeSelect(strSQLselect);
            int numRows = JDBCUtility.getNumRows(rs);
            rs.close();
            if (numRows >= ids.length) {
                return true;
            }
        } catch (SQLException sqlex) {
            statementUtil.logSQLException(sqlex);
            throw new PMLException("Running arePolicyIDsStored() on the JDBC repository", sqlex);
        }
        return false;
    }

    /**
     * getEntryID requires REPID as the second selected column, so repidColumn must name it
     * whenever rows can come back. The result is null when there are no rows.
     */
    public JDBCEntryID[] getLinkage(JDBCStatementUtility statementUtil, String linkageTableName, String queriedIDsColumn, String idColumn,
            String repidColumn, JDBCEntryID[] ids) throws PMLException {
        StringBuilder sb = new StringBuilder("SELECT ");
        sb.append(queriedIDsColumn);
        if (repidColumn != null) {
            sb.append(",");
            sb.append(repidColumn);
        }
        sb.append(" FROM ");
        sb.append(linkageTableName);
        sb.append(whereIDs(ids, null, idColumn, repidColumn));
        JDBCEntryID[] refIDs = null;
        try {
            ResultSet rs = statementUtil.executeSelect(sb.toString());
            if (rs != null) {
                int rows = JDBCUtility.getNumRows(rs);
                if (rows > 0) {
                    refIDs = new JDBCEntryID[rows];
                    for (int i = 0; rs.next(); i++) {
                        refIDs[i] = getEntryID(rs);
                    }
                }
                rs.close();
            }
        } catch (SQLException sqlex) {
            statementUtil.logSQLException(sqlex);
            throw new PMLException("Running get linkage on the JDBC repository", sqlex);
        }
        return refIDs;
    }

    /**
     * Column 2 must be named REPID (ignoring case) and be non-null; otherwise a RuntimeException
     * is thrown.
     */
    private JDBCEntryID getEntryID(ResultSet rs) throws SQLException {
        ResultSetMetaData metaData = rs.getMetaData();
        boolean hasRepID = metaData.getColumnCount() >= 2 && metaData.getColumnName(2).equalsIgnoreCase(ENTITY_REPID_COLUMN);
        int id = rs.getInt(1);
        String repid = hasRepID ? rs.getString(2) : null;
        if (repid == null) {
            throw new RuntimeException("ResultSet did not include repository id in 2nd column");
        }
        return new JDBCEntryID(repid, id);
    }

    /**
     * With alias P, column POLICY_ID and IDs (R,5) and (R,7), this gives " WHERE ((P.POLICY_ID = 5
     * AND P.REPID = 'R') OR (P.POLICY_ID = 7 AND P.REPID = 'R'))". Without a repository column,
     * each term compares the ID column with the whole ID's string form.
     */
    public static String whereIDs(JDBCEntryID[] ids, String tableAlias, String idColumnName, String repurlColumnName) {
        if (ids == null || ids.length == 0)
            return "";
        String whereClause = " WHERE (";
        String idColRef = (tableAlias == null) ? (idColumnName) : (tableAlias + "." + idColumnName);
        String repurlColRef = (tableAlias == null) ? (repurlColumnName) : ((repurlColumnName == null) ? (null) : (tableAlias + "."
                + repurlColumnName));
        for (int i = 0; i < ids.length;) {
            if (repurlColRef == null) {
                whereClause += idColRef + " = " + ids[i];
            } else {
                whereClause += "(" + idColRef + " = " + ids[i].itemID + " AND " + repurlColRef + " = '" + escapeSQLString(ids[i].getRepositoryID()) + "')";
            }
            // Incrementing inside the body lets the following check put OR only between terms.
            i++;
            if (i < ids.length) {
                whereClause += " OR ";
            }
        }
        whereClause += ")";
        return whereClause;
    }
}
