package com.ibm.watson.dsm.services.dataHandler;

/**
 * An interface that provides methods to invoke a replication policy. The application
 * has to provide a non-default policy through this interface.
 *
 */
public interface IReplicationPolicy {
    /**
     * Decides if an object should be replicated to the local repository, or just
     * returned to the application.
     *
     * @param dsmName the DSM name of the object data
     * @return true if the object data is to be replicated
     */
    boolean toReplicate(String dsmName);
}
