/*
 * Wraps a fixed array of per-PDP policy managers and hands out descriptors that carry their
 * manager inside them, so the inherited routing recovers the manager just by reading the
 * descriptor. A constructor fills the manager array once. getPDP builds fresh descriptors on each
 * call, so the reference comparison in isSinglePDP treats descriptors from different getPDP calls
 * as different PDPs even when they wrap the same manager.
 */
package com.ibm.watson.pml.manager.internal;

import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.manager.IPolicyManager;
import com.ibm.watson.pml.pep.IPEPDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to manage a collection (cluster?) of PDPs by delegating to PolicyManagers, each
 * of which belongs to a single PDP.
 * <P>
 * Currently implemented as a facade for a collection of policy managers, and implementation 
 * for policy processing is outside the scope of this class.    
 */
public class ClusteredPolicyManager extends AbstractClusteredPolicyManager implements IClusteredPolicyManager {
    
    protected IPolicyManager[] policyManagers = null;
    
    public ClusteredPolicyManager(IPolicyManager pdp) {
        if (pdp == null)
            throw new RuntimeException("null pdp provided to constructor");
        policyManagers = new IPolicyManager[] {pdp};
    }
    
    public ClusteredPolicyManager(IPolicyManager[] pdp) {
        if (pdp == null || pdp.length == 0)
            throw new RuntimeException("no pdps provided to constructor");
        // Elements are copied one by one, so later changes to the caller's array do not affect
        // this cluster; individual elements are not checked for null.
        policyManagers = new IPolicyManager[pdp.length];
        for (int i = 0; i < pdp.length; i++)
            policyManagers[i] = pdp[i];
    }
    
    @Override
    protected IPolicyManager getPolicyManager(IPDPDescriptor pdp) throws PMLException {
        // Only descriptors made by getPDP work here; any other IPDPDescriptor implementation makes
        // this cast throw ClassCastException.
        return ((ClusteringPDPDescriptor)pdp).policyManager;
    }

    public IPDPDescriptor[] getPDP() throws PMLException {
        IPDPDescriptor[] pdpDesc = new IPDPDescriptor[policyManagers.length];
        for (int i = 0; i < policyManagers.length; i++)
            pdpDesc[i] = new ClusteringPDPDescriptor("localhost:" + i, policyManagers[i]);
        return pdpDesc;
    }
    
    
    
    private static class ClusteringPDPDescriptor implements IPDPDescriptor {
        private static final long serialVersionUID = 7255374419914667470L;
        
        String address;
        IPolicyManager policyManager;
        
        ClusteringPDPDescriptor(String addr, IPolicyManager mgr) {
            address = addr;
            policyManager = mgr;
        }
        
        public String getAddress() {
            return address;
        }
        
        public List<IPEPDescriptor> getPEP() throws PMLException {
            IPEPDescriptor[] peps = policyManager.getPEP();
            // When there are no PEPs, null is returned rather than an empty list.
            if (peps == null || peps.length == 0)
                return null;
            List<IPEPDescriptor> pepList = new ArrayList<IPEPDescriptor>(peps.length);
            for (int i = 0; i < peps.length; i++)
                pepList.add(peps[i]);
            return pepList;
        }
    }
}
