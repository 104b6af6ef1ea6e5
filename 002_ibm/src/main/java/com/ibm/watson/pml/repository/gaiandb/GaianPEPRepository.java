/*
 * Combines two JDBC-backed PEP descriptor repositories into one mixed-access repository: a
 * read-only one configured from the gaiandb.read properties and a writable one from gaiandb.write.
 * Name lookups query both and merge the resulting IDs.
 */
package com.ibm.watson.pml.repository.gaiandb;

import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.pep.IPEPDescriptor;
import com.ibm.watson.pml.repository.IPEPRepository;
import com.ibm.watson.pml.repository.IRepositoryEntryID;
import com.ibm.watson.pml.repository.jdbc.JDBCPEPRepository;
import com.ibm.watson.pml.repository.mixed.AbstractMixedAccessDualRepository;
import com.ibm.watson.pml.repository.mixed.IMixedAccessPEPRepository;

public class GaianPEPRepository extends AbstractMixedAccessDualRepository<IPEPDescriptor> implements IMixedAccessPEPRepository {

	/**
	 * getByName later casts readonlyRepository and writableRepository to IPEPRepository, so both
	 * backends passed here must be PEP repositories, read-only first and writable second.
	 */
	public GaianPEPRepository() {
		super(new JDBCPEPRepository(GaianDB.GDB_PROPERTIES_PREFIX, false), // readonly
				new JDBCPEPRepository(GaianDB.LOCAL_PROPERTIES_PREFIX, true)); // writable
	}

	@Override
	protected IPEPDescriptor[] newItemArray(int size) {
		return new IPEPDescriptor[size];
	}

	@Override
	public IRepositoryEntryID[] getByName(String name) throws PMLException {
		// Both backends are always queried, and their matches are combined by mergeIDs.
		IRepositoryEntryID rids[] = ((IPEPRepository)readonlyRepository).getByName(name);
		IRepositoryEntryID wids[] = ((IPEPRepository)writableRepository).getByName(name);
		return mergeIDs(rids,wids);
	}
}
