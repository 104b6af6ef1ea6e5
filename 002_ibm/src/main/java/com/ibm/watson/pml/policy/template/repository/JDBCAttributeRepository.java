/*
 * Attribute repository that forwards every storage, lookup and connection call to a
 * JDBCAuthoringAttributeEntityRepository built in the constructor. The inherited macro lookup
 * therefore runs getByName and get through that delegate.
 */
package com.ibm.watson.pml.policy.template.repository;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.policy.template.IAttribute;
import com.ibm.watson.pml.repository.IRepositoryEntryID;
import com.ibm.watson.pml.repository.jdbc.JDBCConnectionUtility;
import com.ibm.watson.pml.repository.jdbc.internal.JDBCAuthoringAttributeEntityRepository;
import com.ibm.watson.pml.repository.jdbc.internal.JDBCStatementUtility;
import com.ibm.watson.pml.util.LibraryInitializer;

public class JDBCAttributeRepository extends AbstractAttributeRepository {
	static{LibraryInitializer.Initialize();}

	/**
	 * Connection settings, statement helper and delegate are created together in each constructor
	 * and shared by every forwarded call.
	 */
	JDBCConnectionUtility jdbcConnUtil;
	JDBCStatementUtility jdbcStatementUtil;	
	JDBCAuthoringAttributeEntityRepository attributeRep;

	/**
	 * Uses a default connection utility with writeWithUniqueRepID set to false.
	 */
	public JDBCAttributeRepository(){this(false);}
	public JDBCAttributeRepository(boolean writeWithUniqueRepID){
		super();
		this.jdbcConnUtil = new JDBCConnectionUtility();
		this.jdbcStatementUtil = new JDBCStatementUtility();
		this.attributeRep = new JDBCAuthoringAttributeEntityRepository(jdbcConnUtil, jdbcStatementUtil, 10, writeWithUniqueRepID);
	}

	/**
	 * Passes the driver list, URL and credentials to the connection utility; the delegate receives
	 * the same flags as the default constructor path.
	 */
	public JDBCAttributeRepository(String jdbcDrivers, String url, String uname, String pwd, boolean writeWithUniqueRepID){
		super();
		this.jdbcConnUtil = new JDBCConnectionUtility(jdbcDrivers, url, uname, pwd);
		this.jdbcStatementUtil = new JDBCStatementUtility();
		this.attributeRep = new JDBCAuthoringAttributeEntityRepository(jdbcConnUtil, jdbcStatementUtil, 10, writeWithUniqueRepID);
	}
	
	/**
	 * Connection state lives in the delegate, so isConnected reports what this call set, which
	 * validateTemplate relies on to decide whether to disconnect.
	 */
	@Override
	public void connect() throws PMLException {
		this.attributeRep.connect();
	}
	@Override
	public void disconnect() throws PMLException {
		this.attributeRep.disconnect();
	}
	@Override
	public IRepositoryEntryID[] getByName(String name) throws PMLException {
		return this.attributeRep.getByName(name);
	}
	@Override
	public IAttribute[] get(IRepositoryEntryID[] ids) throws PMLException {
		return this.attributeRep.get(ids);
	}
	@Override
	public IRepositoryEntryID[] getAllIDs() throws PMLException {
		return this.attributeRep.getAllIDs();
	}
	@Override
	public AttributeList[] getAttributes(IRepositoryEntryID[] ids) throws PMLException {
		return this.attributeRep.getAttributes(ids);
	}
	@Override
	public boolean isConnected() {
		return this.attributeRep.isConnected();
	}
	/**
	 * The count is the delegate's entity count, which importAttributes compares before and after
	 * its puts.
	 */
	@Override
	public int itemCount() {
		return this.attributeRep.entityCount();
	}
	@Override
	public IRepositoryEntryID newRepositoryEntryID(String identifier, boolean noCollide) throws PMLException {
		return this.attributeRep.newRepositoryEntryID(identifier, noCollide);
	}
	@Override
	public IRepositoryEntryID[] put(IAttribute[] items, AttributeList[] attrs) throws PMLException {
		return this.attributeRep.put(items, attrs);
	}
	@Override
	public boolean remove(IRepositoryEntryID[] ids) throws PMLException {
		return this.attributeRep.remove(ids);
	}
	@Override
	public boolean replace(IRepositoryEntryID[] ids, IAttribute[] items, AttributeList[] attrs) throws PMLException {
		return this.attributeRep.replace(ids, items, attrs);
	}
	@Override
	public boolean replaceAttributes(IRepositoryEntryID id, AttributeList attrs) throws PMLException {
		return this.attributeRep.replaceAttributes(id, attrs);
	}
	/**
	 * Looks up entry IDs by attribute list rather than by name.
	 */
	@Override
	public IRepositoryEntryID[] get(AttributeList attributes) throws PMLException {
		return this.attributeRep.get(attributes);
	}
	
	
}
