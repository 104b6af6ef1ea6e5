package com.ibm.watson.pml.repository.mixed;

import com.ibm.watson.pml.repository.IRepositoryEntryID;

/**
 * RepositoryEntryID Variant, used on MixedAccessDualRepositories.
 *
 */
interface IRWFlaggedRepositoryEntryID extends IRepositoryEntryID {

    /**
     * @return - whether the represented item refers to a read-only Repository Entry
     */
    boolean isReadOnly();

}
