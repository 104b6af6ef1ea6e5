package com.ibm.watson.pml.repository.jdbc;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.pep.IPEPDescriptor;
import com.ibm.watson.pml.repository.AbstractPEPRepository;
import com.ibm.watson.pml.repository.IPEPRepository;
import com.ibm.watson.pml.repository.IRepositoryEntryID;
import com.ibm.watson.pml.repository.jdbc.internal.JDBCPEPEntityRepository;
import com.ibm.watson.pml.repository.jdbc.internal.JDBCStatementUtility;
import com.ibm.watson.pml.util.PMLProperties;

import java.io.File;
import java.util.Properties;

/**
 * An implementation of {@link IPEPRepository} that uses a JDBC connection to support the repository methods.
 */
public class JDBCPEPRepository extends AbstractPEPRepository implements IPEPRepository {

    /**
     * JDBC utilities
     */
    private JDBCStatementUtility jdbcStatementUtil = new JDBCStatementUtility();
    /**
     * Shared with pepRep, which uses this utility for its connection. Every constructor assigns it
     * before initRep is called.
     */
    private JDBCConnectionUtility jdbcConnUtil = null;

    /**
     * Fallback used when the PML properties hold no "cacheSize" entry for this class.
     */
    protected static final int DEFAULT_CACHE_SIZE = 10;
    protected static final String CACHE_SIZE_PROPERTY = "cacheSize";
    protected JDBCPEPEntityRepository pepRep;
    
    private void initRep(int cacheSize, boolean writeWithUniqueRepID) {
        // A cacheSize value in the PML properties, looked up by this class, overrides the value
        // passed in. This means a subclass reads the entry for its own class.
        cacheSize = PMLProperties.instance().getProperty(getClass(), CACHE_SIZE_PROPERTY, cacheSize);
        // Both utilities must be set before this call. jdbcConnUtil is assigned by each
        // constructor and jdbcStatementUtil by its field initializer.
        pepRep = new JDBCPEPEntityRepository(jdbcConnUtil, jdbcStatementUtil, cacheSize, writeWithUniqueRepID);
    }
    
    /**
     * Default constructor
     * @param writeWithUniqueRepID - if true, put() will first ensure that repository ID is unique
     */
    public JDBCPEPRepository(boolean writeWithUniqueRepID) {
        // Uses the "WPML" prefix, and searches without a prefix if that finds nothing complete.
        jdbcConnUtil = new JDBCConnectionUtility();
        initRep(DEFAULT_CACHE_SIZE, writeWithUniqueRepID);
    }
    
    /**
     * Constructor that looks up the connection properties using the given prefix.
     */
    public JDBCPEPRepository(String prefix, boolean writeWithUniqueRepID) {
        // Dots in the prefix become underscores when environment variables are looked up.
        jdbcConnUtil = new JDBCConnectionUtility(prefix);
        initRep(DEFAULT_CACHE_SIZE, writeWithUniqueRepID);
    }
    
    /**
     * Constructor with all connection strings provided as parms.
     * @param jdbcDrivers JDBC driver class. If you do not want to set the 
     *  driver here, you must set it in the JVM with the property "jdbc.drivers" or in the environment.
     *  @param writeWithUniqueRepID - if true, put() will first ensure that repository ID is unique
     */
    public JDBCPEPRepository(String jdbcDrivers, String url, String uname, String pwd, boolean writeWithUniqueRepID) {
        // Null arguments fall back to values from the "WPML" search. A null driver also falls back
        // to the "jdbc.drivers" JVM property.
        jdbcConnUtil = new JDBCConnectionUtility(jdbcDrivers, url, uname, pwd);
        initRep(DEFAULT_CACHE_SIZE, writeWithUniqueRepID);
    }
        
    /**
     * Constructor with all connection strings provided as parms.
     * @param url database URL
     * @param uname username
     * @param pwd password
     * @param writeWithUniqueRepID - if true, put() will first ensure that repository ID is unique
     */
    public JDBCPEPRepository(String url, String uname, String pwd, boolean writeWithUniqueRepID) {
        // The driver must come from the environment search or the "jdbc.drivers" JVM property.
        jdbcConnUtil = new JDBCConnectionUtility(url, uname, pwd);
        initRep(DEFAULT_CACHE_SIZE, writeWithUniqueRepID);
    }
    
    /**
     * Constructor specifying a properties file
     * @param propertiesFile - database properties
     * @param writeWithUniqueRepID - if true, put() will first ensure that repository ID is unique
     */
    public JDBCPEPRepository(File propertiesFile, boolean writeWithUniqueRepID) {
        // Only the file is read; no environment or PML properties lookup happens.
        jdbcConnUtil = new JDBCConnectionUtility(propertiesFile);
        initRep(DEFAULT_CACHE_SIZE, writeWithUniqueRepID);
    }
    
    /**
     * Constructor with the connection properties provided in an object.
     * @param props connection properties
     * @param writeWithUniqueRepID - if true, put() will first ensure that repository ID is unique
     */
    public JDBCPEPRepository(String prefix, Properties props, boolean writeWithUniqueRepID) {
        // The keys in props must carry the lower dotted prefix, or no prefix at all when prefix is
        // null.
        jdbcConnUtil = new JDBCConnectionUtility(prefix, props);
        initRep(DEFAULT_CACHE_SIZE, writeWithUniqueRepID);
    }

    /**
     * Default constructor; assumes item uniqueness is guaranteed
     */
    public JDBCPEPRepository() {
    	// Repository IDs are not checked for uniqueness on put().
    	this(false);
    }
    
    /**
     * Get an array of items matching the specified name.
     * @param name - The name to select
     * @return IRepositoryEntryID[]
     * @throws PMLException
     */
    @Override
    public IRepositoryEntryID[] getByName(String name) throws PMLException {
    	return pepRep.getByName(name);
    }
    
    /**
     * @see IRepository#connect()
     */
    @Override
    public void connect() throws PMLException {
        // The connection lifecycle is owned by pepRep. This class only delegates to it.
        pepRep.connect();
    }

    /**
     * @see IRepository#disconnect()
     */
    @Override
    public void disconnect() throws PMLException {
        pepRep.disconnect();
    }

    /**
     * Delete everything from the repository
     * @throws PMLException
     */
    @Override
    public void clear() throws PMLException {
        pepRep.clear();
    }

    /**
     * @see IRepository#get(com.ibm.arena.common.attrs.AttributeList)
     */
    @Override
    public IRepositoryEntryID[] get(AttributeList attributes) throws PMLException {
        return pepRep.get(attributes);
    }

    /**
     * @see IRepository#get(com.ibm.watson.pml.repository.interfaces.IRepositoryEntryID[])
     */
    @Override
    public IPEPDescriptor[] get(IRepositoryEntryID[] ids) throws PMLException {
        return pepRep.get(ids);
    }

    /**
     * @see IRepository#getAllIDs()
     */
    @Override
    public IRepositoryEntryID[] getAllIDs() throws PMLException {
        return pepRep.getAllIDs();
    }

    /**
     * @see IRepository#getAttributes(com.ibm.watson.pml.repository.interfaces.IRepositoryEntryID[])
     */
    @Override
    public AttributeList[] getAttributes(IRepositoryEntryID[] ids) throws PMLException {
        return pepRep.getAttributes(ids);
    }

    /**
     * @see IRepository#isConnected()
     */
    @Override
    public boolean isConnected() {
        return pepRep.isConnected();
    }

    /**
     * @see IRepository#itemCount()
     */
    @Override
    public int itemCount() {
        // Reports the entity repository's count. This call declares no checked exception.
        return pepRep.entityCount();
    }

    /**
     * @see IRepository#put(com.ibm.watson.pml.repository.interfaces.IRepositoryItem, com.ibm.arena.common.attrs.AttributeList)
     */
    @Override
    public IRepositoryEntryID put(
        IPEPDescriptor item,
        AttributeList attrList)
        throws PMLException {
        return pepRep.put(item, attrList);
    }

    /**
     * @see IRepository#put(com.ibm.watson.pml.repository.interfaces.IRepositoryItem[], com.ibm.arena.common.attrs.AttributeList[])
     */
    @Override
    public IRepositoryEntryID[] put(IPEPDescriptor[] items, AttributeList[] attrs) throws PMLException {
        return pepRep.put(items, attrs);
    }

    /**
     * @see IRepository#remove(com.ibm.watson.pml.repository.interfaces.IRepositoryEntryID[])
     */
    @Override
    public boolean remove(IRepositoryEntryID[] ids) throws PMLException {
        return pepRep.remove(ids);
    }

    /**
     * @see IRepository#replace(IRepositoryEntryID[], IRepositoryItem[], AttributeList[])
     */
    @Override
    public boolean replace(IRepositoryEntryID[] ids, IPEPDescriptor[] items, AttributeList[] attrs) throws PMLException {
        return pepRep.replace(ids, items, attrs);
    }

    /**
     * @see IRepository#replaceAttributes(IRepositoryEntryID, AttributeList)
     */
    @Override
    public boolean replaceAttributes(IRepositoryEntryID id, AttributeList attrs) throws PMLException {
        return pepRep.replaceAttributes(id, attrs);
    }

	@Override
	public IRepositoryEntryID newRepositoryEntryID(String identifier, boolean noCollide) throws PMLException
	{
		// noCollide is passed through unchanged to the entity repository.
		return pepRep.newRepositoryEntryID(identifier, noCollide);
	}
}
