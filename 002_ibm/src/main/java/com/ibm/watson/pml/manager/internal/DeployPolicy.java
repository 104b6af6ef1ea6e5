/*
 * Command-line driver that builds a one-PDP cluster around a new decision point and reads policies
 * from DeployPolicy.spl in the working directory. It deploys them, activated, to each PDP of the
 * cluster and prints every deployed policy with its activation state. A read failure prints a
 * stack trace and ends main, and the stream is closed in either case.
 */
package com.ibm.watson.pml.manager.internal;

import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.manager.IPolicyManager;
import com.ibm.watson.pml.manager.PDPPolicyManager;
import com.ibm.watson.pml.pdp.PolicyDecisionPoint;
import com.ibm.watson.pml.policy.IPolicy;
import com.ibm.watson.pml.policy.JSONPolicyReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the policies in DeployPolicy.spl and deploys them, activated, to every PDP
 * of a clustered policy manager.
 */
public class DeployPolicy {

    public DeployPolicy() {        
    }
    
    public IClusteredPolicyManager getPolicyManager() {
        // Each call builds a new decision point and manager, so nothing is shared between calls.
        IPolicyManager mgr = new PDPPolicyManager(new PolicyDecisionPoint());
        return new ClusteredPolicyManager(mgr);
    }

    public static void main(String[] args) throws FileNotFoundException {
        DeployPolicy               dp = new DeployPolicy();
        IClusteredPolicyManager    pMgr = dp.getPolicyManager();
        File                       f = new File("DeployPolicy.spl");
        FileInputStream            fis = new FileInputStream(f);
        JSONPolicyReader               reader = new JSONPolicyReader();
        IPolicy[]                  policies = null;
        
        try {
            policies = reader.read(fis);
        } catch (PMLException e) {
            e.printStackTrace();
            return ;
        } finally {
            // This also runs after a read failure, before the early return takes effect.
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            if (policies != null) {
                IPDPDescriptor[] pdp = pMgr.getPDP();
                if (pdp != null)
                    for (int i = 0; i < pdp.length; i++) {
                        // The returned IDs carry pdp[i], so the follow-up lookups route back to
                        // the same PDP.
                        IDeployedPolicyID[] ids = pMgr.deployPolicies(pdp[i], policies, true);
                        // Report what the PDP now holds.
                        IPolicy[] deployed = pMgr.getPolicies(ids);
                        // These IDs all share one descriptor object, so isActive makes a single
                        // batch call.
                        boolean[] active = pMgr.isActive(ids);
                        for (int j = 0; j < deployed.length; j++)
                            System.out.println("PDP " + i + ": " + deployed[j] + (active[j] ? " active" : " inactive"));
                    }
            }
        } catch (PMLException e) {
            e.printStackTrace();
        }
    }
}
