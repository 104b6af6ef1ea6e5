package com.ibm.watson.dsm.services.dataHandler;

/**
 * An abstract replication policy which tells application not to replicate any data.
 * If this policy is instantiated as a replication policy in the RepositoryPolicyHandler,
 * any object data will not be stored in local repository.
 *
 */
public class AbstractReplicationPolicy implements IReplicationPolicy {


    /**
     * Always declines replication, so fetched remote data is returned but never copied into the
     * local repository.
     */
    @Override
    public boolean toReplicate(String dsmName) {
        return false;
    }

}
