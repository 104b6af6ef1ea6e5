/*
 * Stores policy ID sets in a relational database. Each set is one row in POLICY_SET that holds its
 * name and its attributes as XML. Its member policy IDs are rows in POLICY_SET_MEMBERSHIP, keyed
 * by the set's generated ID and repository ID. An insert writes the set row first so that its
 * generated key can be used for the membership rows. An update deletes the set's memberships,
 * rewrites the set row and adds the members again. Removals and clear delete membership rows
 * before handing off to the base class, and reads run under a lock on the connection utility.
 */
package com.ibm.watson.pml.repository.jdbc.internal;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.policy.IPolicyIDSet;
import com.ibm.watson.pml.policy.PolicyIDSet;
import com.ibm.watson.pml.repository.IRepositoryEntryID;
import com.ibm.watson.pml.repository.jdbc.JDBCConnectionUtility;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

public class JDBCPolicySetEntityRepository extends
                                           JDBCAttributedEntityRepository<IPolicyIDSet> {

    private static final String POLICY_SET_ID_COLUMN =
        "POLICY_SET_ID";

    private static final String POLICY_SET_MEMBERSHIP_POLICY_ID_COLUMN =
        "POLICY_ID";

    /**
     * Same column name as POLICY_SET_ID_COLUMN; in the membership table it holds the ID of the set
     * that owns the row.
     */
    private static final String POLICY_SET_MEMBERSHIP_POLICY_SET_ID_COLUMN =
        "POLICY_SET_ID";

    private static final String POLICY_SET_MEMBERSHIP_TABLE =
        "POLICY_SET_MEMBERSHIP";

    private static final String POLICY_SET_NAME_COLUMN =
        "NAME";

    private static final String POLICY_SET_TABLE =
        "POLICY_SET";

    static final String POLICY_SET_ATTRIBUTES_COLUMN =
        "ATTRIBUTES";

    /**
     * The ID column gets DEFAULT so the database generates it; the three parameters are repository
     * ID, name and attributes XML, in that order, matching insertEntity.
     */
    static final String insertPolicyIDSQL =
        "INSERT INTO " + POLICY_SET_TABLE +
            " (" + POLICY_SET_ID_COLUMN + ", REPID, " +
            POLICY_SET_NAME_COLUMN + ", " +
            POLICY_SET_ATTRIBUTES_COLUMN + ") VALUES (DEFAULT, ?, ?, ?)";

    /**
     * Deletes every member of one set; updateEntity uses it to replace the membership as a whole.
     */
    private final static String clearSetMembers =
        "DELETE FROM " + POLICY_SET_MEMBERSHIP_TABLE +
            " WHERE (POLICY_SET_ID = ? AND REPID=?)";

    private final static String updateSet = "UPDATE " + POLICY_SET_TABLE +
        " SET NAME=?, ATTRIBUTES=? " +
        " WHERE POLICY_SET_ID=? AND REPID=?";


    /**
     * Passes POLICY_SET as the base class's table name.
     */
    public JDBCPolicySetEntityRepository(
            JDBCConnectionUtility jdbcConnUtil,
            JDBCStatementUtility statementUtil, int cacheSize,
            boolean writeWithUniqueRepID)
    {
        super(POLICY_SET_TABLE, jdbcConnUtil, statementUtil, cacheSize, writeWithUniqueRepID);
    }

    @Override
    protected IPolicyIDSet[] newEntityArray(int size)
    {
        return new IPolicyIDSet[size];
    }

    @Override
    protected JDBCEntryID insertEntity(IPolicyIDSet item)
        throws PMLException
    {
        // if the given policy set is null, no operation is performed
        if (item == null) { return null; }
        final PreparedStatement ps;
        final int intid;
        try {
            ps = jdbcStatementUtil.getPreparedInsertStatement(insertPolicyIDSQL);
            String repid = getRepositoryID();
            ps.setString(1 /* repID */, repid);
            ps.setString(2 /* name */, item.getName());
            ps.setString(3 /* attributes */, convertAttributesToXML(item.getAttributes()));
            ps.executeUpdate();
            // Read right after executeUpdate on the same statement, because the key belongs to
            // this insert; getGeneratedKey returns -1 when no key row comes back.
            intid = jdbcStatementUtil.getGeneratedKey(ps);
            if (intid == -1) { throw new PMLException("Error getting generated key for policy - possible threading problem"); }
            final JDBCEntryID id = new JDBCEntryID(repid, intid);
            // An empty set gets no membership rows, and getIntSetIDs would return null for it.
            if (item.size() > 0) {
                // Throws PMLException if any member ID is not a JDBCEntryID.
                JDBCEntryID[] intids = getIntSetIDs(item);
                addLinkage(jdbcStatementUtil,
                    POLICY_SET_MEMBERSHIP_TABLE,
                    POLICY_SET_MEMBERSHIP_POLICY_ID_COLUMN,
                    intids,
                    POLICY_SET_MEMBERSHIP_POLICY_SET_ID_COLUMN,
                    id);
            }
            return id;
        }
        catch (SQLException sqlex) {

            throw new PMLException("JDBCPolicyRepository: putting a policy id set into the repository",
                sqlex);
        }
    }

    @Override
    public void clear()
        throws PMLException
    {
        // Membership rows go first, so none are left referring to set rows that the base class
        // clears afterwards.
        JDBCUtility.clearTable(jdbcStatementUtil, POLICY_SET_MEMBERSHIP_TABLE);
        super.clear();
    }

    @Override
    protected boolean removeEntities(JDBCEntryID[] ids)
        throws PMLException
    {
        // Members of the given sets are deleted by set ID before the base class removes the set
        // rows themselves.
        deleteRows(jdbcStatementUtil, ids, POLICY_SET_MEMBERSHIP_TABLE, POLICY_SET_MEMBERSHIP_POLICY_SET_ID_COLUMN);
        return super.removeEntities(ids);
    }

    @Override
    protected void updateEntity(JDBCEntryID id, IPolicyIDSet item)
        throws PMLException
    {
        // if the given policy set is null, no operation is performed
        if (item == null) { return; }
        try {
            // Old members are deleted first and the item's current members are added again below,
            // so afterwards the membership equals the item's IDs exactly; for example members
            // {1,2} updated to {2,3} end as {2,3}, and an empty item leaves none.
            PreparedStatement ps =
                jdbcStatementUtil.getPreparedInsertStatement(clearSetMembers);
            ps.setInt(1, id.itemID);
            ps.setString(2, id.getRepositoryID());
            ps.executeUpdate();
            PreparedStatement updatePs =
                jdbcStatementUtil.getPreparedUpdateStatement(updateSet);
            updatePs.setString(1, item.getName());
            updatePs.setString(2, convertAttributesToXML(item.getAttributes()));
            updatePs.setInt(3, id.itemID);
            updatePs.setString(4, id.getRepositoryID());
            updatePs.executeUpdate();
            if (item.size() > 0) {
                JDBCEntryID[] intids = getIntSetIDs(item);
                addLinkage(
                    jdbcStatementUtil,
                    POLICY_SET_MEMBERSHIP_TABLE,
                    POLICY_SET_MEMBERSHIP_POLICY_ID_COLUMN,
                    intids,
                    POLICY_SET_MEMBERSHIP_POLICY_SET_ID_COLUMN,
                    id);
            }
        }
        catch (SQLException sqlex) {
            throw new PMLException("JDBCPolicyRepository: putting a policy id set into the repository",
                sqlex);
        }
    }

    @Override
    protected void fetchEntities(JDBCEntryID[] ids,
            IPolicyIDSet[] entities)
        throws PMLException
    {
        // Each ID is looked up with its own query, and entities[iCount] corresponds to
        // ids[iCount].
        for (int iCount = 0 ; iCount < ids.length ; iCount++) {
            String setName = null;
            AttributeList attrs = null;
            JDBCEntryID[] refids;
            // The lock covers both the select and getLinkage because executeSelect reuses one
            // shared Statement, and executing a JDBC Statement again closes its previous
            // ResultSet.
            synchronized(jdbcConnUtil)
            {
                setName = null;
                String strSQL = "SELECT " + POLICY_SET_NAME_COLUMN + ", " +
                    POLICY_SET_ATTRIBUTES_COLUMN +
                    " FROM " + POLICY_SET_TABLE + " ";
                strSQL += whereIDs(new JDBCEntryID[] { ids[iCount] }, null, POLICY_SET_ID_COLUMN, "REPID");
                try {
                    ResultSet rs = jdbcStatementUtil.executeSelect(strSQL);
                    if (rs != null) {
                        if (rs.next()) {
                            setName = rs.getString(1);
                            attrs = convertXMLToAttributes(rs.getString(2));
                        }
                        rs.close();
                    }
                }
                catch (SQLException sqlex) {
                    throw new PMLException("Getting name of set with id " +
                        ids[iCount]);
                }
                // No row for this ID, so entities[iCount] is left as it was and the loop moves on.
                if (setName == null) {
                    continue;
                }
                refids = getLinkage(jdbcStatementUtil,
                    POLICY_SET_MEMBERSHIP_TABLE,
                    POLICY_SET_MEMBERSHIP_POLICY_ID_COLUMN,
                    POLICY_SET_MEMBERSHIP_POLICY_SET_ID_COLUMN,
                    "REPID",
                    new JDBCEntryID[] { ids[iCount] });
            }
            // The set is rebuilt from the name, the member IDs and the attributes read above.
            entities[iCount] = 
                new PolicyIDSet(setName, refids, attrs);
        }
    }

    /**
     * Copies the member IDs into an array sized by item.size(), in iterator order; returns null
     * for an empty set.
     */
    private static JDBCEntryID[] getIntSetIDs(IPolicyIDSet item)
        throws PMLException
    {
        if (item.size() == 0) { return null; }
        JDBCEntryID[] ids = new JDBCEntryID[item.size()];
        Iterator<IRepositoryEntryID> iter = item.iterator();
        int i = 0;
        while (iter.hasNext()) {
            IRepositoryEntryID rid = iter.next();
            if (!(rid instanceof JDBCEntryID)) {
                throw new PMLException("Expected item id imlementation of type " +
                    JDBCEntryID.class.getName() + ", but got " +
                    rid.getClass().getName());
            }
            JDBCEntryID jid = (JDBCEntryID) rid;
            ids[i] = jid;
            i++;
        }
        return ids;
    }
}
