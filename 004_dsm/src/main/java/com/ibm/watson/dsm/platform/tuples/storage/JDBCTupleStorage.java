/*
 * Stores tuple sets in a relational database reached through JDBC. It keeps one lazily created
 * connection holder per application (namespace plus instance id) and a cache of table descriptors
 * keyed by namespace and table name. Tables are made through createStorage, which drops any table
 * or view with the same name, runs the DDL and then reads the new table's column metadata into the
 * descriptor cache. Queries, appends and deletes rely on that cached descriptor to map values to
 * columns by position. Callers connect an application first, because paths that need the database
 * reject an existing holder that is not connected. Writes are built as SQL text, with literals
 * escaped by doubling single quotes.
 */
package com.ibm.watson.dsm.platform.tuples.storage;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.tuples.ColumnDescriptor;
import com.ibm.watson.dsm.platform.tuples.IColumnDescriptor;
import com.ibm.watson.dsm.platform.tuples.ITuple;
import com.ibm.watson.dsm.platform.tuples.ITupleEntry;
import com.ibm.watson.dsm.platform.tuples.ITupleSet;
import com.ibm.watson.dsm.platform.tuples.ITupleSetDescriptor;
import com.ibm.watson.dsm.platform.tuples.ITupleStorage;
import com.ibm.watson.dsm.platform.tuples.Tuple;
import com.ibm.watson.dsm.platform.tuples.TupleEntryType;
import com.ibm.watson.dsm.platform.tuples.TupleSet;
import com.ibm.watson.dsm.platform.tuples.TupleSetDescriptor;
import com.ibm.watson.pml.repository.jdbc.JDBCConnectionUtility;
import com.ibm.watson.pml.repository.jdbc.internal.JDBCStatementUtility;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class JDBCTupleStorage implements ITupleStorage {

	/**
	 * Passed unchanged to each new JDBCConnectionUtility to pick which properties supply the JDBC
	 * url; null when the one-argument constructor is used.
	 */
	String propertyPrefix = null;
	Properties properties = null;
	/**
	 * Keyed by the URL-encoded namespace plus instance id. Entries are added on first use by
	 * getDatabase and are never removed in this class, so a disconnected holder is reused when the
	 * application connects again.
	 */
	HashMap<String,JDBCConnectionInfo> connectionMap = new HashMap<String, JDBCConnectionInfo>();
	/**
	 * Keyed by namespace plus lowercased table name, without the instance id. Only createStorage
	 * fills it, so tables made outside this class stay unknown to queries and deletes.
	 */
	HashMap<String,ITupleSetDescriptor> descriptorMap = new HashMap<String, ITupleSetDescriptor>();

	/**
	 * Create storage based on database specified by jdbc url within the properties
	 * @param props properties to use in storage
	 */
	public JDBCTupleStorage(Properties props) {
		// Delegates with a null prefix, so the JDBC url is read from the properties without a
		// filter.
		this(null,props);
	}

	/**
	 * Create storage based on database specified by jdbc url within the properties
	 * @param propPrefix filter for properties
	 * @param props properties to use in storage
	 */
	public JDBCTupleStorage(String propPrefix, Properties props) {
		this.propertyPrefix = propPrefix;
		this.properties = props;
	}

	/**
	 * For each set, reads the whole target table through queryAll, drops tuples already present
	 * and inserts the rest, one statement each. A null descriptor argument falls back to each
	 * set's own application. Returns true whenever no exception is thrown.
	 */
	@Override
	public boolean append(IApplicationDescriptor appDescIn,
			ITupleSet ... tupleArray)
	throws DSMException {

		// loop over vararg tuple sets
		for(int i = 0; tupleArray!=null && i<tupleArray.length; i++) {
			ITupleSet tuples = (ITupleSet) tupleArray[i];
			IApplicationDescriptor appDesc = (appDescIn==null) ? tuples.getDescriptor().getApplication(): appDescIn;		// specified namespace overrides otherwise
			String tableName = tuples.getDescriptor().getName();

			// check for existing table
			ITupleSet existingTuples = queryAll(appDesc, tableName);
			// Null here means createStorage never cached a descriptor for this namespace and name.
			// It does not necessarily mean the SQL table is absent, because query throws instead
			// if the SELECT itself fails.
			if( existingTuples==null ) {
				throw new DSMException("Table "+tableName+" does not exist in the database.");
			} else {
				// not merging, just adding
				// remove tuples that already exist
				// columns with internal dsm names are excluded from this lookup
				tuples = tuples.removeTuples(existingTuples, "TOC_INTERNAL_");

				// When every tuple already existed, no statements are built and no further
				// connection lookup happens.
				if(tuples.size()>0) {
					List<String> statements = buildInsertStatements(tuples);
					// Get existing database connection
					JDBCConnectionInfo info = getDatabase(appDesc,true);
					JDBCStatementUtility statementUtil = info.statUtil;
					Iterator<String> iter = statements.iterator();
					while(iter.hasNext()) {
						String statement = iter.next();
						// A failing statement stops the loop with a DSMException. Statements
						// already run stay applied, since nothing here rolls them back.
						executeModification(statementUtil, statement);
					}
				}
			}
		}

		return true;
	}

	
	/**
	 * Wraps the driver's SQLException in a DSMException whose message includes the full statement
	 * text; append and insert both report failures this way.
	 */
	private void executeModification(JDBCStatementUtility statementUtil, String statement) throws DSMException {
		try {
			statementUtil.executeModification(statement);
		} catch (SQLException e) {
			throw new DSMException("Could not insert tuple into database: "+statement, e);
		}
	}

	/**
	 * Runs sqlStatement exactly as given against the application's database; the table name plays
	 * no part in building it.
	 */
	@Override
	public void insert(IApplicationDescriptor applicationDescriptor, String tableName, String sqlStatement) throws DSMException {
		// Get existing database connection
		JDBCConnectionInfo info = getDatabase(applicationDescriptor, true);
		executeModification(info.statUtil, sqlStatement);
	}

	/**
	 * Class that manages jdbc connection and statement
	 */
	private class JDBCConnectionInfo {
		/**
		 * connUtil owns the JDBC connection and statUtil sends statements over it. statUtil also
		 * serves as the lock for connect, disconnect, createStorage and query.
		 */
		public final JDBCConnectionUtility connUtil;
		public final JDBCStatementUtility statUtil;

		JDBCConnectionInfo(JDBCConnectionUtility conn, JDBCStatementUtility stat) {
			this.connUtil = conn;
			this.statUtil = stat;
		}

		/**
		 * Connection state is judged by connUtil alone. Once the connection is open, a repeat call
		 * returns early without attaching statUtil again.
		 */
		public void connect() throws DSMException {
			if(isConnected()) return;		// already connected
			try {
				if( !connUtil.isConnected() ) {
					connUtil.connect();
				}
				synchronized(statUtil) {
					statUtil.connect(connUtil);
				}
			} catch(Exception e) {
				throw new DSMException("Could not connect to database", e);
			}
		}

		/**
		 * Releases the statement layer before closing the connection, the reverse of the order in
		 * connect. Any failure, including one from statUtil, becomes a DSMException.
		 */
		public void disconnect() throws DSMException {
			try {
				synchronized(statUtil) {
					statUtil.disconnect();
				}
				if( connUtil.isConnected() ) {
					connUtil.disconnect();
				}
			} catch(Exception e) {
				throw new DSMException("Could not disconnect from database", e);
			}
		}
		
		public boolean isConnected() {
			return connUtil.isConnected();
		}
	}

	/**
	 * @see com.ibm.watson.dsm.platform.tuples.ITupleStorage#connect(com.ibm.watson.dsm.platform.IApplicationDescriptor)
	 */
	@Override
	public void connect(IApplicationDescriptor desc) throws DSMException {
		// Passing false lets the first call create the holder so it can then be connected. With
		// true, an existing but disconnected holder would throw before connect could run.
		JDBCConnectionInfo info = getDatabase(desc, false);
		info.connect();
	}
	/**
	 * @see com.ibm.watson.dsm.platform.tuples.ITupleStorage#disconnect(com.ibm.watson.dsm.platform.IApplicationDescriptor)
	 */
	@Override
	public void disconnect(IApplicationDescriptor desc) throws DSMException {
		JDBCConnectionInfo info = getDatabase(desc,false);
		info.disconnect();
	}
	/**
	 * @see com.ibm.watson.dsm.platform.tuples.ITupleStorage#isConnected(com.ibm.watson.dsm.platform.IApplicationDescriptor)
	 */
	@Override
	public boolean isConnected(IApplicationDescriptor desc) {
		JDBCConnectionInfo info;
		try {
			// Any DSMException from getDatabase, such as a missing JDBC url in the properties, is
			// reported as not connected.
			info = getDatabase(desc,false);
		} catch (DSMException e) {
			return false;
		}
		return info.isConnected();
	}


	/**
	 * Get database connection information, creating it on first use
	 * @param appDesc The application associated with the namespace and instance id
	 * @param throwIfNotConnected Flag specifying if an existing JDBCConnectionInfo must be in a connected state
	 * @return The jdbc connection information that can be used to read/write to the database
	 * @throws DSMException
	 */
	private JDBCConnectionInfo getDatabase(IApplicationDescriptor appDesc, boolean throwIfNotConnected) throws DSMException {

		// URL component can't have certain characters so replace them.
		String appName = appDesc.getApplicationNamespace()+appDesc.getInstanceID();
		// Example: namespace "my app" with an instance id that prints as 7 becomes "my+app7". That
		// encoded form is both the map key and the text that replaces %app% in the url.
		try {
			appName = URLEncoder.encode(appName,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			appName = appName.replaceAll("[;=: /]", "_");        // replace any odd characters with underscores
		}
		JDBCConnectionInfo connInfo = connectionMap.get(appName);
		if(connInfo==null) {
			// A new utility reads the url from the shared properties. Only the %app% substitution
			// makes holders for different applications point at different databases.
			JDBCConnectionUtility connUtil = new JDBCConnectionUtility(propertyPrefix,properties);
			String url = connUtil.getURLString();
			if( url==null) throw new DSMException("JDBC url not specified in properties using prefix '"+propertyPrefix+"'");
			// replace text "%app%" with app name for URL
			// this allows multiple storage for multiple apps if appropriate in the context
			String resolvedUrl = url.replace("%app%", appName);
			connUtil.setURL(resolvedUrl);
			JDBCStatementUtility statUtil = new JDBCStatementUtility();
			// The holder is stored unconnected; connect(IApplicationDescriptor) must open it.
			connInfo = new JDBCConnectionInfo(connUtil,statUtil);
			connectionMap.put(appName, connInfo);
		} else {
			// A freshly created holder is returned even when throwIfNotConnected is true, so on
			// first use that path receives an unconnected holder.
			if( throwIfNotConnected && !connInfo.isConnected() ) {
				throw new DSMException("Database not connected");
			}
		}
		return connInfo;
	}


	/**
	 * Builds the INSERT statements that add the tuples to their table.
	 * @param tuples tuples to insert
	 * @return one statement per non-empty tuple
	 */
	private List<String> buildInsertStatements(ITupleSet tuples) {
		// Values are written in tuple order with no column list, so each tuple's entries must
		// match the table's column count and order. Example: tuple ("a'b", 3) for table T, where
		// only the first entry's type needs quotes, gives INSERT INTO T VALUES ('a''b', 3).
		String tableName = tuples.getDescriptor().getName();
		ArrayList<String> statements = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		Iterator<ITuple> rows = tuples.iterator();
		while(rows.hasNext()) {
			// The builder is reset at the start of each row, before the empty-tuple check, so
			// skipped rows leave no leftover text.
			sb.setLength(0);
			ITuple t = rows.next();
			if(t.size()==0) continue;			// ignore empty tuples

			sb.append("INSERT INTO ");			// inserts apply to the table
			sb.append(tableName);
			sb.append(" VALUES (");
			Iterator<ITupleEntry> cols = t.iterator();
			int i=0;
			while(cols.hasNext()) {
				ITupleEntry entry = (ITupleEntry) cols.next();
				if (i != 0) sb.append(", ");

				sb.append(getSQLLiteral(entry));
				i++;
			};
			sb.append(")");
			statements.add(sb.toString());
		}
		return statements;
	}

	/**
	 * Pairs entries with descriptor columns by position and joins them with AND, e.g. NAME='x' AND
	 * AGE=3. A null value is written as =NULL here, whereas getDeleteSQL writes IS NULL.
	 */
	private String whereClause(ITupleSetDescriptor desc, ITuple t) {
		StringBuilder sb = new StringBuilder();
		List<IColumnDescriptor> columnsList = desc.getColumns();
		String colName;
		// A count mismatch is reported as an unchecked RuntimeException rather than a
		// DSMException.
		if (t.size() != columnsList.size()) {
			throw new RuntimeException("Column descriptor list is not the same size as the given tuple");
		}
		Iterator<ITupleEntry> entryIter = t.iterator();
		Iterator<IColumnDescriptor> colIter = columnsList.iterator();
		ITupleEntry entry;
		IColumnDescriptor col;
		int i = 0;
		while (entryIter.hasNext()) {
			entry = (ITupleEntry) entryIter.next();
			col =  (IColumnDescriptor) colIter.next();
			
			if (i != 0) sb.append(" AND ");
			
			colName = col.getName();
			sb.append(colName);
			sb.append("=");
			sb.append(getSQLLiteral(entry));
			
			i++;
		}
		return sb.toString();
	}
	
	/**
	 * A null value becomes the bare keyword NULL whatever its type. Types that need quotes get
	 * embedded single quotes doubled, e.g. O'Neil becomes 'O''Neil'. All other values are written
	 * verbatim.
	 */
	private String getSQLLiteral(ITupleEntry entry) {
		StringBuilder sb = new StringBuilder();
		boolean isStr = entry.getType().sqlValueRequiresQuotes();
		String value = entry.getValueAsString();
		if (value == null) return "NULL";
		if (isStr) value = value.replace("'", "''");	// escape embedded quotes
		if (isStr) sb.append("'");
		sb.append(value);
		if (isStr) sb.append("'");
		return sb.toString();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.watson.dsm.platform.tuples.ITupleStorage#createStorage(com.ibm.watson.dsm.platform.IApplicationDescriptor, java.lang.String, java.lang.String)
	 */
	@Override
	public void createStorage(IApplicationDescriptor appDesc, String tableName, String sql) throws DSMException {
		
		// A substring test in the name's given, lower and upper case. It accepts any SQL that
		// mentions the name, and rejects mixed-case spellings other than these three.
		if (!sql.contains(tableName) && !sql.contains(tableName.toLowerCase()) && !sql.contains(tableName.toUpperCase())) {
			throw new DSMException("SQL statement '"+sql+"' does not create table named "+tableName);
		}
		JDBCConnectionInfo info = getDatabase(appDesc, true);
		JDBCStatementUtility statUtil = info.statUtil;
		
		SQLException dropException = null;
		// Holding the statUtil lock keeps the drops, the create and the metadata read together
		// with respect to query, which takes the same lock.
		synchronized(statUtil) {
			
			try {
				// Both drops are tried because the name may belong to a table or a view. A failure
				// is expected when that object does not exist and is only kept to attach to a
				// later create failure. If both drops fail, the view failure is the one kept.
				statUtil.executeModification("DROP TABLE "+tableName);
			} catch (SQLException e) {
				dropException = e;
			}
			
			try {
				statUtil.executeModification("DROP VIEW "+tableName);
			} catch (SQLException e) {
				dropException = e;
			}
			
			try {
				statUtil.executeModification(sql);
			} catch (SQLException e) {
				if (dropException != null) {
					dropException.printStackTrace();
					e.setNextException(dropException);
				}
				throw new DSMException("Error creating table with: "+sql, e);
			}
			
			// Selecting from the new, empty table yields only metadata. Its columns become the
			// cached descriptor that query, append and delete depend on.
			sql = "SELECT * FROM "+tableName;
			ResultSet results = null;
			try {
				results = statUtil.executeSelect(sql);
				ITupleSetDescriptor desc = makeDescriptor(appDesc, tableName, results.getMetaData());
				putDescriptor(desc);
			} catch (SQLException e) {
				throw new DSMException("Error executing sql: "+sql, e);
			} finally {
				if (results != null) {
					try {
						results.close();
					} catch (SQLException e) {
						// ignore close failure
					}
				}
			}
		}
	}
	
	
	/**
	 * Builds CREATE TEMPORARY TABLE T(A typeA, B typeB) from the column descriptors and passes it
	 * to the public createStorage, which drops, creates and caches as usual.
	 */
	private void createStorage(IApplicationDescriptor appDesc, String tableName, List<IColumnDescriptor> columns) throws DSMException {
		
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TEMPORARY TABLE ");
		sb.append(tableName);
		sb.append("(");
		
		int i=0;
		Iterator<IColumnDescriptor> colIter = columns.iterator();
		while (colIter.hasNext()) {
			IColumnDescriptor cd = (IColumnDescriptor) colIter.next();
			if(i!=0) 	{
				sb.append(", ");
			}
			i++;
			
			sb.append( cd.getName() );
			sb.append(' '); 
			// The array length is passed so that sized types can carry their dimension.
			String type = TupleEntryType.getSQLType(cd.getType(),cd.getArrayLength());
			sb.append(type);
		}
		sb.append(")");
		
		createStorage(appDesc, tableName,sb.toString());
	}
	
	/**
	 * JDBC metadata columns are numbered from 1, so the loop runs from 1 through the column count
	 * inclusive.
	 */
	private ITupleSetDescriptor makeDescriptor(IApplicationDescriptor appDesc, String tableName, ResultSetMetaData metaData) throws DSMException {
		ArrayList<IColumnDescriptor> cols = new ArrayList<IColumnDescriptor>();
		try {
			int nColumns = metaData.getColumnCount();
			for(int i=1; i<=nColumns; i++) {
				String name = metaData.getColumnName(i);
				int sqlType = metaData.getColumnType(i);
				TupleEntryType type = TupleEntryType.convertSqlType(sqlType);
				int dim=0;
				// The case values are java.sql.Types codes. Only the four listed types take a
				// dimension from the display size; all others, CHAR included, get 0.
				switch(sqlType) {	// check for char types
				case -3: 	// 	VARBINARY
				case -1: 	// 	LONGVARCHAR
				case 12: 	// 	VARCHAR
				case 2003: 	// 	ARRAY
					dim = metaData.getColumnDisplaySize(i);
				}
				IColumnDescriptor cd = new ColumnDescriptor(name,type,dim);
				cols.add(cd);
			}
		} catch(SQLException e) {
			throw new DSMException("Error accessing result set meta data",e);
		}
		ITupleSetDescriptor tuples = new TupleSetDescriptor(appDesc,tableName,cols);
		return tuples;
	}

	/**
	 * Store a tupleset descriptor so subsequent queries can work with it
	 * @param desc tupleset descriptor
	 */
	private void putDescriptor(ITupleSetDescriptor desc) {
		// Re-creating a table replaces its descriptor under the same key, since the lowercased
		// name ignores case.
		String key = desc.getApplication().getApplicationNamespace()+desc.getName().toLowerCase();   // lowercase
		descriptorMap.put(key, desc);
	}
	/* (javadoc copied from interface)
	 * @see com.ibm.watson.dsm.platform.tuples.ITupleStorage#getDescriptor(com.ibm.watson.dsm.platform.IApplicationDescriptor, java.lang.String)
	 */
	@Override
	public ITupleSetDescriptor getDescriptor(IApplicationDescriptor appDesc, String tableName) {
		// Returns null when createStorage has not run for this namespace and name in this storage
		// instance.
		String key = appDesc.getApplicationNamespace()+tableName.toLowerCase();   // lowercase
		ITupleSetDescriptor desc = descriptorMap.get(key);
		return desc;
	}
	/**
	 * Empties each named table with DELETE FROM but keeps it. The first failure stops the loop,
	 * leaving the tables before it already emptied.
	 */
	@Override
	public boolean clear(IApplicationDescriptor appDesc, String ... names) throws DSMException {
		JDBCConnectionInfo info = getDatabase(appDesc, true);
		int i=0;
		while( i<names.length ) {
			String sql = "DELETE FROM "+names[i];
			try {
				info.statUtil.executeModification(sql);
				i++;
			} catch(SQLException e) {
				throw new DSMException("Error executing delete "+sql,e);
			}
		}
		return true;
	}

	/**
	 * resultName selects the cached descriptor used to convert rows, so the SQL's columns must
	 * line up by position with that table's columns. An unknown resultName returns null, but only
	 * after the SELECT has run.
	 */
	@Override
	public ITupleSet query(IApplicationDescriptor appDesc, String resultName, String sql)
	throws DSMException {
		JDBCConnectionInfo info = getDatabase(appDesc,true);
		try {
			ITupleSet set;
			// The lock keeps createStorage from using the same statUtil mid-read, and the inner
			// finally closes the result set even if conversion fails.
			synchronized(info.statUtil) {
				ResultSet results = info.statUtil.executeSelect(sql);
				try {
					set = resultSetToTupleSet(appDesc, resultName, results, sql);
				} finally {
					results.close();
				}
			}
			return set;
		} catch(SQLException e) {
			throw new DSMException("Error executing query "+sql,e);
		}
	}

	/**
	 * Each row becomes one tuple by reading result columns 1 through n with the descriptor's
	 * types, where n is the descriptor's column count. Result columns beyond n are not read.
	 */
	private ITupleSet resultSetToTupleSet(IApplicationDescriptor appDesc, String tableName, ResultSet results, String sql) throws DSMException, SQLException {
		ITupleSetDescriptor tupleDesc = getDescriptor(appDesc,tableName);
		if( tupleDesc==null ) return null;
		List<IColumnDescriptor> colDescList = tupleDesc.getColumns();
		ITupleSet set = new TupleSet(tupleDesc);

		int i = 1;
		while(results.next()) {
			Iterator<IColumnDescriptor> iter = colDescList.iterator();
			ITuple tuple = new Tuple();
			int col=1;
			while(iter.hasNext()) {
				IColumnDescriptor colDesc = (IColumnDescriptor) iter.next();
				if(colDesc==null) {
					throw new DSMException("SQL resulted in more columns that destination table");
				}
				ITupleEntry entry = TupleEntryType.convertResultSetColumn(results, col, colDesc.getType());
				tuple.add(entry);
				col++;
			}		
			if(tuple.size()!=colDescList.size()) {
				throw new DSMException("Number of columns in query result does not match tuple descriptor for app="+appDesc+", table="+tableName+"query="+sql);
			}
			set.add(tuple);
			
			i++;
		}
		return set;
	}


	/**
	 * The application comes from the tuple set's own descriptor. The target table's cached
	 * descriptor supplies the column names, matched by position to each tuple's entries.
	 */
	@Override
	public void delete(String targetTable, ITupleSet tuples, String ... excludedColumns) throws DSMException {
		IApplicationDescriptor appDesc = tuples.getDescriptor().getApplication();
		// Get table descriptor from target table name
		ITupleSetDescriptor desc = getDescriptor(appDesc, targetTable);
		if( desc==null ) {
			throw new DSMException("Table "+targetTable+" in application "+appDesc+" was not found.");
		}
		delete(tuples,desc,excludedColumns);
	}
	
	/**
	 * Sends one DELETE per tuple. The first SQL failure stops the loop, and the error message
	 * names the statement that failed.
	 */
	private void delete(ITupleSet tuples, ITupleSetDescriptor tupleDesc, String ... excludedColumns) throws DSMException {
		IApplicationDescriptor appDesc = tupleDesc.getApplication();
		JDBCConnectionInfo info = getDatabase(appDesc,true);
		String sql = "";
		try {
			Iterator<ITuple> iter = tuples.iterator();
			while(iter.hasNext()) {
				ITuple tuple = (ITuple) iter.next();
				sql = getDeleteSQL(tuple, tupleDesc, excludedColumns);
				info.statUtil.executeModification(sql);
			}
		} catch (SQLException e) {
			throw new DSMException("Error executing delete "+sql,e);
		}

	}

	/**
	 * Example: columns (ID, NAME, TOC_X), excluded TOC_X, tuple (5, null, 1), with ID's type
	 * needing no quotes. The result is "DELETE FROM T WHERE ID=5  AND NAME IS NULL ", where the
	 * trailing spaces are harmless to SQL.
	 */
	private String getDeleteSQL(ITuple tuple, ITupleSetDescriptor targetTupleDesc, String ... excludedColumns) throws DSMException{
		StringBuilder sb = new StringBuilder();
		sb.append("DELETE FROM "+targetTupleDesc.getName()+" WHERE ");

		List<IColumnDescriptor> colDescList = targetTupleDesc.getColumns();
		if (tuple.size() != colDescList.size()) {
			throw new DSMException("Tuple list and column descriptor list are not the same size");
		}

		Iterator<IColumnDescriptor> colIter = colDescList.iterator();
		Iterator<ITupleEntry> entryIter = tuple.iterator();
		IColumnDescriptor colDesc;
		String columnName;
		ITupleEntry entry;
		TupleEntryType type;
		boolean firstPass = true;
		boolean includeColumn, isStrValue;
		int i=0;
		while(colIter.hasNext() && entryIter.hasNext()) {
			colDesc = colIter.next();
			columnName = colDesc.getName();	
			entry = entryIter.next();

			// Filter columns
			// Loop through excludedColumns to see if the current column should be excluded from delete
			includeColumn = true;
			if (excludedColumns != null) {
				int j=0;
				// Column names are compared to the excluded names ignoring case, and the scan
				// stops at the first match.
				while (includeColumn && j < excludedColumns.length)
					includeColumn = !excludedColumns[j++].equalsIgnoreCase(columnName);
			}
			
			if (includeColumn) {
				type = entry.getType();
				isStrValue = type.sqlValueRequiresQuotes();
				String value = entry.getValueAsString();
				if (isStrValue && value != null) value = value.replace("'", "''");	// escape embedded quotes
				if (!firstPass) sb.append(" AND ");
				
				sb.append(columnName);
				// IS NULL is used because a comparison with =NULL would not match null cells.
				if (value == null) {
					sb.append(" IS NULL");
				} else {
					sb.append("=");
					if (isStrValue) sb.append("'");
					sb.append(value);
					if (isStrValue) sb.append("'");
				}
				sb.append(" ");
				firstPass = false;
			}
			i++;
		}


		return sb.toString();
	}
	
	
	/**
	 * resultName equals tableName, so the table's own cached descriptor converts the rows.
	 */
	@Override
	public ITupleSet queryAll(IApplicationDescriptor appDesc, String tableName)
			throws DSMException {
		String sql = "SELECT * FROM "+tableName;
		return query(appDesc, tableName, sql);
	}

	/**
	 * Lists names from the descriptor cache, not the database, matching on namespace only. Names
	 * come back as originally passed to createStorage, not lowercased.
	 */
	@Override
	public List<String> getTableNames(IApplicationDescriptor appDesc) {
		List<String> tables = new ArrayList<String>();
		Iterator<ITupleSetDescriptor> iter = descriptorMap.values().iterator();
		while(iter.hasNext()) {
			ITupleSetDescriptor tsd = (ITupleSetDescriptor) iter.next();
			if(appDesc.getApplicationNamespace().equals(tsd.getApplication().getApplicationNamespace())) {
				tables.add(tsd.getName());
			}
		}
		return tables;
	}


	/**
	 * Looks each cached name up again to collect the descriptors; the order follows HashMap
	 * iteration and has no defined ordering.
	 */
	public Collection<ITupleSetDescriptor> getSchema(IApplicationDescriptor appDesc) {

		List<String> tables = getTableNames(appDesc);

		Collection<ITupleSetDescriptor> schema = new ArrayList<ITupleSetDescriptor>();
		Iterator<String> iter = tables.iterator();
		while(iter.hasNext()) {
			String name = iter.next();
			ITupleSetDescriptor add = getDescriptor(appDesc,name);
			schema.add(add);
		}


		return schema;
	}



	/**
	 * Delegates to clear with the single table name from the descriptor; returns true unless clear
	 * throws.
	 */
	public boolean clearStorage(IApplicationDescriptor appDesc,ITupleSetDescriptor dataDesc) throws DSMException {		
		clear(appDesc, dataDesc.getName());
		return true;
	}


	/**
	 * Empties each table cached for the namespace. Database tables not created through this
	 * storage are left untouched.
	 */
	@Override
	public boolean clear(IApplicationDescriptor desc) throws DSMException {

		Collection<ITupleSetDescriptor> schema = getSchema(desc);
		if( schema==null ) return false;
		Iterator<ITupleSetDescriptor> iter = schema.iterator();
		while(iter.hasNext()) {
			ITupleSetDescriptor tsd = (ITupleSetDescriptor) iter.next();
			clearStorage(desc,tsd);
		}

		return true;
	}

	/**
	 * Each set's own descriptor supplies both the table name and the application for the delete,
	 * and no columns are excluded.
	 */
	@Override
	public boolean delete(IApplicationDescriptor appDesc, ITupleSet ... data)
			throws DSMException {
		for(int i = 0; i < data.length; ++i) {
			ITupleSet ts = data[i];
			String tableName = ts.getDescriptor().getName();
			delete(tableName,ts);
		}
		return false;
	}
	@Override
	public ITupleSet getByName(IApplicationDescriptor appDesc, String name)
			throws DSMException {
		// Same as queryAll: the table is read in full and converted with its cached descriptor.
		ITupleSet tset = queryAll(appDesc,name);
		return tset;
	}
	@Override
	public List<String> getDataNames(IApplicationDescriptor appDesc) {
		// Shares getTableNames, so data names are exactly the cached table names.
		return getTableNames(appDesc);
	}
}
