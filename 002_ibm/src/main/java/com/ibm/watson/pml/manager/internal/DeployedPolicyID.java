/*
 * Pairs a PDP descriptor with a repository entry ID, so that a policy ID also says which PDP's
 * repository it belongs to; both are stored as given and returned by the getters.
 */
package com.ibm.watson.pml.manager.internal;

import com.ibm.watson.pml.repository.IRepositoryEntryID;

public class DeployedPolicyID implements IDeployedPolicyID {

    private static final long serialVersionUID = -2775995345434987242L;

    IPDPDescriptor pdp;
    IRepositoryEntryID id;
    
    public DeployedPolicyID(IPDPDescriptor pdp, IRepositoryEntryID id) {
        this.pdp = pdp;
        this.id = id;
    }
    
    public IPDPDescriptor getPDP() {
        return pdp;
    }

    public IRepositoryEntryID getRepositoryID() {
        return id;
    }
}
