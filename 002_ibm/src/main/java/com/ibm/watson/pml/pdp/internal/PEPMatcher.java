/*
 * Selects, from a policy repository's active policies, those that apply to a given PEP descriptor.
 * Each candidate goes through matchPEP, which applies three filters in order: policy type, shared
 * attributes, then instance data. The first failure rejects the policy and logs the reason at
 * FINEST. The instance filter requires every instance a policy names to be found among the PEP's
 * runtime instances by alias and class. Both public entry points return null, not an empty list,
 * when nothing matches.
 */
package com.ibm.watson.pml.pdp.internal;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.pep.IPEPDescriptor;
import com.ibm.watson.pml.policy.IInstanceDescriptor;
import com.ibm.watson.pml.policy.IPolicy;
import com.ibm.watson.pml.policy.PolicyTypeEnum;
import com.ibm.watson.pml.repository.IPolicyRepository;
import com.ibm.watson.pml.repository.IRepositoryEntryID;
import com.ibm.watson.pml.util.ClassUtilities;
import com.ibm.watson.pml.util.PMLUtilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

/**
 * PEPMatcher
 *
 * This component is used to query the Repository for applicable 
 * policies based on the PEP type, the PEP attributes and the PEP 
 * instances (DATA) that occur in the policy. This performs the role 
 * of matching the type and alias of each instance required by a policy
 * against the type and alias of the runtime instances of the PEP itself.
 *  
 */
public class PEPMatcher
{
    /**
     * Linear search of the PEP instances for one whose class matches the required class and whose
     * name equals the required name. With dynamic naming the name test is skipped, so any instance
     * of a matching class qualifies. Matches are not consumed, so one PEP instance can satisfy
     * several required instances.
     */
    private static boolean containsInstance(List<IInstanceDescriptor> pepInstances, 
            IInstanceDescriptor instanceDescriptor,
            boolean usesDynInstanceNaming) 
            throws        ClassNotFoundException
    {            
        String    instanceName  = instanceDescriptor.getInstanceName();
        Class     instanceClass = instanceDescriptor.getInstanceClass();
        IInstanceDescriptor instD;
        
        Iterator<IInstanceDescriptor> iter = pepInstances.iterator();
        // Two copies of the same search. This one runs only when FINEST is enabled and also logs
        // near misses where just the alias or just the type matched. It checks types with
        // ClassUtilities, while the quiet branch uses PMLUtilities.
        if (PDP.logger.isLoggable(Level.FINEST))
        {
        	while (iter.hasNext())
        	{
        		instD = iter.next();
        		boolean aliasMatch = usesDynInstanceNaming ||
        				instD.getInstanceName().equals(instanceName);
        		boolean typeMatch = ClassUtilities.classMatch(instanceClass, 
        				instD.getInstanceClass());
        		if  (aliasMatch && typeMatch)
        		{
        			return true;
        		}
        		else if (aliasMatch && !typeMatch)
        		{
        			PDP.logger.finest("Got an alias match on " + instanceName + instanceClass 
        					+ " type does not match " + instD.getClassName() + ". Continuing search.");
        		} else if (typeMatch ) {
        			PDP.logger.finest("Got a type match on " + instanceClass + " but aliases ",
        					instanceName + " and " + instD.getInstanceName()
        					+ " do not match. Continuing search.");
        		}
        	}
        	return false;      	        	
        } else { // if finest not loggable
        	// Short-circuits, so the class check runs only after the alias has matched.
        	while (iter.hasNext())
        	{
        		instD = iter.next();
        		boolean aliasMatch = usesDynInstanceNaming ||
        				instD.getInstanceName().equals(instanceName);
        		if (aliasMatch && 
        				PMLUtilities.classMatch(instanceClass, instD.getInstanceClass()))
        		{
        			return true;
        		}
        	}
        	return false;
        }
    }
    
    private static boolean instanceMatch(IPEPDescriptor pep,
                                          IPolicy     policy)
                                              throws PMLException
    {
        // A null array is treated as a broken policy and rejected. An empty array reaches the loop
        // below unchanged and matches any PEP that has at least one runtime instance.
        IInstanceDescriptor[] requiredInstances = policy.getRequiredInstances();
        if (requiredInstances == null) {
	    PDP.logger.finest(policy, " does not have ANY instance (parse error?)");
            return false;
        }

        List<IInstanceDescriptor> pepInstances = pep.getRuntimeInstances();

        // A PEP without runtime instances matches no policy, even one that requires none.
        if (pepInstances == null || pepInstances.size() == 0) {
            return false;
        }

        // Early rejection by count, e.g. a policy requiring 3 instances against a PEP offering 2.
        // Which instances actually match is decided per required instance below.
        if (requiredInstances.length > pepInstances.size()) {
	    PDP.logger.finest(policy, " requires more instance data than provided by the PEP");
            return false;
        }
        
        // Read once so every required instance is tested under the same naming rule.
        boolean usesDynInstanceNaming = pep.usesDynamicInstanceNaming();
        
        // every instance required by the policy must be provided by the PEP
        for (int i=0; i<requiredInstances.length; i++) {
            try {
                if (!containsInstance(pepInstances, requiredInstances[i], 
                                      usesDynInstanceNaming)) {
                    PDP.logger.finest(pep, " does not have required instance (", 
                                        requiredInstances[i],
                                        ") for policy: ",
                                        policy);
                    return false;
                }
            } catch (ClassNotFoundException e) {
                PDP.logger.info("Could not load class for instance ", 
                                    requiredInstances[i],
                                    ". Skipping policy ",
                                    policy);
                return false;
            }
        }

        return true;
    }

    private static boolean matchPEP(IPEPDescriptor pep,
                                     IPolicy        policy)
                                         throws PMLException
    {
        // check policy type
        PolicyTypeEnum pepType = pep.getType();
        // An UNSPECIFIED PEP type accepts any policy type. Otherwise the types must be equal, so a
        // PEP with a concrete type rejects a policy whose type is UNSPECIFIED.
        if ( pepType != PolicyTypeEnum.UNSPECIFIED ) {
            PolicyTypeEnum policyType = policy.getType();
            // the policy type can be UNSPECIFIED
            if ( pepType != policyType ) {
            	PDP.logger.finest(pep, " failed type match on ", policy);
                return false;
            }
        }

        AttributeList policyAttr = policy.getAttributes();
        
        // Attributes are compared only when both sides have some. A policy with no attributes, or
        // a PEP with none, skips this filter; otherwise isIntersectionEqual decides.
        if (policyAttr != null && policyAttr.size() > 0) {
            AttributeList pepAttr = pep.getAttributes();
            
            if (pepAttr != null && pepAttr.size() > 0) {
                if ( ! policyAttr.isIntersectionEqual(pepAttr) ) {
                	PDP.logger.finest(pep, " failed attribute match on ", policy);
                    return false;
                }
            }
        }
        
        // Reached only after the type and attribute filters have passed.
        if (!instanceMatch(pep, policy)) {
        	PDP.logger.finest(pep, " failed instance match on ", policy);
            return false;
        }

	PDP.logger.finest(pep, " matched ", policy);
        return true;
    }
    
    /**
     * Variant that fetches the active entry IDs first and then loads all their policies in a
     * single get call.
     */
    public static List<IPolicy> getApplicablePolicies2(IPolicyRepository repository,
            IPEPDescriptor    pep) 
            throws PMLException {
    	PDP.logger.fine("Selecting policies for PEP: ", pep);

    	ArrayList<IPolicy> matches = null;

    	IRepositoryEntryID[] ids = repository.getActive();
    	if (ids == null) {
    		PDP.logger.fine("No active policies found");
    	} else {
    		IPolicy[] policies = repository.get(ids);
    		if (policies != null) {
    			// Indexes policies with ids.length, relying on get returning one policy per ID in
    			// the same order. A null policy array yields no matches.
    			for (int i = 0; i < ids.length; i++) {
    				IPolicy p = policies[i];
    				if (matchPEP( pep, p )) {
    					if (matches == null) {
    						matches = new ArrayList<IPolicy>();
    					}
    					matches.add(p);
    					PDP.logger.finer("Adding policy: ",p);
    				}
    			}
    		}
    	}
    	// Guarded so the count message is only built when FINE logging is on.
    	if (PDP.logger.isLoggable(Level.FINE)) {
    		PDP.logger.fine("Found " + (matches == null ? 0 : matches.size()), " policies for PEP ", pep);
    	}
    	return matches;
    }
    
    /**
     * Walks the repository's active policies through activeIteration and keeps, in iteration
     * order, those for which matchPEP succeeds.
     */
    public static List<IPolicy> getApplicablePolicies(IPolicyRepository repository,
                                                       IPEPDescriptor    pep) 
                                                           throws PMLException
    {
    	PDP.logger.fine("Selecting policies for PEP: ", pep);

    	ArrayList<IPolicy> matches = null;

    	Iterator<IPolicy> iter = repository.activeIteration();
    	// The outer check gives the empty case its own log line; otherwise the loop alone would
    	// handle it.
    	if (iter.hasNext())
    	{
    		while (iter.hasNext())
    		{
    			IPolicy p = iter.next();
    			if (matchPEP( pep, p ))
    			{
    				if (matches == null)
    				{
    					matches = new ArrayList<IPolicy>();
    				}
    				matches.add(p);
    				PDP.logger.finer("Adding policy: ",p);
    			}
    		}
    	} else {
    		PDP.logger.fine("No active policies found");
    	}
    	if (PDP.logger.isLoggable(Level.FINE)) {
    		PDP.logger.fine("Found " + (matches == null ? 0 : matches.size()), " policies for PEP ", pep);
    	}
    	return matches;
    }

}
