package com.ibm.watson.pml.repository.jdbc;

import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.repository.internal.Repository;
import com.ibm.watson.pml.util.PMLProperties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Simple utility to keep and use JDBC connection information.
 * 
 * Connection information is looked up from the sources below, in order.
 *
 * 1. Environment variables
 * 
 * Each database connection property is prefixed by a string and an underscore ('_').
 * If a prefix is provided in the constructor call, that prefix string is used. It is not necessary
 * to supply all the pieces of the connection information. If an environment variable is not set,
 * the JVM system property with the equivalent lower-case, dotted name is used instead.
 * 
 * The names recognized as environment variables are
 * 
 *          PREFIX_JDBC_DRIVERS  <-- JDBC driver class
 *          PREFIX_JDBC_URL      <-- database URL
 *          PREFIX_JDBC_PROTOCOL <-- this plus the next three are only used if URL is not given
 *          PREFIX_JDBC_HOST
 *          PREFIX_JDBC_PORT     <-- database port number
 *          PREFIX_JDBC_DATABASE
 *          PREFIX_JDBC_USERNAME
 *          PREFIX_JDBC_PASSWORD
 *          
 * Where PREFIX is the string passed into the constructor, or the string
 * "WPML" if nothing is passed into the constructor. If no complete set of connection
 * information is found with the prefix, the search is repeated without a prefix.
 * 
 * 2. Properties file
 * 
 * If the environment variable PREFIX_JDBC_PROPERTIES names a file, that file is read. It holds
 * lower-case equivalents of the environment variables names.  For instance,
 * 
 *          WPML_JDBC_DRIVERS  <-- wpml.jdbc.drivers
 *          PREFIX_JDBC_URL    <-- prefix.jdbc.url
 *          PREFIX_JDBC_PORT   <-- prefix.jdbc.port
 *          etc. 
 * 
 * 3. PML properties
 * 
 * If the PML properties have a property URL, the properties found there are read in the same form.
 * 
 * 4. Parameters
 * 
 * Values supplied as constructor parameters override everything else.
 */
public class JDBCConnectionUtility {
    
    /**
     * Prefix used by the constructors that take none; upper case because it is prepended to
     * environment variable names such as WPML_JDBC_URL.
     */
    static final String DEFAULT_PREFIX = "WPML";
    static final String LIBRARY_PREFIX = "WPML"; // package prefix
    static final String ENV_PREFIX = "WPML";     // env prefix
    /**
     * Lower-case form of the library prefix, so the default properties file is named
     * "wpml.properties".
     */
    static final String PROPERTIES_FILE_PREFIX = LIBRARY_PREFIX.toLowerCase();
    static final String DEFAULT_PROPERTIES_PREFIX = LIBRARY_PREFIX.toLowerCase(); // prop file prefix
    
    private static String PROP_SEP = ".";
    private static String ENV_SEP = "_";
    
    /**
     * Read as PREFIX_JDBC_PROPERTIES; its value is taken as a file path, not as a URL.
     */
    public static final String JDBC_PROPERTIES_FILE_ENV = "JDBC_PROPERTIES"; // the name of a properties file as an env variable

    public static final String JDBC_DRIVERS_ENV         = "JDBC_DRIVERS";
    public static final String JDBC_USERNAME_ENV        = "JDBC_USERNAME";
    public static final String JDBC_PASSWORD_ENV        = "JDBC_PASSWORD";
    public static final String JDBC_URL_ENV             = "JDBC_URL"; // take URL as-is
    public static final String JDBC_PROTOCOL_ENV        = "JDBC_PROTOCOL"; // if URL not supplied
    public static final String JDBC_HOST_ENV            = "JDBC_HOST";     // these three used to build URL if not given
    public static final String JDBC_PORT_ENV            = "JDBC_PORT";
    public static final String JDBC_DATABASE_ENV        = "JDBC_DATABASE";

    /**
     * Each property name is the env name with underscores turned into dots, in lower case; for
     * example, JDBC_DRIVERS becomes "jdbc.drivers".
     */
    public static final String JDBC_DRIVERS_PROPERTY    = envNameToPropertyName(JDBC_DRIVERS_ENV);
    public static final String JDBC_USERNAME_PROPERTY   = envNameToPropertyName(JDBC_USERNAME_ENV);
    public static final String JDBC_PASSWORD_PROPERTY   = envNameToPropertyName(JDBC_PASSWORD_ENV);
    public static final String JDBC_URL_PROPERTY        = envNameToPropertyName(JDBC_URL_ENV);
    public static final String JDBC_PROTOCOL_PROPERTY   = envNameToPropertyName(JDBC_PROTOCOL_ENV);
    public static final String JDBC_HOST_PROPERTY       = envNameToPropertyName(JDBC_HOST_ENV);
    public static final String JDBC_PORT_PROPERTY       = envNameToPropertyName(JDBC_PORT_ENV);
    public static final String JDBC_DATABASE_PROPERTY   = envNameToPropertyName(JDBC_DATABASE_ENV);

    public static final String DEFAULT_PROPERTIES_FILE = PROPERTIES_FILE_PREFIX + ".properties";
    public static final String HOME_ENV                = ENV_PREFIX + ENV_SEP + "HOME";

    /**
     * The variables copied from the environment in step 1 of the search. JDBC_PROPERTIES is left
     * out because it names a file rather than holding a connection value.
     */
    private static final String[] JDBC_ENV_VARS = {
        JDBC_DRIVERS_ENV,
        JDBC_USERNAME_ENV,
        JDBC_PASSWORD_ENV,
        JDBC_URL_ENV,
        JDBC_PROTOCOL_ENV,
        JDBC_HOST_ENV,
        JDBC_PORT_ENV,
        JDBC_DATABASE_ENV,
    };

    /**
     * Connection information
     */
    protected String driver = null;
    protected String url = null;
    protected String username;
    protected String password;
    /**
     * Set only by connect() and cleared by disconnect(). isConnected() also probes the live
     * connection before trusting this flag.
     */
    protected boolean isConnected = false;
    private Connection connection;

    /**
     * Default constructor
     */
    public JDBCConnectionUtility() {
        this(DEFAULT_PREFIX);
    }

    /**
     * The prefix will be used to look up jdbc connection properties environment variables.
     */
    public JDBCConnectionUtility(String prefix) {
        // Env var names cannot contain dots, so "my.app" becomes "my_app" before the search.
        prefix = prefix.replaceAll("\\.", ENV_SEP);  // don't allow dots in env var names
        searchForConnectionInfo(prefix);
        logInstance();
    }
    
    /**
     * Constructor with all connection strings provided as parms.
     * 
     * @param jdbcDrivers JDBC driver class. If you do not want to set the 
     * driver here, you must set it in the JVM with the property "jdbc.drivers", the environment 
     * variable PREFIX_JDBC_DRIVERS, or provide the property in a properties file.
     * @param protocol protocol identifier, only used if URL is not provided
     * @param host IP or DNS name, only used if URL is not provided
     * @param port port, only used if URL is not provided
     * @param database database name, only used if URL is not provided
     * @param uname username
     * @param pwd password
     */
    public JDBCConnectionUtility(String jdbcDrivers, String protocol, String host, int port, String database, String uname, String pwd) {
        this(jdbcDrivers, makeURL(protocol, host, port, database), uname, pwd);
    }

    /**
     * Constructor with all connection strings provided as parms.
     * 
     * @param jdbcDrivers JDBC driver class. If you do not want to set the 
     * driver here, you must set it in the JVM with the property "jdbc.drivers", the environment 
     * variable PREFIX_JDBC_DRIVERS, or provide the property in a properties file.
     * @param url database URL
     * @param uname username
     * @param pwd password
     */
    public JDBCConnectionUtility(String jdbcDrivers, String url, String uname, String pwd) {
        this(DEFAULT_PREFIX, jdbcDrivers, url, uname, pwd);
    }

    /**
     * Constructor with all connection strings provided as parms.
     * 
     * @param prefix to use for JDBC properties
     * @param jdbcDrivers JDBC driver class. If you do not want to set the 
     * driver here, you must set it in the JVM with the property "jdbc.drivers", the environment 
     * variable PREFIX_JDBC_DRIVERS, or provide the property in a properties file.
     * @param url database URL
     * @param uname username
     * @param pwd password
     */
    public JDBCConnectionUtility(String prefix, String jdbcDrivers, String url, String uname, String pwd) {
        // Same dot-to-underscore rule as the single-prefix constructor.
        prefix = prefix.replaceAll("\\.", "_");  // don't allow dots in env var names
        
        // The search runs first so that non-null arguments below override whatever it found,
        // giving parameters the highest priority.
        searchForConnectionInfo(prefix);
        
        // Driver precedence is the argument, then the search result, then the JVM "jdbc.drivers"
        // property.
        if (jdbcDrivers != null)
        	this.driver = jdbcDrivers;
        else if (this.driver == null)
        	this.driver = System.getProperty(JDBC_DRIVERS_PROPERTY);
        
        // Null arguments keep the values found by the search rather than clearing them.
        if (url != null) this.url = url;
        if (uname != null) this.username = uname;
        if (pwd != null) this.password = pwd;
        logInstance();
    }
    
    /**
     * Build the database URL from its parts.
     * 
     * @param protocol
     * @param host
     * @param port
     * @param database
     * @param uname
     * @param pwd
     */
    public JDBCConnectionUtility(String protocol, String host, int port, String database, String uname, String pwd) {
        this(makeURL(protocol, host, port, database),
                uname, pwd);
    }
    
    /**
     * Use the given database URL.
     * 
     * @param url
     * @param uname
     * @param pwd
     */
    public JDBCConnectionUtility(String url, String uname, String pwd) {
        // A null driver falls back to the search result or to the "jdbc.drivers" JVM property.
        this(null, url, uname, pwd);
    }
    
    /**
     * Use the specified properties file.
     * @param propertiesFile
     */
    public JDBCConnectionUtility(File propertiesFile) {    
        this(DEFAULT_PREFIX, propertiesFile);
    }
    
    /**
     * Use the specified properties file.
     * @param prefix
     * @param propertiesFile
     */
    public JDBCConnectionUtility(String prefix, File propertiesFile) {    
        // Only this file is read; the environment and PML properties are not searched.
        loadConnectionInfo(prefix, propertiesFile);
        logInstance();
    }
    
    /**
     * Use the given properties.
     * @param props connection properties
     */
    public JDBCConnectionUtility(String prefix, Properties props) {
        // Only the given properties are used. They must carry the prefix in lower dotted form, for
        // example "wpml.jdbc.url".
        connectionInfoFromProperties(prefix, props);
        logInstance();
    }
    
    /**
     * Use the given properties.
     * @param props connection properties
     */
    public JDBCConnectionUtility(Properties props) {
        // With a null prefix, keys are read bare, for example "jdbc.url".
        this(null, props);
    }

    private void logInstance() {
        // The password is never written to the log.
        Repository.logger.fine("JDBC connection info...", "Driver=", this.driver, ", URL=", url, ", username=", username, ", password=(sorry)");
    }

    /**
     * Make the URL.
     * @param protocol
     * @param host
     * @param port
     * @param database
     * @return the URL, or null if protocol or database is missing
     */
    private static String makeURL(String protocol, String host, int port, String database) {
        if (protocol == null || database == null)
            return null;
        else if (host == null)
            return "jdbc:" + protocol + ":" + database;
        else
            return "jdbc:" + protocol + "://" + host + (port == 0 ? "" : ":" + port) + "/" + database;
    }
    
    public void logSQLException(SQLException sqlex) {
        Repository.logger.severe("SQLException while connecting to WPML Policy Schema DB");
        // Walks the whole chain of exceptions, logging each one in turn.
        while( sqlex != null) {
            Repository.logger.severe(new StringBuilder().append("Message   :   ").append(sqlex.getMessage()).toString());

            Repository.logger.severe(new StringBuilder().append("SQLState  :   ").append(sqlex.getSQLState()).toString());

            Repository.logger.severe(new StringBuilder().append("ErrorCode :   ").append(sqlex.getErrorCode()).toString());
            sqlex.printStackTrace();
            sqlex = sqlex.getNextException();                                    
        }
    }
    
    public void disconnect() throws SQLException {
        Repository.logger.finest("Trying to disconnect from ", url);
        try {
            if (connection != null) connection.close();
        } catch (SQLException sqlex) {
            logSQLException(sqlex);
            throw sqlex;
        } finally {
            // The flag is cleared even when close() throws, so a later connect() will try again.
            isConnected = false;
        }
        Repository.logger.finest("Disconnected from ", url);
    }
    
    private void connectInternal() throws SQLException {
        if (driver == null)
            throw new SQLException(new StringBuilder(String.valueOf(JDBC_DRIVERS_PROPERTY)).append(" not available in system properties during connect operation").toString());
        
        try {
            // Loading the class lets older drivers register themselves with DriverManager. A load
            // failure is logged only, and getConnection() then reports the error.
            Class.forName(driver);
        } catch (ClassNotFoundException e) {
            Repository.logger.severe(new StringBuilder().append("Problem loading jdbc driver '").append(driver).append("'\n").toString(), e.getMessage());
        }
        // Closes any earlier connection before opening a new one, so a reconnect does not leave
        // two open connections.
        disconnect();

        if (Repository.logger.isLoggable(Level.FINE)) {
            Repository.logger.fine("Using JDBC driver: ", driver);
            Repository.logger.fine("Trying to connect to ", url);
        }
        try {
            // set the drivers system property while connecting
            String oldDriver = System.getProperty(JDBC_DRIVERS_PROPERTY);
            // The configured driver is exposed as "jdbc.drivers" while connecting. The earlier
            // value is put back afterwards, or the property removed when there was none.
            System.setProperty(JDBC_DRIVERS_PROPERTY, driver);
            try {
            connection =
                DriverManager.getConnection(
                    url,
                    username,
                    password);
            } finally {
            if (oldDriver != null)
            	System.setProperty(JDBC_DRIVERS_PROPERTY, oldDriver);
            else
            	System.clearProperty(JDBC_DRIVERS_PROPERTY);
            }
        } catch (SQLException sqlex) {
            // Rethrows with the vendor error code appended to the message. The SQLState and the
            // chained exceptions are not carried over.
            throw new SQLException(new StringBuilder(String.valueOf(sqlex.getMessage())).append(" ").append(sqlex.getErrorCode()).toString());
        }
        Repository.logger.fine("Connected to ", url);
    }
    
    public void connect() throws SQLException, PMLException {
        // connect() is idempotent while the flag is set. It does not check whether the connection
        // is still alive.
        if (isConnected)
            return;
        
        // All four of url, username, password and driver must be set. An empty password string
        // counts as set.
        if (haveConnectionInfo()) {
            connectInternal(); // will disconnect first...
            isConnected = true;
        } else {
            isConnected = false;
            throw new PMLException("URL to JDBC connection is not set");
        }
    }
    
    public boolean isConnected() {
        if (isConnected && (connection != null)) {
            try {
                // A closed connection, or a metadata call that fails, reports false even when the
                // flag is true.
                if (connection.isClosed()) {
                    return false;
                }
                connection.getMetaData();
                return true;
            } catch (SQLException e) {
                return false;
            }
        }
        return false;
    }
    
    /**
     * See if there's some connection information in the current context and store it if
     * found.  
     * 
     * Set JDBC properties from the following (in order):
     * 
     *     1. environment, or JVM properties of the same name
     *             "<PREFIX>_JDBC_URL" --> "<prefix>.jdbc.url"
     *             etc.
     *     2. the properties file named by "<PREFIX>_JDBC_PROPERTIES"
     *     3. the PML properties URL
     *
     * If no complete set is found with the given prefix, the search is repeated without a prefix.
     */
    private boolean searchForConnectionInfo(String initialPrefix) {
        // start with the supplied prefix, then the defaults if not found
        String prefix;
        // A null prefix means an unprefixed search for names such as JDBC_URL. It also marks the
        // second pass, so the recursion stops after at most one retry.
        if (initialPrefix == null)
            prefix = "";
        else
            prefix =  initialPrefix.replaceAll("\\.", ENV_SEP).toUpperCase();

        // 1. look for PREFIX_JDBC_XXX variables
        if (!haveConnectionInfo()) {
            // Environment values take precedence here. A missing env variable falls back to the
            // JVM property with the lower dotted name.
            Properties props = copyEnvironmentToProperties(prefix, JDBC_ENV_VARS);
            connectionInfoFromProperties(prefix, props);
        }

        // 2. look for the location of a properties file as PREFIX_JDBC_PROPERTIES
        if (!haveConnectionInfo()) {
            // For example, with prefix "WPML" the file path is read from WPML_JDBC_PROPERTIES.
            String propertiesFileName = System.getenv((prefix.length() == 0 ? "" : prefix + ENV_SEP) + JDBC_PROPERTIES_FILE_ENV);
            if (propertiesFileName != null) {
                loadConnectionInfo(prefix, new File(propertiesFileName));
            }
        }
        
        // 3. look for file via wpml properties
        URL url = PMLProperties.instance().getPropertyURL();
        if (url != null && !haveConnectionInfo()) {
            loadConnectionInfo(prefix, url);
        }
        
        // if nothing was found with a user-supplied prefix, try again without a prefix
        // but only if the initial try was with a prefix.
        if (!haveConnectionInfo() && (initialPrefix != null))
            return searchForConnectionInfo(null);
        // else give up
        else {
            boolean done = haveConnectionInfo(); 
            if (!done) {
                Repository.logger.warning("Did not find JDBC properties");
            } else Repository.logger.fine("Using JDBC properties\n", "URL: ", this.url, ", username: ", username, ", password: (i'll never tell)");
            return done;
        }
    }
    
    /**
     * Convert an environment variable name to a property name: underscores become dots, in lower case.
     * @param envVarName
     * @return
     */
    private static String envNameToPropertyName(String envVarName) {
        // For example, "WPML_JDBC_URL" becomes "wpml.jdbc.url".
        return envVarName.replaceAll(ENV_SEP, PROP_SEP).toLowerCase();
    }
    
    /**
     * Get all the jdbc properties from environment variables.  The prefix is converted to
     * upper case before being prepended to an environment variable name.
     * 
     * If a variable is not defined in the environment, the value of the JVM property with the
     * equivalent property name is used instead.
     * @param prefix must not end with PROP_SEP character
     * @return properties found, which could be none
     */
    private static Properties copyEnvironmentToProperties(String prefix, String[] jdbcEnvVars) {
        // With prefix "WPML", the env name "WPML_JDBC_URL" pairs with the property
        // "wpml.jdbc.url". An empty prefix adds no separator.
        if (prefix == null)
            prefix = "";
        else if (prefix.length() != 0)
            prefix = prefix.toUpperCase() + ENV_SEP;
        Properties props = new Properties();
        for (int i = 0; i < jdbcEnvVars.length; i++) {
            String envName = prefix + jdbcEnvVars[i];
            String propName = envNameToPropertyName(envName);
            String val = System.getenv(envName);
            if (val == null) {
                val = System.getProperty(propName);
            }
            // Absent values are left out, so the later merge does not overwrite existing fields.
            if (val != null) {
                props.put(propName, val);
            }
        }
        return props;
    }
    
    /**
     * Attempt to load the JDBC connection properties from a URL.
     * @param propertiesUrl
     * @param prefix
     * @return true if the connection information is complete afterwards.
     */
    private boolean loadConnectionInfo(String prefix, URL propertiesUrl) {
        Repository.logger.finer("Looking for JDBC properties in ", propertiesUrl);
        try {
            // An unreachable URL or a missing file raises IOException here and is only logged at
            // finer level.
            InputStream stream = propertiesUrl.openStream();
            if (stream != null) {
                Properties props = new Properties();
                try {
                    props.load(stream);
                } finally {
                    stream.close();
                }
                // A successful read returns its completeness result directly. The check below is
                // reached only when reading failed.
                return connectionInfoFromProperties(prefix, props);
            }
        } catch (IOException e) {
            Repository.logger.finer("No content at ", propertiesUrl);
        }
        if (haveConnectionInfo()) {
            Repository.logger.finer("Got a complete set of properties.");
            return true;
        }
        Repository.logger.finer("Did not get complete set of properties.");
        return false;
    }
    
    /**
     * Load connection info from a file.
     * @param prefix
     * @param file
     */
    private void loadConnectionInfo(String prefix, File file) {
        try {
            // File.toURL() does not escape special characters. The resulting URL is only passed to
            // openStream().
            loadConnectionInfo(prefix, file.toURL());
        } catch (MalformedURLException e) {
            Repository.logger.warning("Unexpected URL Formatting error for file: ", file.getAbsolutePath(), ". Ignoring.");
        }
    }

    /**
     * Check to see if all the needed connection strings are available.
     * @return
     */
    protected boolean haveConnectionInfo() {
        // All four values are required; there are no defaults for any of them.
        if ((url != null) && (username != null) && (password != null) && (driver != null)) {
        	return true;
        }
        
        return false;
    }
    
    /**
     * Add value for each property found.
     * @param prefix is converted to lower case before being prepended to a property name with a PROP_SEP character
     * @param props contains jdbc properties in propertyized lower-case form, i.e. "jdbc.url"
     * @return
     */
    protected boolean connectionInfoFromProperties(String prefix, Properties props) {
        if (prefix == null)
            prefix = "";
        else if (prefix.length() != 0)
            prefix = prefix.toLowerCase().replaceAll(ENV_SEP, PROP_SEP) + PROP_SEP;
        // each value found replaces the current one
        String v = props.getProperty(prefix + JDBC_DRIVERS_PROPERTY);
        // Values are trimmed, so trailing spaces in a properties file are dropped, including from
        // the password.
        if (v != null) driver = v.trim();
        v = props.getProperty(prefix + JDBC_USERNAME_PROPERTY);
        if (v != null) username = v.trim();
        v = props.getProperty(prefix + JDBC_PASSWORD_PROPERTY);
        if (v != null) password = v.trim();
        v = props.getProperty(prefix + JDBC_URL_PROPERTY);
        // An explicit URL wins, and the protocol, host, port and database keys are then ignored.
        if (v != null) {
            url = v.trim();
        } else { // use each
            String protocol = props.getProperty(prefix + JDBC_PROTOCOL_PROPERTY);
            String host     = props.getProperty(prefix + JDBC_HOST_PROPERTY);
            int    port = 0;
            // The port is parsed only when a host and a port key are given. A host without a port
            // key leaves the port unset, so the URL takes the driver's default port.
            String portText = props.getProperty(prefix + JDBC_PORT_PROPERTY);
            if (host != null && portText != null)
                port = Integer.valueOf(portText);
            String database = props.getProperty(prefix + JDBC_DATABASE_PROPERTY);
            String newurl = makeURL(protocol, host, port, database);
            // A URL built from parts replaces the current one only when both protocol and database
            // are present.
            if (newurl != null) {
                url = newurl;
            }
        }
        return haveConnectionInfo();
    }

    /**
     * Returns null until connect() succeeds. The returned connection is the same one that
     * disconnect() closes.
     */
    public Connection getConnection() {
        return connection;
    }

	public String getDriver() {
		return driver;
	}

	public String getURLString() {
		return url;
	}
	
	/**
	 * Changes take effect on the next connectInternal(). A connection that is already open keeps
	 * its old URL.
	 */
	public void setURL(String s) {
		this.url = s;
	}
}
