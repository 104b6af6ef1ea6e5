package com.ibm.watson.pml.repository.failover;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.arena.repository.IRepository;
import com.ibm.arena.repository.RepositoryException;
import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.repository.IPMLRepository;
import com.ibm.watson.pml.repository.IRepositoryEntryID;
import com.ibm.watson.pml.repository.internal.Repository;
import com.ibm.watson.pml.util.PMLLogger;
import com.ibm.watson.pml.util.PMLProperties;

/**
 * Keeps a replica repository filled from a primary and chooses which one callers should use.
 */
class PMLRepositoryReplicator<T>
{

	public PMLRepositoryReplicator(IPMLRepository<T> items,
			IRepository idRepository)
	{
		super();
		this.replicaRepository = items;
		this.idRepository = idRepository;
	}

	IRepository idRepository;
	IPMLRepository<T> replicaRepository;
	long lastReconnectTryTime = 0;

	public static final String RETRY_PROPERTY = "failover.primary.retryRateMsec";

	/**
	 * Minimum milliseconds between primary reconnect attempts; the default 0 retries on every
	 * connect.
	 */
	static final int RETRY_RATE =
			PMLProperties.instance().getProperty(RETRY_PROPERTY, 0);

	public IPMLRepository<T> connect(IPMLRepository<T> primary)
			throws PMLException
	{
		IPMLRepository<T> rc;
		/* connect the replica repository if necessary */
		PMLException primaryException = null;

		try
		{
			long now = System.currentTimeMillis();
			// Throttles retries; the timestamp is updated only after a successful connect call, so
			// a throwing connect is retried next time.
			if (now - lastReconnectTryTime > RETRY_RATE
					&& !primary.isConnected())
			{

				primary.connect(); // will test later if actually have
									// connection
				lastReconnectTryTime = System.currentTimeMillis();
			}
		} catch (PMLException e)
		{
			/* only log the exception at debug */
			PMLLogger.logger.fine("Connection to primary repository failed.  Failing over.");
			primaryException = e;
		}

		try
		{
			replicaRepository.connect();
			idRepository.connect();
		} catch (PMLException e)
		{
			// A replica failure is always fatal; the message includes the primary's error too when
			// both failed.
			if (primaryException == null)
			{
				throw new PMLException("Can't connect to replica repository",
						e);
			} else
			{
				// both failed, report both messages
				throw new PMLException("Could not connect to primary or secondary repository {primary:"
						+ primaryException.getLocalizedMessage() + "} " +
						"{replica:" + e.getLocalizedMessage() + "}",
						e);
			}
		} catch (RepositoryException e)
		{
			throw new PMLException("Can't connect to id repository", e);
		}

		/* decide which repository to return */
		boolean primaryIsActive = primary.isConnected();
		if (primaryIsActive)
		{
			rc = primary;
			/*
			 * the only way to know that the primary is active is to query it
			 */
			try
			{
				// Querying the primary is the real liveness test; if the sync throws, callers get
				// the replica instead.
				synchronize(primary);
			} catch (PMLException e)
			{
				rc = replicaRepository;
			}
		}

		else
		{
			rc = replicaRepository;
		}

		return rc;
	}

	protected void synchronize(IPMLRepository<T> primary) throws PMLException
	{
		IRepositoryEntryID[] ids = getPrimaryIDsToSync(primary);
		// talk to the primary repository and load the items into the replica
		reload(primary, ids);
	}

	protected IRepositoryEntryID[] getPrimaryIDsToSync(IPMLRepository<T> primary)
			throws PMLException
	{
		return primary.getAllIDs();
	}

	/**
	 * load specified policy items from primary repository Make sure to
	 * synchronize both the payloads and the attributes
	 */

	protected void reload(IPMLRepository<T> primary,
			IRepositoryEntryID[] idsToSync) throws PMLException
	{
		// Everything is read from the primary before the replica is touched.
		Object[] items = null;
		AttributeList[] attrs = null;
		if (idsToSync != null)
		{
			items = primary.get(idsToSync);
			if (items != null)
			{
				attrs = new AttributeList[items.length];
				for (int i = 0; i < items.length; i++)
					if (items[i] != null)
						attrs[i] = primary.getAttributes(idsToSync[i]);
			}
		}

		boolean rcConnected = replicaRepository.isConnected();
		if (!rcConnected)
		{
			replicaRepository.connect(); // ok if more than one tries to do
											// this, they should all get back
			// with a consistent state
		}
		// Every reload replaces the whole replica, so ids not passed here are dropped from it.
		replicaRepository.clear(); // always start from scratch

		if (idsToSync != null)
		{ // note that 'sync' implies clearing replica first w/o having to
			// specify that
			if (items != null)
				/* if this is null, was an error on the primary, drop on floor */
			{
				for (int i = 0; i < items.length; i++)
				{
					// Items are matched to ids by index, so the primary must return results in the
					// order of idsToSync.
					T item = (T) items[i];
					if (item == null) continue; // an error

					replicaRepository.put(item, attrs[i]);
				}
			}
		}
		Repository.logger.fine("replica has ", replicaRepository.itemCount(), " policies");

		// Restores the replica's previous connection state so reload has no lasting side effect.
		if (!rcConnected)
		{
			replicaRepository.disconnect();
		}
	}

	public void disconnect(IPMLRepository<T> primary) throws PMLException
	{
		/*
		 * one way or another we need to sync the two repositories
		 */
		if (primary.isConnected() && replicaRepository.isConnected())
		{
			// Sync only when both sides are up; otherwise the replica keeps its last copy.
			try
			{
				synchronize(primary); // synchronize, do it now
			} catch (PMLException e)
			{
				PMLLogger.logger.fine("Synchronization with primary repository failed during disconnect.");
			}
		}

		try
		{
			replicaRepository.disconnect();
			idRepository.disconnect();
		} catch (PMLException e)
		{
			// ignore
		} catch (RepositoryException e)
		{
			// Disconnect errors are swallowed so the proxy's own disconnect still runs.
			e.printStackTrace();
		}
	}

}
