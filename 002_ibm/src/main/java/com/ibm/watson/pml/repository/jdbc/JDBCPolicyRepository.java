package com.ibm.watson.pml.repository.jdbc;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.policy.IPolicy;
import com.ibm.watson.pml.policy.IPolicyIDSet;
import com.ibm.watson.pml.policy.IPolicySet;
import com.ibm.watson.pml.repository.AbstractPolicyRepository;
import com.ibm.watson.pml.repository.IPolicyRepository;
import com.ibm.watson.pml.repository.IRepositoryEntryID;
import com.ibm.watson.pml.repository.internal.Repository;
import com.ibm.watson.pml.repository.jdbc.internal.JDBCEntryID;
import com.ibm.watson.pml.repository.jdbc.internal.JDBCPolicyEntityRepository;
import com.ibm.watson.pml.repository.jdbc.internal.JDBCPolicySetEntityRepository;
import com.ibm.watson.pml.repository.jdbc.internal.JDBCStatementUtility;
import com.ibm.watson.pml.repository.jdbc.internal.JDBCUtility;
import com.ibm.watson.pml.util.PMLProperties;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Repository that saves information on policies and sets to an external database via JDBC<br>
 * Can be constructed with a list of JDBC driver classes<br> <br> If the CacheSize property can be
 * obtained via the PMLProperties mechanism, this is used to set the cache size bounds
 */
public class JDBCPolicyRepository extends AbstractPolicyRepository implements IPolicyRepository {

	/**
	 * Connection utility object used to obtain JDBC connections to our repository
	 */
	private JDBCConnectionUtility jdbcConnUtil = null;

	/**
	 * Statement utility used by several classes is contained in this class
	 */
	private JDBCStatementUtility jdbcStatementUtil = new JDBCStatementUtility();

	/**
	 * Default cache size for both policy and set entity repositories
	 */
	protected static final int DEFAULT_CACHE_SIZE = 50;

	/**
	 * Name of property to set the cache size
	 */
	protected static final String CACHE_SIZE_PROPERTY = "cacheSize";

	/**
	 * Table where we store the policies
	 */
	private static final String POLICY_TABLE = "POLICY";

	/**
	 * Column to hold the ID
	 */
	private static final String POLICY_ID_COLUMN = "POLICY_ID";

	/**
	 * Repository that handles the policies
	 */
	JDBCPolicyEntityRepository policyRep;

	/**
	 * Repository that handles the sets
	 */
	JDBCPolicySetEntityRepository policySetRep;

	/**
	 * Helper method to initialize internal repositories
	 * 
	 * @param cacheSize
	 *            default cache size passed to constructor
	 * @param writeWithUniqueRepID
	 */
	private void initReps(int cacheSize, boolean writeWithUniqueRepID) {
		/* first, see whether there is a property for a cache size attribute */
		cacheSize = PMLProperties.instance().getProperty(this.getClass(), CACHE_SIZE_PROPERTY, cacheSize);

		// Both inner repositories share one connection utility and one statement utility; the
		// synchronized blocks in this class lock on that connection utility.
		this.policyRep = new JDBCPolicyEntityRepository(this.jdbcConnUtil, this.jdbcStatementUtil, cacheSize, writeWithUniqueRepID);
		this.policySetRep = new JDBCPolicySetEntityRepository(this.jdbcConnUtil, this.jdbcStatementUtil, cacheSize, writeWithUniqueRepID);
	}

	/**
	 * Create a new, unconnected, repository<br>
	 * Must determine connection properties via {@link JDBCConnectionUtility JDBCConnectionUtility} constructor with no parameters<br> Will
	 * set cache size to default
	 * 
	 */
	public JDBCPolicyRepository() {
		super();
		this.jdbcConnUtil = new JDBCConnectionUtility();
		// The no-argument constructor always uses sequence-based IDs, because false is passed for
		// writeWithUniqueRepID.
		initReps(DEFAULT_CACHE_SIZE, false);
	}

	/**
	 * Create new, unconnected repository using prefix-based properties for
	 * connection information via the
	 * {@link JDBCConnectionUtility#JDBCConnectionUtility(String)
	 * JDBCConnectionUtility(prefix)} constructor<br> Will set cache size to
	 * default
	 * 
	 * @param prefix
	 *            prefix string for connection properties, or the connection information is specified via prefix-less properties
	 * @param writeWithUniqueRepID
	 *            true if you want a randomly generated ID, false for a sequence-based ID
	 * 
	 */
	public JDBCPolicyRepository(String prefix, boolean writeWithUniqueRepID) {
		super();
		this.jdbcConnUtil = new JDBCConnectionUtility(prefix);
		initReps(DEFAULT_CACHE_SIZE, writeWithUniqueRepID);

	}

	/**
	 * Create new, unconnected, repository with explicit connection information<br> Will set cache size to default
	 * 
	 * @param jdbcDrivers
	 *            semicolon-delimited list of JDBC driver classes<br> Or null if drivers will be loaded via ... mechanism
	 * @param url
	 *            JDBC URL to use for modifying db
	 * @param uname
	 *            user name
	 * @param pwd
	 *            password
	 * @param writeWithUniqueRepID
	 *            true if you want a randomly generated ID for use with put operations, false for a sequence-based ID
	 * 
	 */
	public JDBCPolicyRepository(String jdbcDrivers, String url, String uname, String pwd, boolean writeWithUniqueRepID) {
		this(jdbcDrivers, url, uname, pwd, DEFAULT_CACHE_SIZE, writeWithUniqueRepID);
	}

	/**
	 * Create new, unconnected, repository with explicit connection information<br> Will set cache size to default
	 * 
	 * @param jdbcDrivers
	 *            semicolon-delimited list of JDBC driver classes<br> Or null if drivers will be loaded via ... mechanism
	 * @param url
	 *            JDBC URL to use for modifying db
	 * @param uname
	 *            user name
	 * @param pwd
	 *            password
	 * @param defaultCacheSize
	 *            default cache size that can be overridden by properties mechanism
	 * @param writeWithUniqueRepID
	 *            true if you want a randomly generated ID for use with put operations, false for a sequence-based ID
	 */
	public JDBCPolicyRepository(String jdbcDrivers, String url, String uname, String pwd, int defaultCacheSize, boolean writeWithUniqueRepID) {
		super();
		this.jdbcConnUtil = new JDBCConnectionUtility(jdbcDrivers, url, uname, pwd);
		initReps(defaultCacheSize, writeWithUniqueRepID);

	}

	/**
	 * Create new, unconnected, repository with explicit connection information<br> This assumes that the JDBC driver list will be
	 * determined via the ... mechanism<br> Will set cache size to default
	 * 
	 * @param url
	 *            JDBC URL to use for modifying db (e.g. for creating tables)
	 * @param uname
	 *            user name
	 * @param pwd
	 *            password
	 * @param writeWithUniqueRepID
	 *            true if you want a randomly generated ID for use with put operations, false for a sequence-based ID
	 */
	public JDBCPolicyRepository(String url, String uname, String pwd, boolean writeWithUniqueRepID) {
		// A null driver list is passed through to the connection utility in place of an explicit
		// list.
		this(null, url, uname, pwd, writeWithUniqueRepID);
	}

	/**
	 * Create new, unconnected, repository with explicit connection information<br> This assumes that the JDBC driver list will be
	 * determined via the ... mechanism
	 * 
	 * @param url
	 *            JDBC URL to use for modifying db (e.g. for creating tables)
	 * @param uname
	 *            user name
	 * @param pwd
	 *            password
	 * @param defaultCacheSize
	 *            default cache size that can be overridden by properties mechanism
	 * @param writeWithUniqueRepID
	 *            true if you want a randomly generated ID for use with put operations, false for a sequence-based ID
	 */
	public JDBCPolicyRepository(String url, String uname, String pwd, int defaultCacheSize, boolean writeWithUniqueRepID) {
		this(null, url, uname, pwd, defaultCacheSize, writeWithUniqueRepID);
	}

	/**
	 * Create new, unconnected, repository with connection information to be specified in a properties file<br> Will set cache size to
	 * default
	 * 
	 * @param propertiesFile
	 *            properties file with necessary connection information (and optionally, the cache size)
	 * @param writeWithUniqueRepID
	 *            true if you want a randomly generated ID for use with put operations, false for a sequence-based ID
	 * 
	 */
	public JDBCPolicyRepository(File propertiesFile, boolean writeWithUniqueRepID) {
		super();
		this.jdbcConnUtil = new JDBCConnectionUtility(propertiesFile);
		initReps(DEFAULT_CACHE_SIZE, writeWithUniqueRepID);

	}

	/**
	 * Create new, unconnected, repository with connection information and optionally the cache size to be specified in a properties file
	 * 
	 * @param propertiesFile
	 *            properties file with necessary connection information
	 * @param defaultCacheSize
	 *            default cache size that can be overridden by properties mechanism
	 * @param writeWithUniqueRepID
	 *            true if you want a randomly generated ID for use with put operations, false for a sequence-based ID
	 */
	public JDBCPolicyRepository(File propertiesFile, int defaultCacheSize, boolean writeWithUniqueRepID) {
		super();
		this.jdbcConnUtil = new JDBCConnectionUtility(propertiesFile);
		initReps(defaultCacheSize, writeWithUniqueRepID);
	}

	@Override
	public IRepositoryEntryID[] getActive() throws PMLException {
		Repository.throwIfNotConnected(this);
		return policyRep.getActive();
	}

	@Override
	public void clear() throws PMLException {
		Repository.throwIfNotConnected(this);
		// Sets are cleared before policies under one lock, so no other locked operation sees sets
		// while their policies are being removed.
		synchronized (jdbcConnUtil) {
			policySetRep.clear();
			policyRep.clear();
		}
	}

	@Override
	public IRepositoryEntryID[] getByName(String name) throws PMLException {
		Repository.throwIfNotConnected(this);
		return policyRep.getByName(name);
	}

	/**
	 * The query has no WHERE clause, so isActive reads every policy row.
	 */
	static final String isActiveSQL = "SELECT " + POLICY_ID_COLUMN + ", ACTIVATED FROM " + POLICY_TABLE;

	@Override
	public boolean[] isActive(IRepositoryEntryID[] ids) throws PMLException {
		Repository.throwIfNotConnected(this);
		if (ids == null) {
			throw new PMLException("Null ids array passed");
		}
		ResultSet rs = null;
		JDBCEntryID[] checkIDs = JDBCEntryID.convert(ids);

		/**
		 * We create a mapping of int item IDs to booleans that represent whether they are activated
		 */
		HashMap<Integer, Boolean> isActivatedMap = new HashMap<Integer, Boolean>();

		/**
		 * We go through the entire repository and map each item to its corresponding activation status
		 */
		try {
			// The full table is read rather than filtering by the given IDs, so the cost grows
			// with table size, not with the length of the query array.
			synchronized (jdbcConnUtil) {
				rs = jdbcStatementUtil.executeSelect(isActiveSQL);
				try {
					while (rs.next()) {
						// The map is keyed by item ID alone, so rows whose IDs differ only in
						// repository ID collapse onto one entry and the last row read wins.
						int id = rs.getInt(1);
						boolean activated = rs.getBoolean(2);
						isActivatedMap.put(id, activated);
					}
				} finally {
					rs.close();
				}
			}

		} catch (SQLException sqlex) {
			jdbcConnUtil.logSQLException(sqlex);
			throw new PMLException("Running isActive on the JDBC repository", sqlex);
		}

		/**
		 * Now we check the activation status of each query id
		 */
		boolean[] activations = new boolean[checkIDs.length];
		for (int i = 0; i < checkIDs.length; i++) {
			int id = checkIDs[i].getItemID();
			Boolean b = isActivatedMap.get(id);
			// An ID with no row in the table is reported as inactive (false); only rows actually
			// read from the table can yield true.
			activations[i] = (b != null ? b.booleanValue() : false);
		}
		return activations;
	}

	@Override
	public boolean setActive(IRepositoryEntryID[] ids, boolean newActivation) throws PMLException {
		Repository.throwIfNotConnected(this);
		// A null array is treated as nothing to do and returns false, unlike isActive, which
		// throws on null.
		if (ids == null) {
			return false;
		}
		JDBCEntryID[] intIDs = JDBCEntryID.convert(ids);

		String strSQLprefix = "SELECT ACTIVATED FROM " + POLICY_TABLE + " P ";
		String whereClause = JDBCPolicyEntityRepository.whereIDs(intIDs, "P", "POLICY_ID", "REPID");
		String strSQLselect = strSQLprefix + whereClause;
		String txtActivation = null;

		if (newActivation) {
			txtActivation = "1";
		} else {
			txtActivation = "0";
		}

		// Activating or deactivating always also marks the rows as deployed, so setActive(ids,
		// false) still leaves them deployed.
		String strSQLupdatePrefix = "UPDATE " + POLICY_TABLE + " P SET DEPLOYED=1, ACTIVATED = " + txtActivation + " ";
		String strSQLupdate = strSQLupdatePrefix + whereClause;

		ResultSet rs;

		try {
			int numRows = 0;
			// The select and the update run under one lock on the connection utility so that no
			// other locked operation on this repository can change the rows between the count and
			// the update.
			synchronized (jdbcConnUtil) {
				rs = jdbcStatementUtil.executeSelect(strSQLselect);
				numRows = JDBCUtility.getNumRows(rs);
				// The existence check only compares row counts; if the select returns extra rows,
				// a missing ID can still pass, and the update then touches whatever the shared
				// where clause matches.
				if (numRows < intIDs.length) {
					throw new PMLException("JDBCPolicyRepository: there is no existing policy for one or more of the given IDs");
				}
				numRows = jdbcStatementUtil.executeModification(strSQLupdate);
			}
			// A mismatch here does not undo the update: rows already changed stay changed and only
			// false is returned.
			if (numRows != intIDs.length) {
				return false;
			}
			return true;

		} catch (SQLException sqlex) {
			jdbcConnUtil.logSQLException(sqlex);
			throw new PMLException("Running setActive() on the JDBC repository", sqlex);
		}
	}

	@Override
	public void connect() throws PMLException {
		// Policies connect before sets. If the set connect fails, the policy repository is left
		// connected and isConnected still reports false.
		policyRep.connect();
		policySetRep.connect();
	}

	@Override
	public void disconnect() throws PMLException {
		policyRep.disconnect();
		policySetRep.disconnect();
	}

	@Override
	public IRepositoryEntryID[] get(AttributeList attributes) throws PMLException {
		Repository.throwIfNotConnected(this);
		return policyRep.get(attributes);
	}

	@Override
	public IRepositoryEntryID[] getSet(AttributeList attrs) throws PMLException {
		Repository.throwIfNotConnected(this);
		return policySetRep.get(attrs);
	}

	@Override
	public IPolicy[] get(IRepositoryEntryID[] ids) throws PMLException {
		Repository.throwIfNotConnected(this);
		return policyRep.get(ids);
	}

	@Override
	public IRepositoryEntryID[] getAllIDs() throws PMLException {
		Repository.throwIfNotConnected(this);
		return policyRep.getAllIDs();
	}

	@Override
	public AttributeList[] getAttributes(IRepositoryEntryID[] ids) throws PMLException {
		Repository.throwIfNotConnected(this);
		return policyRep.getAttributes(ids);
	}

	@Override
	public AttributeList getSetAttributes(IRepositoryEntryID id) throws PMLException {
		Repository.throwIfNotConnected(this);
		return policySetRep.getAttributes(id);
	}

	@Override
	public AttributeList[] getSetAttributes(IRepositoryEntryID[] ids) throws PMLException {
		Repository.throwIfNotConnected(this);
		return policySetRep.getAttributes(ids);
	}

	@Override
	public boolean isConnected() {
		// Both inner repositories must report connected; if only one is connected, the whole
		// repository counts as not connected and most calls throw.
		if (policyRep.isConnected() && policySetRep.isConnected()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int itemCount() {
		return (policyRep.entityCount());
	}

	@Override
	public IRepositoryEntryID put(IPolicy item, AttributeList attrList) throws PMLException {
		Repository.throwIfNotConnected(this);
		return policyRep.put(item, attrList);

	}

	@Override
	public IRepositoryEntryID[] put(IPolicy[] items, AttributeList[] attrs) throws PMLException {
		Repository.throwIfNotConnected(this);
		return policyRep.put(items, attrs);
	}

	@Override
	public boolean remove(IRepositoryEntryID[] ids) throws PMLException {
		Repository.throwIfNotConnected(this);
		return policyRep.remove(ids);
	}

	@Override
	public boolean replace(IRepositoryEntryID[] ids, IPolicy[] items, AttributeList[] attrs) throws PMLException {
		Repository.throwIfNotConnected(this);
		/*
		 * Since there is no multiple replace per se, we construct the method here from the single method
		 */
		for (int i = 0; i < ids.length; i++) {
			synchronized (jdbcConnUtil) {
				policyRep.replace(ids[i], items[i], attrs == null ? null : attrs[i]);
			}
		}
		// True is returned unconditionally; the per-item results of replace are not checked.
		return true;
	}

	@Override
	public boolean replaceAttributes(IRepositoryEntryID id, AttributeList attrs) throws PMLException {
		Repository.throwIfNotConnected(this);
		return policyRep.replaceAttributes(id, attrs);
	}

	@Override
	public long getModificationTime() {
		return policyRep.getModificationTime();
	}

	@Override
	public void clearSets() throws PMLException {
		Repository.throwIfNotConnected(this);
		policySetRep.clear();
	}

	@Override
	public IRepositoryEntryID[] getAllSetIDs() throws PMLException {
		Repository.throwIfNotConnected(this);
		return policySetRep.getAllIDs();
	}

	@Override
	public IRepositoryEntryID getSet(String name) throws PMLException {
		Repository.throwIfNotConnected(this);
		IRepositoryEntryID[] ids = policySetRep.getByName(name);
		// Null from getByName means no set has that name. A zero-length array would throw on the
		// index below, so this relies on the set repository returning null rather than an empty
		// array.
		if (ids == null) {
			return null;
		}
		if (ids.length > 1) {
			throw new PMLException("More than on policy set with the name " + name + " in the repository");
		}
		return ids[0];
	}

	@Override
	public IRepositoryEntryID putIDSet(IPolicyIDSet set, AttributeList attrs) throws PMLException {
		Repository.throwIfNotConnected(this);
		String name = set.getName();
		// Set names are kept unique by this check before the insert. The check and the put are not
		// done under the lock, so two concurrent callers can both pass it.
		if (policySetRep.getByName(name) != null) {
			throw new PMLException("Set with name " + name + " already exists in the repository");
		}
		return policySetRep.put(set, attrs);
	}

	@Override
	public IPolicyIDSet getIDSet(IRepositoryEntryID id) throws PMLException {
		Repository.throwIfNotConnected(this);
		return policySetRep.get(id);
	}

	@Override
	public int setCount() {
		return policySetRep.entityCount();
	}

	@Override
	public boolean removeSet(IRepositoryEntryID id) throws PMLException {
		Repository.throwIfNotConnected(this);
		return policySetRep.remove(id);
	}

	@Override
	public boolean replaceIDSet(IRepositoryEntryID id, IPolicyIDSet set, AttributeList attrs) throws PMLException {
		Repository.throwIfNotConnected(this);
		// Attributes already on the set are merged with the given ones before the stored entry is
		// replaced.
		return policySetRep.replace(id, set, Repository.mergeAttributes(set.getAttributes(), attrs));
	}

	@Override
	public boolean replaceSet(IRepositoryEntryID id, IPolicySet set, AttributeList attrs) throws PMLException {
		Repository.throwIfNotConnected(this);
		// The set's member policies are stored first to obtain their IDs, so this writes those
		// policies even if the set replace that follows fails.
		IPolicyIDSet idSet = Repository.putSetMembers(this, set);
		return replaceIDSet(id, idSet, attrs);
	}

	/**
	 * The deployment flag, 1 or 0, is appended after DEPLOYED= by getDeployed.
	 */
	static final String getExecutableSQL = "SELECT " + POLICY_ID_COLUMN + ", REPID FROM " + POLICY_TABLE + " P " + "WHERE DEPLOYED=";

	/**
	 * Gets all the policies which are either deployed or not deployed. Does not consider any attributes<br> Will obtain by repository ID,
	 * and is used as a result set of IDs when {@link #getDeployed(boolean, AttributeList)} is called with an AttributeList
	 * 
	 * 
	 * @param deployed
	 *            true if look for deployed items
	 * @return IDs of all deployed items, or null if none
	 * @throws PMLException
	 *             if fail
	 */
	private IRepositoryEntryID[] getDeployed(boolean deployed) throws PMLException {
		Repository.throwIfNotConnected(this);

		// The flag is written into the SQL as the literal 1 or 0, which is why only the two fixed
		// strings are used.
		String sql = getExecutableSQL + (deployed ? "1" : "0");
		JDBCEntryID[] intIDs = null;
		try {
			synchronized (jdbcConnUtil) {
				intIDs = policyRep.getIDsFromSQL(jdbcStatementUtil, sql);
			}
		} catch (SQLException sqlex) {
			jdbcConnUtil.logSQLException(sqlex);
			throw new PMLException("Running isActive on the JDBC repository", sqlex);
		}
		// Null from the ID query means no matching rows and is passed on unchanged so callers can
		// test for null instead of a zero-length array.
		if (intIDs == null) {
			return null;
		}

		return intIDs;
	}

	@Override
	public boolean setDeployed(boolean newDeployment, IRepositoryEntryID... ids) throws PMLException {
		Repository.throwIfNotConnected(this);
		// A null array returns false. An empty varargs call reaches convert and the where builder
		// with zero IDs.
		if (ids == null) {
			return false;
		}
		JDBCEntryID[] intIDs = JDBCEntryID.convert(ids);

		String strSQLprefix = "SELECT DEPLOYED FROM " + POLICY_TABLE + " P ";
		String whereClause = JDBCPolicyEntityRepository.whereIDs(intIDs, "P", "POLICY_ID", "REPID");
		String strSQLselect = strSQLprefix + whereClause;
		String txtActivation = null;

		if (newDeployment) {
			txtActivation = "1";
		} else {
			txtActivation = "0";
		}

		String strSQLupdatePrefix = "UPDATE " + POLICY_TABLE + " P SET DEPLOYED = " + txtActivation + " ";
		String strSQLupdate = strSQLupdatePrefix + whereClause;

		ResultSet rs;		// set of rows returned from query

		try {
			int numRows = 0;
			synchronized (jdbcConnUtil) {
				rs = jdbcStatementUtil.executeSelect(strSQLselect);
				numRows = JDBCUtility.getNumRows(rs);
				// Same count-then-update pattern as setActive; here only the DEPLOYED column
				// changes and ACTIVATED is left as it was.
				if (numRows < intIDs.length) {
					throw new PMLException("JDBCPolicyRepository: there is no existing policy for one or more of the given IDs");
				}
				numRows = jdbcStatementUtil.executeModification(strSQLupdate);
			}
			// Returning false after a partial match leaves the updated rows in place, as in
			// setActive.
			if (numRows != intIDs.length) {
				return false;
			}
			return true;

		} catch (SQLException sqlex) {
			jdbcConnUtil.logSQLException(sqlex);
			throw new PMLException("Running setActive() on the JDBC repository", sqlex);
		}

	}

	@Override
	public IRepositoryEntryID[] getDeployed(boolean deployed, AttributeList attrs) throws PMLException {
		Repository.throwIfNotConnected(this);
		// Callers see null both when nothing has that deployment state and when no item matches
		// the attributes.
		IRepositoryEntryID[] deployedIDs = getDeployed(deployed);

		if (deployedIDs == null) {
			return null;
		}

		if (attrs == null) {
			return deployedIDs;
		}

		// The attribute match goes through the public get, which checks the connection again and
		// searches policies only, not sets.
		IRepositoryEntryID[] attrsIDs = get(attrs);

		if (attrsIDs == null) {
			return null;
		}

		// Ordering follows the attribute-matched array, since joinIDs keeps the order of its
		// second argument.
		return joinIDs(deployedIDs, attrsIDs);
	}

	/**
	 * Does a set join based on what IDs are in both arrays. Both firstIDs and secondIDs may be null or non-null<br> The return value will
	 * be null if either argument is null, if either argument is zero-length, or if the intersection of firstIDs and secondIDs is empty.
	 * 
	 * @param firstIDs
	 *            first set of IDs
	 * @param secondIDs
	 *            and second set of IDs
	 * @return an array with the IDs in both firstIDs and secondIDs, or null if none
	 */
	private static IRepositoryEntryID[] joinIDs(IRepositoryEntryID[] firstIDs, IRepositoryEntryID[] secondIDs) {
		if (firstIDs == null) {
			return null;
		}
		if (secondIDs == null) {
			return null;
		}
		// Membership uses the IDs' equals and hashCode, so entries count as the same only when
		// their ID objects compare equal.
		HashSet set = new HashSet();
		for (int i = 0; i < firstIDs.length; i++) {
			set.add(firstIDs[i]);
		}
		ArrayList list = new ArrayList(secondIDs.length);
		for (int i = 0; i < secondIDs.length; i++) {
			if (set.contains(secondIDs[i])) {
				list.add(secondIDs[i]);
			}
		}
		// An empty intersection returns null rather than a zero-length array, matching the null
		// convention of getDeployed. Example: {1,2} with {3} gives null, and {1,2} with {2,3}
		// gives {2}.
		if (list.size() == 0) {
			return null;
		}
		firstIDs = new IRepositoryEntryID[list.size()];
		list.toArray(firstIDs);
		return firstIDs;
	}

	@Override
	public boolean isDeployed(IRepositoryEntryID id) throws PMLException {

		// No connection check is made here because the private getDeployed makes its own; the
		// linear scan relies on id.equals, so a null id throws.
		IRepositoryEntryID[] deployedIDs = getDeployed(true);

		if (deployedIDs == null) {
			return false;
		}

		for (int i = 0; i < deployedIDs.length; i++) {
			if (id.equals(deployedIDs[i])) {
				return true;
			}
		}

		return false;
	}

	@Override
	public Iterator<IPolicy> activeIteration() throws PMLException {
		Repository.throwIfNotConnected(this);
		return (policyRep.activeIteration());
	}

	@Override
	public IRepositoryEntryID newRepositoryEntryID(String identifier, boolean noCollide) throws PMLException {
		return policyRep.newRepositoryEntryID(identifier, noCollide);
	}

}
