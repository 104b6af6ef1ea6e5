package com.ibm.watson.pml.manager.internal;

import com.ibm.watson.pml.repository.IRepositoryEntryID;

/**
 * Extends the ID of a policy within a single repository (managed by this cluster)
 * by adding a "location" or "policy source" identifier.
 *
 * Perhaps this logically belongs with the repository constructs elsewhere,
 * belongs with the cluster PolicyManager implementation, or is added in a separate
 * layer that does not yet exist?
 *
 */

public interface IDeployedPolicyID {

    /**
     * Identifies which PDP's repository the ID refers to. Cluster code compares it by reference.
     */
    public IPDPDescriptor getPDP();

    /**
     * Valid only within the repository of the PDP returned by getPDP.
     */
    public IRepositoryEntryID getRepositoryID();
}
