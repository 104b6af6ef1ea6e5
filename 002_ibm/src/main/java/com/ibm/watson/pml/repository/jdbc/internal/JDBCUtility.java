/*
 * Static helpers that run table-level SQL through a JDBCStatementUtility: counting a table's rows,
 * counting the rows of a scrollable ResultSet, and deleting every row of a table.
 */
package com.ibm.watson.pml.repository.jdbc.internal;

import com.ibm.watson.pml.PMLException;

import java.sql.ResultSet;
import java.sql.SQLException;

public class JDBCUtility {

    /**
     * Returns 0 both for an empty table and when the query fails, since the SQLException is only
     * logged.
     */
    public static int getRowCount(JDBCStatementUtility statementUtil,
            String tableName)
    {
        String strSQL = "SELECT COUNT(*) FROM " + tableName;
        ResultSet rs;
        int count = 0;
        try {
            rs = statementUtil.executeSelect(strSQL);
            rs.beforeFirst();
            rs.next();
            count = rs.getInt(1);
            rs.close();
        }
        catch (SQLException sqlex) {
            // suppress
            statementUtil.logSQLException(sqlex);
        }
        return count;
    }

    public static int getNumRows(ResultSet rs)
        throws SQLException
    {
        if (rs == null) { return 0; }
        int numRows = 0;
        try {
            // last() then getRow() gives the 1-based index of the final row, which is the count (5
            // rows gives 5), and beforeFirst() rewinds so the caller can still iterate; this needs
            // a scrollable ResultSet.
            rs.last();
            numRows = rs.getRow();
            rs.beforeFirst();
        }
        catch (SQLException e) {
            throw e;
        }
        return numRows;
    }

    /**
     * Empty (delete all rows of) a table given its name.
     * 
     * @param strTableName
     *            the name of the table to empty
     */
    public static void clearTable(JDBCStatementUtility statementUtil,
            String strTableName)
        throws PMLException
    {
        String strSQLdeleteAttrs = "DELETE FROM  " + strTableName;
        try {
            statementUtil.executeModification(strSQLdeleteAttrs);
        }
        catch (SQLException sqlex) {
            statementUtil.logSQLException(sqlex);
            throw new PMLException("Running remove() attributes on the JDBC repository",
                sqlex);
        }
    }
}
