/*
 * Routes each clustered operation to the per-PDP policy manager that the subclass's
 * getPolicyManager returns, and translates between deployed IDs (a PDP plus a repository ID) and
 * the plain repository IDs that the per-PDP manager understands. Results of deploying and listing
 * are wrapped with the PDP they came from. Array operations first check whether every ID names the
 * same PDP object; if so they make one batch call on that PDP's manager, otherwise they make one
 * call per ID. No state is kept here, so all state lives in the delegated managers.
 */
package com.ibm.watson.pml.manager.internal;

import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.manager.IPolicyManager;
import com.ibm.watson.pml.policy.IPolicy;
import com.ibm.watson.pml.repository.IRepositoryEntryID;

public abstract class AbstractClusteredPolicyManager implements IClusteredPolicyManager {
    
    public IDeployedPolicyID[] deployPolicies(IPDPDescriptor pdp, IPolicy[] policies, boolean activated) throws PMLException {
        IPolicyManager mgr = getPolicyManager(pdp);
        // A null or empty ID array from the manager comes back as null, not as an empty array.
        return convertIDs(pdp, mgr.deployPolicies(policies, activated));
    }
    
    public IDeployedPolicyID deployPolicy(IPDPDescriptor pdp, IPolicy policy, boolean activated) throws PMLException {
        IPolicyManager mgr = getPolicyManager(pdp);
        return convertID(pdp, mgr.deployPolicy(policy, activated));
    }
    
    public IPolicy[] getPolicies(IDeployedPolicyID[] ids) throws PMLException {
        // Policies are fetched one at a time, so the IDs may span PDPs, and the result always has
        // ids.length entries in input order.
        IPolicy[] policies = new IPolicy[ids.length];
        IPolicyManager mgr;
        // This one-element array is reused for every lookup, and only element 0 of each result is
        // read.
        IRepositoryEntryID[] repids = new IRepositoryEntryID[1];
        IPolicy[] tmp;
        IPDPDescriptor pdp;
        for (int i = 0; i < ids.length; i++) {
            pdp = ids[i].getPDP();
            mgr = getPolicyManager(pdp);
            repids[0] = ids[i].getRepositoryID();
            tmp = mgr.getPolicies(repids);
            if (tmp != null) {
                policies[i] = tmp[0]; 
            } else {
                // A null result from the manager leaves a null slot at this index rather than
                // shortening the output.
                policies[i] = null;
            }
        }        
        return policies; 
    }
    
    public IDeployedPolicyID[] getPolicies(IPDPDescriptor pdp) throws PMLException {
        IPolicyManager mgr = getPolicyManager(pdp);
        IRepositoryEntryID[] ids = mgr.getAllPolicyIDs();
        return convertIDs(pdp, ids);
    }
    
    /**
     * Wraps ids[i] as a DeployedPolicyID of pdp at the same index, so later calls route back to
     * the same manager; null or empty input gives null.
     */
    private IDeployedPolicyID[] convertIDs(IPDPDescriptor pdp, IRepositoryEntryID[] ids) {
        if (ids == null || ids.length == 0)
            return null;
        IDeployedPolicyID[] dpids = new IDeployedPolicyID[ids.length];
        for (int i = 0; i < ids.length; i++)
            dpids[i] = new DeployedPolicyID(pdp, ids[i]);
        return dpids;
    }

    private IDeployedPolicyID convertID(IPDPDescriptor pdp, IRepositoryEntryID id) {
        if (id == null)
            return null;
        IDeployedPolicyID dpid = new DeployedPolicyID(pdp, id);
        return dpid;
    }

    /**
     * Strips the PDP and keeps only the repository IDs, which is the form a single manager's batch
     * calls take.
     */
    private IRepositoryEntryID[] convertIDs(IDeployedPolicyID[] ids) {
        if (ids == null || ids.length == 0)
            return null;
        IRepositoryEntryID[] repids = new IRepositoryEntryID[ids.length];
        for (int i = 0; i < ids.length; i++)
            repids[i] = ids[i].getRepositoryID();
        return repids;
    }
    
    public boolean isActive(IDeployedPolicyID id) throws PMLException {
        IPolicyManager mgr = getPolicyManager(id.getPDP());
        return mgr.isActive(id.getRepositoryID());
    }
    
    /**
     * PDPs are compared by reference, not by equals, so two equal descriptor objects count as
     * different PDPs. A null array counts as single-PDP, and an empty array counts as mixed so it
     * takes the per-ID path.
     */
    private boolean isSinglePDP(IDeployedPolicyID[] ids) {
        if (ids == null)
            return true;
        if (ids.length == 0)
            return false;
        IPDPDescriptor pdp = ids[0].getPDP();
        for (int i = 0; i < ids.length; i++) 
            if (pdp != ids[i].getPDP()) 
                return false;
        return true;
    }
    
    public boolean[] isActive(IDeployedPolicyID[] ids) throws PMLException {
        if (ids == null) 
            throw new PMLException("null array of policy ids not allowed");
        boolean[] r;
        // An empty array is not single-PDP, so it takes the loop and yields an empty result
        // instead of reading ids[0].
        boolean homogenous = isSinglePDP(ids);
        if (!homogenous) {
            r = new boolean[ids.length];
            for (int i = 0; i < ids.length; i++) {
                r[i] = isActive(ids[i]);
            }
            return r;
        }
        // All IDs share this PDP, so one batch call on its manager answers for the whole array.
        IPolicyManager mgr = getPolicyManager(ids[0].getPDP());
        r = mgr.isActive(convertIDs(ids));
        return r;
    }
    
    public boolean setActive(IDeployedPolicyID[] ids, boolean newActivation) throws PMLException {
        if (ids == null)
            return true;
        boolean r = true;
        // For an empty array the loop runs zero times and true is returned.
        boolean homogenous = isSinglePDP(ids);
        if (!homogenous) {
            for (int i = 0; i < ids.length; i++) {
                // Every ID is updated even after one call returns false.
                r = setActive(ids[i], newActivation) && r;
            }
            return r;
        }
        IPolicyManager mgr = getPolicyManager(ids[0].getPDP());
        // On the batch path the result is whatever that one manager reports for the whole set.
        r = mgr.setActive(convertIDs(ids), newActivation);
        return r;
    }
    
    public boolean setActive(IDeployedPolicyID id, boolean newActivation) throws PMLException {
        IPolicyManager mgr = getPolicyManager(id.getPDP());
        return mgr.setActive(id.getRepositoryID(), newActivation);
    }
    
    public boolean removePolicy(IDeployedPolicyID id) throws PMLException {
        IPDPDescriptor pdp = id.getPDP();
        IPolicyManager mgr = getPolicyManager(pdp);
        IRepositoryEntryID repid = id.getRepositoryID();
        // The manager's result is returned as is.
        return mgr.removePolicy(repid);
    }
    
    public boolean removePolicies(IDeployedPolicyID[] ids) throws PMLException {
        if (ids == null)
            return true;
        boolean r = true;
        boolean homogenous = isSinglePDP(ids);
        if (!homogenous) {
            for (int i = 0; i < ids.length; i++) {
                // As in setActive, every ID is removed even after one call returns false.
                r = removePolicy(ids[i]) && r;
            }
            return r;
        }
        IPolicyManager mgr = getPolicyManager(ids[0].getPDP());
        r = mgr.removePolicies(convertIDs(ids));
        return r;
    }
    
    /**
     * Every public method resolves its manager here, so the subclass decides how a descriptor maps
     * to a manager.
     */
    protected abstract IPolicyManager getPolicyManager(IPDPDescriptor pdp) throws PMLException;
}
