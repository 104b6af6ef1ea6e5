package com.ibm.watson.dsm.services.dataHandler;

/**
 * A replication policy that decides to replicate any object data. It is the default
 * replication policy if an application does not provide one.
 *
 */
class AllReplicatePolicy extends AbstractReplicationPolicy {

    /**
     * A function that classifies if an object data is to be replicated.
     */
    @Override
    public boolean toReplicate(String dsmName) {
        // Every DSM name is replicated, so every remote fetch is also saved locally.
        return true;
    }

}
