/*
 * Wraps a primary PEP descriptor repository with a file-backed replica and reuses the inherited
 * failover proxy. That proxy's connect picks the primary or the replica, and its disconnect
 * synchronizes the replica. The public constructors only build the replica and hand it to the
 * protected one. Name lookups go to whichever repository is current.
 */
package com.ibm.watson.pml.repository.failover;

import com.ibm.arena.repository.file.SharedFiledItemRepository;
import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.pep.IPEPDescriptor;
import com.ibm.watson.pml.repository.IPEPRepository;
import com.ibm.watson.pml.repository.IRepositoryEntryID;
import com.ibm.watson.pml.repository.irepository.PEPRepository;

import java.io.File;

public class FailOverPEPRepository extends FailOverPMLRepository<IPEPDescriptor> implements
		IPEPRepository
{
	/* the default replica repository identifier */
	public static final String DEFAULT_REPLICA_REPOSITORY_IDENTIFIER =
			"PEP-FailOver";

	public FailOverPEPRepository(IPEPRepository primaryPEPRep,
			File cachePath,
			String replicaRepositoryIdentifier)
	{
		// The replica keeps descriptors and ids in two stores under cachePath, and the id store
		// adds a "-ids" suffix, so the default identifier gives "PEP-FailOver-ids".
		this(primaryPEPRep,
				new PMLRepositoryReplicator<IPEPDescriptor>(new PEPRepository(
														cachePath,
														replicaRepositoryIdentifier),
						new SharedFiledItemRepository(cachePath,
								replicaRepositoryIdentifier + "-ids",
								true,
								false,
								50)));
	}

	public FailOverPEPRepository(IPEPRepository primaryPEPRep,
			String replicaRepositoryIdentifier)
	{
		// Without a directory, the replica lives in the JVM's temporary directory.
		this(primaryPEPRep, new File(System.getProperty("java.io.tmpdir")),
				replicaRepositoryIdentifier);
	}

	public FailOverPEPRepository(IPEPRepository primaryPEPRep)
	{
		this(primaryPEPRep, DEFAULT_REPLICA_REPOSITORY_IDENTIFIER);
	}

	protected FailOverPEPRepository(IPEPRepository primaryPEPRep,
			PMLRepositoryReplicator<IPEPDescriptor> replica)
	{
		super(primaryPEPRep, replica);
	}

	@Override
	public IRepositoryEntryID[] getByName(String pepName) throws PMLException
	{
		// The cast relies on repository holding either the PEP primary or the replica built above.
		return ((IPEPRepository)repository).getByName(pepName);
	}
}
