/*
 * A cleanup policy that removes nothing: execute reports zero items removed, whatever counts it is
 * given.
 */
package com.ibm.watson.dsm.services.dataHandler;

import com.ibm.watson.dsm.DSMException;

public class AbstractRepositoryCleanupPolicy implements IRepositoryCleanupPolicy {

    @Override
    public int execute(int maxCount, int currentCount) throws DSMException {
        return 0;
    }


}
