package com.ibm.watson.pml.repository.failover;

import com.ibm.arena.repository.file.SharedFiledItemRepository;
import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.policy.IPolicy;
import com.ibm.watson.pml.repository.IPolicyRepository;
import com.ibm.watson.pml.repository.IRepositoryEntryID;
import com.ibm.watson.pml.repository.PolicyRepositoryProxy;
import com.ibm.watson.pml.repository.internal.Repository;
import com.ibm.watson.pml.repository.irepository.PolicyRepository;

import java.io.File;
import java.util.Iterator;

/*
 * this is a policy repository composed of another (main) policy repository and
 * a replica.  In the event that the main policy repository stops being available,
 * this class switches to return policies from the replica repository.  As soon as the
 * primary repository becomes available, that is returned in preference to the replica.
 * When the primary repository is modified, the corresponding policies in the replica 
 * are updated.
 */
public class FailOverPolicyRepository extends PolicyRepositoryProxy
		implements IPolicyRepository
{
	IPolicyRepository primary;

	protected PMLRepositoryReplicator<IPolicy> replica;

	/**
	 * True once the proxy has switched to the replica; drives the reconnect attempt on the next
	 * validateConnection().
	 */
	transient boolean primaryFailed = false;
	/**
	 * Never set true in this class, so the reconnect message is not logged here.
	 */
	transient boolean firstTime = false;

	public static final String DEFAULT_REPLICA_REPOSITORY_IDENTIFIER =
			"Policy-FailOver";

	/*
	 * create the failover policy repository from a main repo, a directory to
	 * place the replica in and an identifier for the replica
	 */
	public FailOverPolicyRepository(IPolicyRepository primaryPolicyRep,
			File cachePath,
			String replicaRepositoryIdentifier)
	{
		this(primaryPolicyRep,
				new PolicyRepositoryReplicator(new PolicyRepository(cachePath,
														replicaRepositoryIdentifier),
						new SharedFiledItemRepository(cachePath,
								replicaRepositoryIdentifier + "-ids",
								true,
								false,
								100)));
	}

	protected FailOverPolicyRepository(IPolicyRepository primary,
			PolicyRepositoryReplicator replicator)
	{
		super(primary);
		this.primary = primary;
		this.replica = replicator;
	}

	public FailOverPolicyRepository(IPolicyRepository primaryPolicyRep,
			String replicaRepositoryIdentifier)
	{
		this(primaryPolicyRep,
				new File(System.getProperty("java.io.tmpdir")),
				replicaRepositoryIdentifier);

	}

	public FailOverPolicyRepository(IPolicyRepository primaryPolicyRep)
	{
		this(primaryPolicyRep, DEFAULT_REPLICA_REPOSITORY_IDENTIFIER);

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

	@Override
	public IRepositoryEntryID[] getActive() throws PMLException
	{
		// On a healthy primary this returns the ids already fetched for the resync, avoiding a
		// second query; null means fall back to the current repository.
		IRepositoryEntryID[] rc = validateConnection(true);

		if (rc == null)
		{
			rc = super.getActive();
		}
		return rc;
	}

	@Override
	public Iterator<IPolicy> activeIteration() throws PMLException
	{
		Iterator<IPolicy> rc;

		validateConnection(true);

		try
		{
			rc = super.activeIteration();
		} catch (PMLException e)
		{
			// A failure mid-iteration forces a reselect without resync, then retries once; a
			// second failure propagates.
			validateConnection(false);
			rc = super.activeIteration();
		}
		return rc;
	}

	/**
	 * Picks primary or replica for the next call; returns the primary's active ids only when
	 * resync is true and the primary answered, otherwise null.
	 */
	private IRepositoryEntryID[] validateConnection(boolean resync)
			throws PMLException
	{
		IRepositoryEntryID[] ids = null;

		boolean failover = false;

		try
		{
			// After a failover, reconnecting gives the replicator a chance to retry the primary,
			// subject to its retry rate.
			if (primaryFailed)
			{
				/*
				 * in case we have just lost the primary repository connection,
				 * we will disconnect directly.
				 */
				try
				{
					disconnect();
				} catch (PMLException e)
				{
					/* ignore */ }
				connect();
			}

			if (primary.isConnected())
			{
				if (primaryFailed)
				{
					primaryFailed = false;
					if (firstTime)
					{
						/* only log after first time we establish a connection */
						Repository.logger.info("Reconnected to primary policy repository (",
								primary.getClass().getSimpleName(),
								")");
					}
				}
				/* force load active policies at this moment */
				if (resync)
				{
					ids = primary.getActive();
					if (ids != null)
					{
						// Refreshes the replica with the primary's active policies so a later
						// failover serves current data.
						replica.reload(primary, ids);
					}
				}
			} else
			{
				failover = true;
			}
		} catch (Throwable e)
		{
			// ok; if anything happens
			failover = true;
		}

		// Any error, including one thrown by the reload, sends the proxy to the replica.
		if (failover)
		{
			// Logs the switch only on the transition, not on every call while already failed over.
			if (!primaryFailed)
				Repository.logger.info("Switching from primary policy repository (",
						primary.getClass().getSimpleName(),
						") to replica (",
						replica.replicaRepository.getClass().getSimpleName(),
						")");
			primaryFailed = true;
			try
			{
				disconnect();
			} catch (Throwable t)
			{
			}
			// The primary is not connected at this point, so the replicator returns the replica
			// unless the retry succeeds.
			connect(); // connect to replica
			Repository.logger.fine("Replica has ",
					replica.replicaRepository.itemCount(),
					" policies");
		}
		firstTime = false; // at this point this is not the first time we are
		// executing this
		return ids;
	}

	@Override
	public long getModificationTime() throws PMLException
	{
		validateConnection(false);
		boolean primaryWasConnected = primary.isConnected();
		long t = super.getModificationTime();
		// If the primary dropped during the call, the value may be stale; reselect and read again.
		if (primaryWasConnected && !primary.isConnected())
		{
			validateConnection(false);
			t = super.getModificationTime();
		}
		return t;
	}
}
