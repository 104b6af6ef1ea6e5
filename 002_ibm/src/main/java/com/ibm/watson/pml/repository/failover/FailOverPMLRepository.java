package com.ibm.watson.pml.repository.failover;

import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.repository.IPMLRepository;
import com.ibm.watson.pml.repository.PMLRepositoryProxy;

/*
 * this class is used to manage a replica repository which is used in place of a
 * primary repository, the latter of which might fail.  It's used to backup policies, pep descriptors, 
 * and the other persistent resources managed by repositories.  When a repository is to be connected,
 * disconnected or synchronized, the replica repository is updated, as well as the primary.  When the
 * primary repository fails, the replica is returned, and policies managed by it are returned.  As long as
 * the primary is up, it is the one that is exposed as the current repository.
 * 
 */
class FailOverPMLRepository<T> extends PMLRepositoryProxy<T>
		implements IPMLRepository<T>
{
	protected PMLRepositoryReplicator<T> replica;

	IPMLRepository<T> primary;

	/*
	 * create a repository proxy from a primary, with a replica repository
	 * managed by the given replicator
	 */
	public FailOverPMLRepository(IPMLRepository<T> primary,
			PMLRepositoryReplicator<T> replican)
	{
		// The proxy starts on the primary; only connect() can switch it to the replica.
		super(primary);
		this.replica = replican;
		this.primary = primary;
	}

	@Override
	public void connect() throws PMLException
	{
		// The replicator decides which repository to expose; it must run before super.connect() so
		// the proxy connects the chosen one.
		repository = replica.connect(primary);
		super.connect();
	}

	@Override
	public void disconnect() throws PMLException
	{
		// Disconnecting the replica first lets it copy primary contents while both are still
		// connected.
		replica.disconnect(primary);
		super.disconnect();
	}

}
