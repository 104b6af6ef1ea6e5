package com.ibm.watson.pml.repository.mixed;

import com.ibm.watson.pml.repository.IRepositoryEntryID;
import com.ibm.watson.pml.repository.ITypedRepository;

/**
 * Repository Variant that introduces the capability of operating on repositories that may not be writable, or only be
 * writable to a certain extent.
 *
 * @param T
 *            - PML Item Type handled in this Repository
 * @param E
 *            - Exception Type
 */
public interface IMixedAccessRepository<T, E extends Exception> extends ITypedRepository<T, E> {

    /**
     * Determines whether the given id refers to a readonly entry within the Repository.
     *
     */
    public boolean isReadOnly(IRepositoryEntryID id);

    /**
     * Determines whether the given ids refer to readonly entries within the Repository.
     *
     * @return boolean array where each element states the read-only state of the corresponding input array element
     */
    public boolean[] isReadOnly(IRepositoryEntryID[] id);

    /**
     * Clears the repository entries without clearing any entries the repository represents for read only access.
     */
    @Override
    public void clear() throws E;

}
