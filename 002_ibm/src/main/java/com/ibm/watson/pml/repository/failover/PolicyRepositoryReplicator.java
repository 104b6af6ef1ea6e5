/*
 * Specializes replication for policies: a sync copies only the primary's active policies into the
 * replica, then replaces the replica's policy sets with the primary's. The replica passed in must
 * be a policy repository, because synchronizeSets casts replicaRepository to one.
 */
package com.ibm.watson.pml.repository.failover;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.arena.repository.IRepository;
import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.policy.IPolicy;
import com.ibm.watson.pml.policy.IPolicySet;
import com.ibm.watson.pml.repository.IPMLRepository;
import com.ibm.watson.pml.repository.IPolicyRepository;
import com.ibm.watson.pml.repository.IRepositoryEntryID;

class PolicyRepositoryReplicator
		extends PMLRepositoryReplicator<IPolicy>
{
	public PolicyRepositoryReplicator(IPolicyRepository replica,
			IRepository idRepository)
	{
		super(replica, idRepository);
	}

	@Override
	protected void synchronize(IPMLRepository<IPolicy> primary)
			throws PMLException
	{
		super.synchronize(primary);
		// Sets are copied only after the policy reload succeeds; if the reload throws, the sets
		// stay unchanged and the error propagates to the caller.
		synchronizeSets((IPolicyRepository)primary);
	}

	@Override
	protected IRepositoryEntryID[] getPrimaryIDsToSync(IPMLRepository<IPolicy> primary)
			throws PMLException
	{
		IPolicyRepository prep = (IPolicyRepository)primary;
		// Overrides the base class's all-ids list, so inactive policies never reach the replica.
		return prep.getActive();
	}

	/**
	 * replace the policy sets in the replica with those of the primary
	 */
	private void synchronizeSets(IPolicyRepository primary)
			throws PMLException
	{
		IPolicyRepository prep = (IPolicyRepository)replicaRepository;
		// A null id list from the primary leaves the replica with no
		// sets.
		IRepositoryEntryID[] ids = primary.getAllSetIDs();
		if (ids == null)
		{
			prep.clearSets();
			return;
		}
		IPolicySet[] items = new IPolicySet[ids.length];
		AttributeList[] attrList = new AttributeList[ids.length];
		// Every set and its attributes are read from the primary before clearSets runs, so a
		// failing read leaves the replica's old sets in place.
		for (int i = 0; i < ids.length; i++)
		{
			IRepositoryEntryID id = ids[i];
			items[i] = primary.getSet(id);
			attrList[i] = primary.getSetAttributes(id);
		}
		prep.clearSets();
		for (int i = 0; i < ids.length; i++)
		{
			IPolicySet item = items[i];
			AttributeList attrs = attrList[i];
			// Sets that the primary returned as null are skipped rather than stored.
			if (item != null)
			{
				prep.putSet(item, attrs);
			}
		}
	}
}
