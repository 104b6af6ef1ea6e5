/*
 * Stores IPolicy objects in a POLICY table over JDBC, keyed by a generated integer id plus a
 * repository id, and rebuilds each row through the policy factory registered for that row's
 * language. insertEntity and updateEntity bind policy fields to prepared statements. fetchEntities
 * and fetchActivePolicies both pass a select result to extractPolicies, which maps rows by
 * POLICY_ID. Active policies and active ids are each cached in instance fields and reused until
 * cachedModTime or getModificationTime reports a newer change. Selects and cache checks
 * synchronize on the shared jdbcConnUtil object.
 */
package com.ibm.watson.pml.repository.jdbc.internal;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.policy.IPolicy;
import com.ibm.watson.pml.policy.IPolicyFactory;
import com.ibm.watson.pml.policy.PolicyFactoryRegistry;
import com.ibm.watson.pml.policy.PolicyTypeEnum;
import com.ibm.watson.pml.repository.IRepositoryEntryID;
import com.ibm.watson.pml.repository.internal.PolicyArrayIterator;
import com.ibm.watson.pml.repository.jdbc.JDBCConnectionUtility;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;

public class JDBCPolicyEntityRepository extends JDBCAttributedEntityRepository<IPolicy> {
    
    /**
     * Appended straight after fetchPoliciesPrefixSQL, whose trailing space keeps the SQL valid;
     * getActiveIDSQL repeats the same condition separately, so the two must be changed together.
     */
    private static final String ACTIVE_WHERE_CLAUSE = 
        "WHERE ACTIVATED=1 AND DEPLOYED=1";

    // prepared statements for  SQL
    static final String insertPolicySQL = "INSERT INTO POLICY (POLICY_ID, REPID, NAME, TYPENAME, DESCRIPTION, " + 
                  "DEPLOYED, ACTIVATED, LANGUAGE, POLICY_STRING, ATTRIBUTES) " + 
                  "VALUES (DEFAULT, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * ACTIVATED is not in the SET list, so an update keeps a row's activation state; the last two
     * placeholders form the row key.
     */
    static final String updatePolicySQL = "UPDATE POLICY"
    + " SET NAME=?, TYPENAME=?, DESCRIPTION=?, " +
    "DEPLOYED=?, LANGUAGE=?, POLICY_STRING=?, ATTRIBUTES=? WHERE POLICY_ID=? AND REPID=?"; 
    /**
     * The column order here fixes the indices 1 to 7 read by extractPolicies.
     */
    static final String fetchPoliciesPrefixSQL = "SELECT P.POLICY_ID, P.NAME, P.TYPENAME, P.DESCRIPTION, P.LANGUAGE, "
        + "P.POLICY_STRING, P.ATTRIBUTES FROM POLICY P ";
    

    public JDBCPolicyEntityRepository(JDBCConnectionUtility jdbcConnUtil, JDBCStatementUtility statementUtil, int cacheSize, boolean writeWithUniqueRepID) {
        super("POLICY", jdbcConnUtil, statementUtil, cacheSize, writeWithUniqueRepID);
    }

    protected IPolicy[] newEntityArray(int size) {
        return new IPolicy[size];
    }

    /**
     * A null item writes nothing and returns null.
     */
    protected JDBCEntryID insertEntity(IPolicy item) throws PMLException {
        if (item == null)
            return null;
        String repID = getRepositoryID();
        try {
            PreparedStatement ps = jdbcStatementUtil.getPreparedInsertStatement(insertPolicySQL);
            ps.setString(1, repID);
            ps.setString(2, item.getName());
            ps.setString(3, item.getType().toString());
            ps.setString(4, item.getDescription());
            ps.setBoolean(5, item.isDeployable());
            // Every newly inserted policy is stored as activated.
            ps.setBoolean(6, true);
            ps.setString(7, item.getPolicyStringFormat());
            ps.setString(8, item.getPolicyString());
            String s = convertAttributesToXML(item.getAttributes());
            ps.setString(9, s);
            ps.executeUpdate();
            // The key is read from the statement after executeUpdate; -1 means no key came back
            // and is turned into an exception rather than a bad id.
            int intid = jdbcStatementUtil.getGeneratedKey(ps);
            if (intid == -1)
                throw new PMLException("Error getting generated key for policy - possible threading problem");
            JDBCEntryID id = new JDBCEntryID(repID, intid);
            return id;
        }
        catch (SQLException sqlex) {
            throw new PMLException("JDBCPolicyRepository: putting a policy in to the repository", sqlex);
        }
    }

    /**
     * A null item is ignored without touching the database.
     */
    protected void updateEntity(JDBCEntryID id, IPolicy item) throws PMLException {
        if (item == null)
            return;
        try {
            PreparedStatement ps = jdbcStatementUtil.getPreparedUpdateStatement(updatePolicySQL);
            ps.setString(1, item.getName());
            ps.setString(2, item.getType().toString());
            ps.setString(3, item.getDescription());
            ps.setBoolean(4, item.isDeployable());
            ps.setString(5, item.getPolicyStringFormat());
            ps.setString(6, item.getPolicyString());
            ps.setString(7, convertAttributesToXML(item.getAttributes()));
            // The row is matched by the id's own repository id, not by getRepositoryID(), so
            // updates target the repository that issued the id.
            ps.setInt(8, id.itemID);
            ps.setString(9, id.getRepositoryID());
            ps.executeUpdate();
        }
        catch (SQLException sqlex) {
            throw new PMLException("JDBCPolicyRepository: putting a policy in to the repository", sqlex);
        }
    }



    /**
     * Fills entities by position, so it must be at least as long as intIds; for 256 ids or fewer
     * the select filters on id and REPID, above that the whole table is read.
     */
    protected void fetchEntities(JDBCEntryID[] intIds, IPolicy[] entities) throws PMLException {
        String strSQL = null;
        // for large id lists, select everything and pick the requested entries afterwards
        if (intIds.length <= 256) {
            strSQL = fetchPoliciesPrefixSQL 
           +  whereIDs(intIds, "P", entityIDColumnInEntityTable, "REPID" ); 
        }
        else {
            strSQL = fetchPoliciesPrefixSQL;
        }
        HashMap<Integer, IPolicy> policiesMap = new HashMap<Integer, IPolicy>();
        try {
            synchronized (jdbcConnUtil) {
                ResultSet rs = jdbcStatementUtil.executeSelect(strSQL);
                policiesMap = extractPolicies(rs);
            }
        }
        catch (SQLException sqlex) {
            throw new PMLException("Running get policies on the JDBC repository", sqlex);
        }
        // Ids with no returned row give null; e.g. ids 3 and 7 with only row 3 found leave
        // entities[1] null.
        for (int pos = 0; pos < intIds.length; pos++) {
            entities[pos] = policiesMap.get(intIds[pos].itemID);
        }
    }
    
    /**
     * Always closes rs, also when an exception occurs partway through the read. A
     * missing language factory or bad type name aborts the whole read.
     */
    private static HashMap<Integer, IPolicy> extractPolicies(ResultSet rs) throws SQLException, PMLException {
        HashMap<Integer, IPolicy> policiesMap = new HashMap<Integer, IPolicy>();
        // A null result set yields an empty map rather than an error.
        if (rs == null)
            return policiesMap;
        try {
        while (rs.next()) {
            int policyId = rs.getInt(1);
            String policyName = rs.getString(2);
            String typeName = rs.getString(3);
            PolicyTypeEnum type;
            try {
                // The stored name is upper-cased before lookup, so "unspecified" resolves to
                // UNSPECIFIED; a null or unknown name fails valueOf and becomes a PMLException.
                type = PolicyTypeEnum.valueOf( typeName.toUpperCase());
            } catch (Exception e) {
                throw new PMLException("Can't get policy type from name " + typeName, e);
            }
            if (type == null) {
                type = PolicyTypeEnum.UNSPECIFIED;
            }
            String policyDescription = rs.getString(4);
            String policyLanguage = rs.getString(5);
            String policyString = rs.getString(6);
            String attr = rs.getString(7);
            AttributeList attrList = convertXMLToAttributes(attr);

            IPolicyFactory f = PolicyFactoryRegistry.getGlobalFactory(policyLanguage);
            if (f == null) {
                throw new PMLException("Factor for policy language '" + policyLanguage
                        + "' not found");
            }
            IPolicy p = f.newPolicy(policyName, type, policyString, policyDescription, attrList);

            // If two rows share a POLICY_ID, the later row replaces the earlier one.
            policiesMap.put(policyId, p);
        }
        } finally {
            rs.close();
        }
        return policiesMap;
    }
    
    
    
    
    /** 
     * Fetches the policies that are both activated and deployed.
     * @return The active policies, or null if there are none
     * @throws PMLException
     */
    protected IPolicy[] fetchActivePolicies() throws PMLException {
        String strSQL = 
            fetchPoliciesPrefixSQL + ACTIVE_WHERE_CLAUSE;
        HashMap<Integer, IPolicy> policiesMap = new HashMap<Integer, IPolicy>();
        try {
            synchronized (jdbcConnUtil) {
                ResultSet rs = jdbcStatementUtil.executeSelect(strSQL);
                policiesMap = extractPolicies(rs);
            }
        }
        catch (SQLException sqlex) {
            throw new PMLException("Running get policies on the JDBC repository", sqlex);
        }
        // An empty result gives null, not an empty array, so callers must check for null.
        int size = policiesMap.size();
        if (size == 0)
            return null;
        IPolicy[] policies = new IPolicy[size];
        // Array order follows HashMap iteration, not database row order.
        policiesMap.values().toArray(policies);
        return policies;
    }
    
    /**
     * The array comes from the cache in getActivePolicies, so repeated calls without changes do
     * not query the table.
     */
    public Iterator<IPolicy> activeIteration() throws PMLException {
        IPolicy[] p = getActivePolicies();
        return new PolicyArrayIterator(p);     
    }

    /**
     * A time of 0 means the cache was never filled and forces a fetch on the first call.
     */
    private transient long lastActivePolicyTime = 0;
    private transient IPolicy[] lastActivePolicies = null;
    
    private static final String getActiveIDSQL = "SELECT POLICY_ID, REPID FROM POLICY P WHERE ACTIVATED=1 AND DEPLOYED=1";

    private IPolicy[] getActivePolicies() throws PMLException {
        synchronized (jdbcConnUtil) {
        IPolicy[] policies = null;
        // The in-memory cachedModTime is checked first; getModificationTime is consulted only when
        // that check finds the cache fresh. E.g. cache time 100 and cachedModTime 100 pass the
        // first test, then a modification time of 120 marks it stale and 120 is recorded after the
        // fetch.
        long lastMod = cachedModTime;
        boolean cacheIsStale = (lastActivePolicyTime == 0) || (cachedModTime > lastActivePolicyTime);
        if (!cacheIsStale) {
            lastMod = getModificationTime();
            cacheIsStale = lastActivePolicyTime < lastMod;
        }
        if (cacheIsStale) {
            // The time is recorded after the fetch, so a failed fetch leaves the cache stale and
            // the next call fetches again.
            lastActivePolicies = fetchActivePolicies();
            // Records the modification time seen before the fetch, which is cachedModTime when the
            // first test already found the cache stale.
            lastActivePolicyTime = lastMod;
            policies = lastActivePolicies;
        }
        else
            policies = lastActivePolicies;
        return policies;
        }
    }

    private IRepositoryEntryID[] lastActiveIDs = null;
    private transient long lastActiveTime = 0;

    /**
     * Uses the same two-step staleness check as getActivePolicies but caches only the ids of
     * active, deployed rows.
     */
    public IRepositoryEntryID[] getActive() throws PMLException {
        synchronized (jdbcConnUtil) {
        IRepositoryEntryID[] pids = null;
        long lastMod = cachedModTime;
        boolean cacheIsStale = (lastActiveTime == 0) || (cachedModTime > lastActiveTime);
        if (!cacheIsStale) {
            lastMod = getModificationTime();
            cacheIsStale = lastActiveTime < lastMod;
        }
        if (cacheIsStale) {
            try {
                JDBCEntryID[] policyIDs = null;
                // This inner lock on the same object is reentrant, so it adds no extra blocking.
                synchronized (jdbcConnUtil) {
                    policyIDs = getIDsFromSQL(jdbcStatementUtil, getActiveIDSQL);
                    // The time is set only after the ids are read, so an SQLException leaves the
                    // cache stale and the next call queries again.
                    lastActiveTime = lastMod;
                }
                lastActiveIDs = policyIDs;
                pids = lastActiveIDs;
            }
            catch (SQLException sqlex) {
                throw new PMLException("Selecting all policies", sqlex);
            }
        }
        else
            pids = lastActiveIDs;
        return pids;
        }
    }
}
