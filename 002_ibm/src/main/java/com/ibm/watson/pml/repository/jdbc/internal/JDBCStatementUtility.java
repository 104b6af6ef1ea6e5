package com.ibm.watson.pml.repository.jdbc.internal;

import com.ibm.watson.pml.repository.internal.Repository;
import com.ibm.watson.pml.repository.jdbc.JDBCConnectionUtility;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds one shared Statement and a cache of PreparedStatements keyed by SQL text for a single
 * connection. Cached statements are reused as-is, so callers must set every parameter before each
 * execution.
 */
public class JDBCStatementUtility {

    Connection connection;

    private Statement statement;

    private Map<String, PreparedStatement> statementCache;

    public JDBCStatementUtility()
    {
        statementCache = new HashMap<String, PreparedStatement>();
    }

    /**
     * Call this to connect and initialize the shared Statement. Careful - a JDBCStatementUtility can only connect to one database at a time.
     */
    public void connect(JDBCConnectionUtility conn)
        throws SQLException
    {
        if (!conn.isConnected()) { throw new RuntimeException(conn.getClass().getSimpleName() +
            " instance is not connected"); }
        connection = conn.getConnection();
        // Scroll-insensitive results are needed by JDBCUtility.getNumRows and getRowCount, which
        // call last() and beforeFirst().
        statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    }

    /**
     * Closes the shared statement and all cached prepared statements so that this object can be reconnected to a database.
     */
    public void disconnect()
        throws SQLException
    {
        try {
            if (statement != null) {
                statement.close();
            }
            clearCachedStatements();
        }
        catch (SQLException sqlex) {
            logSQLException(sqlex);
            throw sqlex;
        }
        finally {
            // Cleared even when closing fails, so a later connect starts fresh and executeSelect
            // reports "not connected" instead of using a closed statement.
            statement = null;
            connection = null;
        }
    }

    /**
     * Store a PreparedStatement so that it can be looked up by the corresponding SQL string.
     */
    private void cacheStatement(String strSQL, PreparedStatement s)
    {
        statementCache.put(strSQL, s);
    }

    /**
     * Save resources by closing all the prepared statements and clearing the cache.
     */
    private void clearCachedStatements()
    {
        // Each close error is swallowed so that one failing statement does not stop the rest from
        // closing or the cache from being cleared.
        Iterator<PreparedStatement> iter = statementCache.values().iterator();
        while (iter.hasNext()) {
            Statement s = iter.next();
            /* close statement - ignore error */
            try {
                s.close();
            }
            catch (SQLException sqlex) {}
        }
        statementCache.clear();
    }

    /**
     * Run a SQL update, insert, or create statement.
     */
    public int executeModification(String strSQLupdate)
        throws SQLException
    {
        // Unlike executeSelect, there is no connected check here; before connect, or after
        // disconnect, this fails with a NullPointerException.
        Statement stat = this.statement;
        int result = 0;
        Repository.logger.finest("Executing: ", strSQLupdate);
        try {
            result = stat.executeUpdate(strSQLupdate);
        }
        catch (SQLException sqlex) {
            logSQLException(sqlex);
            throw sqlex;
        }
        Repository.logger.finest("Statement returned : ", result);
        return result;
    }

    /**
     * Run a SQL query and return the ResultSet.
     */
    public ResultSet executeSelect(String SQLquery)
        throws SQLException
    {
        ResultSet rs = null;
        Repository.logger.finest("Executing SQL: ", SQLquery);
        if (statement == null) { throw new RuntimeException("not currently connected. Instance:" + this); }
        try {
            // Every call reuses the shared statement, which closes any ResultSet it returned
            // earlier; callers must finish with one result before running the next query.
            rs = statement.executeQuery(SQLquery);
        }
        catch (SQLException sqlex) {
            logSQLException(sqlex);
            throw sqlex;
        }
        Repository.logger.finest("Results are: ", rs);
        return rs;
    }

    /**
     * Returns the first generated key as an int, or -1 when the driver returns no key row. Works
     * only on statements prepared with RETURN_GENERATED_KEYS.
     */
    public int getGeneratedKey(Statement statement)
        throws SQLException
    {
        /* Retrieve the auto-generated key(s) */
        int autoIncKeyFromApi = -1;
        /* rs can contain only one row since only one item is inserted. */
        ResultSet rs = statement.getGeneratedKeys();
        try {
            if (rs != null && rs.next()) {
                /* Retrieve the auto-generated key from the result set. */
                autoIncKeyFromApi = rs.getInt(1);
            }
            else {
                Repository.logger.warning("could not retrieve any key");
            }
        }
        catch (SQLException sqlex) {
            logSQLException(sqlex);
            throw sqlex;
        }
        finally {
            if (rs != null) {
                rs.close();
            }
        }
        return autoIncKeyFromApi;
    }

    public void logSQLException(SQLException sqlex)
    {
    }

    public PreparedStatement getPreparedInsertStatement(String strSQL)
        throws SQLException
    {
        return getPreparedStatement(strSQL, false, Statement.RETURN_GENERATED_KEYS, 0);
    }

    public PreparedStatement getPreparedSelectStatement(String strSQL)
        throws SQLException
    {
        return getPreparedStatement(strSQL, true, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    }

    public PreparedStatement getPreparedUpdateStatement(String strSQL)
        throws SQLException
    {
        return getPreparedStatement(strSQL, true, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    }

    /**
     * The cache key is the SQL text alone. If the same SQL is requested first through a select or
     * update getter and later through the insert getter, the cached statement is returned without
     * generated keys, and the reverse also applies.
     */
    private PreparedStatement getPreparedStatement(String strSQL,
            boolean twoArgs, int firstOption, int secondOption)
        throws SQLException
    {
        PreparedStatement s = lookupStatement(strSQL);
        if (s == null) {
            try {
                if (twoArgs) {
                    s = connection.prepareStatement(strSQL, firstOption, secondOption);
                }
                else {
                    s = connection.prepareStatement(strSQL, firstOption);
                }
                cacheStatement(strSQL, s);
            }
            catch (SQLException sqlex) {
                logSQLException(sqlex);
                throw sqlex;
            }
        }
        return s;
    }

    private PreparedStatement lookupStatement(String strSQL)
    {
        return statementCache.get(strSQL);
    }
}
