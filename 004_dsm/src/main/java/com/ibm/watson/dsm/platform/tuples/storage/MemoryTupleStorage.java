/*
 * Backs the JDBC tuple storage with an embedded SolidDB server. The server starts once, when the
 * class is initialized, on the port from storage.memory.soliddb.port or its default. Its directory
 * is the home path's lib folder, or the current directory when no home path is set. Both
 * constructors pass the shared DSM properties.
 */
package com.ibm.watson.dsm.platform.tuples.storage;

import com.ibm.watson.dsm.DSMLogger;
import com.ibm.watson.dsm.DSMProperties;
import com.ibm.watson.dsm.platform.tuples.ITupleStorage;

public class MemoryTupleStorage extends JDBCTupleStorage implements ITupleStorage {
	
	public final static String SOLIDDB_PORT_PROPERTY = "storage.memory.soliddb.port";
	public final static int DEFAULT_SOLID_DB_PORT = 1934;
	
	static {
		int solidPort = DSMProperties.instance().getProperty(SOLIDDB_PORT_PROPERTY, DEFAULT_SOLID_DB_PORT);
		
		String dir = DSMProperties.instance().getHomePath();
		if (dir==null) {
			dir="./";
		} else {
			dir+="/lib";
		}
		DSMLogger.logger.fine("Starting SolidDB in directory ",dir);
		SolidDB.startInternalServer(dir, "root", "<password>", solidPort);
	}

	public MemoryTupleStorage(String propPrefix) {
		super(propPrefix,DSMProperties.instance().getProperties());
	}
	
	public MemoryTupleStorage() {
		super(null,DSMProperties.instance().getProperties());
	}

}
