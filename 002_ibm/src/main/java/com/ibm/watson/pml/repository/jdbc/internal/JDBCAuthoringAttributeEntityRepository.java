/*
 * Stores authoring attributes in a JDBC database as one AUTHATTR row per attribute, plus one
 * AUTHATTR_VALUE row per alias/value pair when the allowed values are not given by a URL. A fetch
 * first groups the value rows into Properties keyed by attribute ID, then builds each Attribute
 * from its own row and either its URL or those grouped values. Inserts and updates write the
 * attribute row first and its value rows after it. Updates and removals delete the old value rows
 * before new ones are written or the base class deletes the attribute rows.
 */
package com.ibm.watson.pml.repository.jdbc.internal;

import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.policy.template.Attribute;
import com.ibm.watson.pml.policy.template.AttributeConstraints;
import com.ibm.watson.pml.policy.template.IAttribute;
import com.ibm.watson.pml.policy.template.IAttributeConstraints;
import com.ibm.watson.pml.repository.jdbc.JDBCConnectionUtility;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

public class JDBCAuthoringAttributeEntityRepository extends JDBCAttributedEntityRepository<IAttribute> {

	/**
	 * Column order here must match the positional reads in extractAttributes: ID, name, alias,
	 * type, description, URL.
	 */
	static final String fetchAuthAttrPrefixSQL =
			"SELECT P.AUTHATTR_ID, P.NAME, P.ALIAS, P.TYPE, P.DESCRIPTION, P.URL FROM AUTHATTR P ";

	/**
	 * The ID column gets DEFAULT so the database generates it; insertEntity reads it back with
	 * getGeneratedKey.
	 */
	static final String insertAuthAttrSQL =
			"INSERT INTO AUTHATTR (AUTHATTR_ID, REPID, NAME, ALIAS, TYPE, DESCRIPTION, URL) VALUES " +
			"			(DEFAULT, ?, ?, ?, ?, ?, ?)";

	static final String insertValueSQL =
			"INSERT INTO AUTHATTR_VALUE (REPID, AUTHATTR_ID, ALIAS, VALUE) VALUES (?, ?, ?, ?)";

	static final String updateAttributeSQL =
			"UPDATE AUTHATTR SET NAME=?, ALIAS=?, TYPE=?, DESCRIPTION=?, URL=? WHERE AUTHATTR_ID=?";

	public JDBCAuthoringAttributeEntityRepository(JDBCConnectionUtility jdbcConnUtil,
	                                              JDBCStatementUtility statementUtil,
	                                              int cacheSize,
	                                              boolean writeWithUniqueRepID) {

		super("AUTHATTR", jdbcConnUtil, statementUtil, cacheSize, writeWithUniqueRepID);
	}

	@Override
	protected void fetchEntities(JDBCEntryID[] intIds, IAttribute[] entities) throws PMLException {

		String strSQL = null;

		// For long ID lists, fetch everything rather than building a huge WHERE clause.
		if (intIds.length <= 256) {
			strSQL = new StringBuilder(fetchAuthAttrPrefixSQL).
					append(whereIDs(intIds, "P", entityIDColumnInEntityTable, "REPID")).
					toString();

		} else {
			strSQL = fetchAuthAttrPrefixSQL;
		}

		// Starts empty so that IDs with no matching row come back as null entries below.
		HashMap<Integer, IAttribute> attributeMap = new HashMap<Integer, IAttribute>();
		try {
			// Both selects run while holding the connection utility's monitor, the same lock
			// removeEntities takes, so a removal cannot run between reading the values and reading
			// the attributes.
			synchronized (jdbcConnUtil) {
				// Values are read first because extractAttributes needs the finished map to build
				// each attribute's constraints.
				HashMap<Integer, Properties> valueMap = getAttributeValues(intIds);
				ResultSet rs = jdbcStatementUtil.executeSelect(strSQL);
				attributeMap = extractAttributes(rs, valueMap);
			}
		} catch (SQLException sqlex) {
			throw new PMLException("Running get policies on the JDBC repository", sqlex);
		}

		// When more than 256 IDs forced a full-table read, only the requested IDs are copied out
		// here; an ID that has no row, or whose row was dropped for a malformed URL, gets null.
		for (int i = 0; i < intIds.length; ++i) {
			entities[i] = attributeMap.get(intIds[i].itemID);
		}

		return;
	}

	/**
	 * Returns attribute ID mapped to alias/value Properties. Several rows for one ID collect in a
	 * single Properties, e.g. rows (7,"a","1") and (7,"b","2") give 7 -> {a=1, b=2}.
	 */
	private HashMap<Integer, Properties> getAttributeValues(JDBCEntryID[] ids) throws PMLException {

		final String getByIDPrefixSQL = "SELECT AUTHATTR_ID, ALIAS, VALUE FROM AUTHATTR_VALUE ";

		String strSQL;
		if (ids.length <= 256) {
			strSQL = new StringBuilder(getByIDPrefixSQL).
					append(whereIDs(ids, null, "AUTHATTR_ID", "REPID")).
					toString();

		} else {
			strSQL = getByIDPrefixSQL;
		}

		HashMap<Integer, Properties> map = new HashMap<Integer,Properties>();
		ResultSet rs = null;
		try {
			rs = jdbcStatementUtil.executeSelect(strSQL);
			// A null result set yields an empty map rather than an error.
			if (rs == null) {
				return map;
			}
			while (rs.next()) {
				int id = rs.getInt(1);
				String alias = rs.getString(2);
				String value = rs.getString(3);

				Properties p = map.get(id);
				if (p == null) {
					p = new Properties();
					map.put(id, p);
				}
				// Properties does not accept null keys or values, so a row with a null ALIAS or
				// VALUE throws NullPointerException here.
				p.put(alias, value);
			}

		} catch (SQLException e) {
			throw new PMLException("Getting attribute values", e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					// Nothing more to do with a result set that fails to close.
				}
			}
		}

		return map;
	}

	/**
	 * Consumes and closes the given result set, keyed by the AUTHATTR_ID column; the close is
	 * skipped if a read throws first.
	 */
	private static HashMap<Integer, IAttribute> extractAttributes(ResultSet rs, HashMap<Integer, Properties> valueMap) throws SQLException, PMLException {

		HashMap<Integer, IAttribute> attributeMap = new HashMap<Integer, IAttribute>();

		if (rs == null) {
			return attributeMap;
		}

		while (rs.next()) {
			int columnIndex = 1;
			int id = rs.getInt(columnIndex++);
			String name = rs.getString(columnIndex++);
			String alias = rs.getString(columnIndex++);
			String typeName = rs.getString(columnIndex++);
			String description = rs.getString(columnIndex++);
			String url = rs.getString(columnIndex++);

			// A null or unknown type name falls back to the String type below.
			IAttributeConstraints.AttributeValueType type = null;
			try {
				// valueOf is case-sensitive and exact, so a stored "string" throws and falls
				// through to the String default.
				type = (typeName == null) ? null : IAttributeConstraints.AttributeValueType.valueOf(typeName);
			} catch (IllegalArgumentException e) {
				type = null;
			}
			if (type == null) {
				type = IAttributeConstraints.AttributeValueType.String;
			}

			// Values come either from a URL or from the AUTHATTR_VALUE rows.
			IAttributeConstraints valuesSpec = null;
			if (url == null || url.length() == 0) {
				valuesSpec = new AttributeConstraints(type, valueMap.get(id));
			} else {
				try {
					valuesSpec = new AttributeConstraints(type, new URL(url));
				} catch (MalformedURLException e) {
					// A malformed URL leaves valuesSpec null, and the attribute is then left out
					// of the map entirely.
					valuesSpec = null;
				}
			}

			if (valuesSpec != null) {
				IAttribute attribute = new Attribute(name, alias, description, valuesSpec);
				attributeMap.put(id, attribute);
			}
		}

		rs.close();

		return attributeMap;
	}
	/**
	 * A null item returns null without touching the database.
	 */
	@Override
	protected JDBCEntryID insertEntity(IAttribute item) throws PMLException {

		if (item == null) {
			return null;
		}

		try {

			PreparedStatement ps = jdbcStatementUtil.getPreparedInsertStatement(insertAuthAttrSQL);

			IAttributeConstraints valuesSpec = item.getValueConstraints();
			URL url = valuesSpec.getValuesConstraintsURL();
			String name = item.getName();
			String repID = getRepositoryID();
			// The alias is stored as NULL when it equals the name, e.g. name "role" with alias
			// "role". getAlias must not return null, or equals throws.
			String alias = (item.getAlias().equals(name)) ? null : item.getAlias();
			ps.setString(1, repID);
			ps.setString(2, name);
			ps.setString(3, alias);
			ps.setString(4, valuesSpec.getType().name());
			ps.setString(5, item.getDescription());
			ps.setString(6, (url == null) ? null : url.toString());

			ps.executeUpdate();

			int intid = jdbcStatementUtil.getGeneratedKey(ps);

			// -1 means no generated key came back from the insert.
			if (intid == -1) {
				throw new PMLException(
						"Error getting generated key for policy - possible threading problem");
			}

			JDBCEntryID id = new JDBCEntryID(repID, intid);

			// Value rows are written only when no URL is given, matching the read side, which
			// ignores the value rows whenever a URL is present.
			if (url == null) {
				insertAttributeValues(id, valuesSpec.getValueConstraints());
			}

			return id;

		} catch (SQLException sqlex) {
			throw new PMLException("JDBCPolicyRepository: putting a policy in to the repository", sqlex);
		}
	}

	/**
	 * Each pair is one executeUpdate. The summed update counts must equal the number of pairs,
	 * e.g. 3 properties but only 2 rows inserted raises an exception after the loop. Null or empty
	 * Properties inserts nothing.
	 */
	private void insertAttributeValues(JDBCEntryID attributeID, Properties p) throws PMLException {
		if (p == null || p.size() == 0) {
			return;
		}
		int cnt = 0;
		try {
			PreparedStatement ps = jdbcStatementUtil.getPreparedInsertStatement(insertValueSQL);
			Iterator iter = p.keySet().iterator();
			while (iter.hasNext()) {
				String alias = (String) iter.next();
				String value = p.getProperty(alias);
				ps.setString(1, attributeID.getRepositoryID());
				ps.setInt(2, attributeID.itemID);
				ps.setString(3, alias);
				ps.setString(4, value);
				cnt += ps.executeUpdate();
			}

		} catch (SQLException sqlex) {
			throw new PMLException("JDBCPolicyRepository: putting a policy in to the repository", sqlex);
		}

		if (cnt != p.size()) {
			throw new PMLException("Failed adding all attribute values");
		}
		return;
	}

	/**
	 * Deletes every AUTHATTR_VALUE row whose AUTHATTR_ID matches one of the given IDs.
	 */
	private void removeAttributeValues(JDBCEntryID[] ids) throws PMLException {

		if (ids == null || ids.length == 0) {
			return;
		}

		deleteRows(jdbcStatementUtil, ids, "AUTHATTR_VALUE", "AUTHATTR_ID");

	}


	@Override
	protected IAttribute[] newEntityArray(int size) {
		return new IAttribute[size];
	}

	/**
	 * REPID is not in the SET clause, so an update never moves the attribute to another
	 * repository.
	 */
	@Override
	protected void updateEntity(JDBCEntryID id, IAttribute item) throws PMLException {

		if (item == null) {
			return;
		}

		try {

			PreparedStatement ps = jdbcStatementUtil.getPreparedUpdateStatement(updateAttributeSQL);

			IAttributeConstraints valuesSpec = item.getValueConstraints();
			URL url = valuesSpec.getValuesConstraintsURL();
			String name = item.getName();
			String alias = (item.getAlias().equals(name)) ? null : item.getAlias();
			ps.setString(1, name);
			ps.setString(2, alias);
			ps.setString(3, valuesSpec.getType().name());
			ps.setString(4, item.getDescription());
			ps.setString(5, (url == null) ? null : url.toString());
			ps.setInt(6, id.itemID);

			ps.executeUpdate();

			// Old value rows are always deleted, even when the new constraints use a URL, so
			// switching to a URL leaves no value rows behind.
			removeAttributeValues(new JDBCEntryID[] { id });

			if (url == null) {
				insertAttributeValues(id, valuesSpec.getValueConstraints());
			}

			return;

		} catch (SQLException sqlex) {
			throw new PMLException("JDBCPolicyRepository: putting a policy in to the repository", sqlex);
		}

	}

	/**
	 * Value rows go first, then the base class deletes the attribute rows, all under the same lock
	 * fetchEntities uses.
	 */
	@Override
	public boolean removeEntities(JDBCEntryID[] ids) throws PMLException {

		synchronized (jdbcConnUtil) {
			removeAttributeValues(ids);
			return super.removeEntities(ids);
		}

	}

}
