package com.ibm.watson.dsm.services.dataHandler;

import com.ibm.watson.dsm.DSMException;

/**
 * An interface that provides methods for setting cleanup polices 
 * 
 *
 */
public interface IRepositoryCleanupPolicy {
    /**
     * Applications trigger the cleanup policy calling this method each time an access
     * information table update occurs. If the policy logic is not so simple that a
     * content change of access table can lead to no-op (for example, the LRU policy),
     * then the developer can invoke this method in a timer thread periodically.
     * 
     * @param maxCount a pre-defined bound that triggers repository cleanup
     * @param currentCount number of data items in the local repository
     * @return the number of data items removed from the repository
     * @throws DSMException
     */
    int execute( int maxCount, int currentCount )
        throws DSMException;
}
