package com.ibm.watson.dsm.services.dataHandler;

import com.ibm.watson.dsm.DSMException;

/**
 * An interface that provides method manage the local repository.
 * 
 * 
 */
public interface IRepositoryPolicyHandler {
    /**
     * A function that classifies if an object data is to be replicated.
     * 
     * @param dsmName the name of an object data
     * @return true if the object data is to be replicated
     */
    public boolean toReplicate(String dsmName);


    /**
     * Applications trigger the cleanup policy by calling this method each time an access
     * information table update occurs. If the policy logic is not so simple that a
     * content change of access table can lead to no-op (for example, the LRU policy),
     * then the developer can invoke this method in a timer thread periodically.
     * 
     * @param maxCount a pre-defined bound that triggers repository cleanup
     * @param currentCount number of data items in the local repository
     * @return the number of data items removed from the repository
     * @throws DSMException
     */
    public int cleanRepository(int maxCount, int currentCount)
        throws DSMException;

}
