/*
 * Delegates repository cleanup and replication decisions to two pluggable policies chosen at
 * construction. When either policy argument is null, a default is substituted, so the two
 * delegating methods can call their policy without a null check.
 */
package com.ibm.watson.dsm.services.dataHandler;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.beans.ISharedBeanPlatform;
import com.ibm.watson.dsm.platform.tuples.IRWLockedTupleStorage;

class RepositoryPolicyHandler implements IRepositoryPolicyHandler {

	protected ISharedBeanPlatform beanPlatform;
	protected IRWLockedTupleStorage accessInfoStorage;
	protected IReplicationPolicy replicationPolicy;
	protected IRepositoryCleanupPolicy cleanupPolicy;
	protected String accessInfoTableName;
	
	public RepositoryPolicyHandler(ISharedBeanPlatform beanPlatform,
			                       IRWLockedTupleStorage accessInfoStorage,
			                       String accessInfoTableName,
			                       IReplicationPolicy replicationPolicy,
			                       IRepositoryCleanupPolicy cleanupPolicy) {
		this.beanPlatform = beanPlatform;
		this.accessInfoStorage = accessInfoStorage;
		this.accessInfoTableName = accessInfoTableName;
		if(replicationPolicy != null)
			this.replicationPolicy = replicationPolicy;
		else
			// default is AllReplicatePolicy
			this.replicationPolicy = new AllReplicatePolicy();
		// The default LFU policy is built from this.beanPlatform, this.accessInfoTableName and
		// this.accessInfoStorage. Those fields must be assigned above this point, or the default
		// would receive nulls.
		if(cleanupPolicy != null)
			this.cleanupPolicy = cleanupPolicy;
		else
			// default is LFU cleanup policy
			this.cleanupPolicy = new LFUCleanupPolicy(this.beanPlatform, this.accessInfoTableName, this.accessInfoStorage);
	}

	@Override
	public int cleanRepository(int maxCount, int currentCount) throws DSMException {
		// Returns the policy's count of removed entries. The default LFU policy throws
		// DSMException when currentCount is below maxCount.
		return cleanupPolicy.execute(maxCount, currentCount);
	}

	@Override
	public boolean toReplicate(String dsmName) {
		return replicationPolicy.toReplicate(dsmName);
	}

}
