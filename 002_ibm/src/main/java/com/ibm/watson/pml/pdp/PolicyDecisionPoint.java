package com.ibm.watson.pml.pdp;

import com.ibm.arena.common.attrs.Attribute;
import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.arena.common.attrs.StringAttribute;
import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.pdp.internal.EvaluationContext;
import com.ibm.watson.pml.pdp.internal.PDP;
import com.ibm.watson.pml.pdp.internal.PDPCleanupHelper;
import com.ibm.watson.pml.pdp.internal.PEPRegistration;
import com.ibm.watson.pml.pep.IPEPDescriptor;
import com.ibm.watson.pml.policy.IInstanceDescriptor;
import com.ibm.watson.pml.policy.IPolicy;
import com.ibm.watson.pml.repository.IPEPRepository;
import com.ibm.watson.pml.repository.IPolicyRepository;
import com.ibm.watson.pml.repository.IRepositoryEntryID;
import com.ibm.watson.pml.repository.PolicyRepositoryProxy;
import com.ibm.watson.pml.repository.irepository.PEPRepository;
import com.ibm.watson.pml.repository.irepository.PolicyRepository;
import com.ibm.watson.pml.util.ClassUtilities;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * The reference implementation of the policy decision point- the entry point 
 * for accessing Policy Modeling Language policy processing functionality.
 * <p>
 * The reference implementation keeps policies and PEP's in the given
 * repositories.
 */
public class PolicyDecisionPoint extends PolicyRepositoryProxy implements
        IPolicyDecisionPoint {

    // The PEP registry.
    protected IPEPRepository pepRepository;

    protected PolicyFinder policyFinder;
    
    /**
     * Tags PEP attributes and drops the PEP registrations when this PDP is finalized.
     */
    protected PDPCleanupHelper pdpCleanupHelper = new PDPCleanupHelper();

    transient IEvaluationResultsCombiner nullCombiner = new NullConditionCombiner();
    /** The name of the system attribute set by the PDP with the PEP name: "pep-name"*/
    public static final String PEP_NAME_ATTRIBUTE = "pep-name";
    
    /** The name of the system attribute set by the PDP with the PEP environment name: "pep-environment"*/
    public static final String PEP_ENV_ATTRIBUTE = "pep-environment";
    
    //these are the default cache sizes
    protected final static int DEFAULT_PEP_CACHE_SIZE = 25;


    
    /**
     * Creates a new reference PDP using new default policy and PEP repositories.
     */
    public PolicyDecisionPoint() {
        this(new PolicyRepository(), new PEPRepository());
    }
    
    /**
     * Creates a new PDP using the given repositories and the default cache size.
     */
    public PolicyDecisionPoint(IPolicyRepository policies, IPEPRepository peps) {
        this(policies, peps, DEFAULT_PEP_CACHE_SIZE);
    }

    /**
     * Creates a new PDP using the given policy repository, PEP repository and
     * policy cache size.
     */
    public PolicyDecisionPoint(IPolicyRepository policies, IPEPRepository peps,
            int cacheSize) {
        super(policies);
        
        this.pepRepository = peps;
        // cacheSize is passed to the PolicyFinder, which locates the policies that apply to a PEP.
        this.policyFinder = new PolicyFinder(this, cacheSize);
        // Paired with deregisterPDP in finalize().
        this.pdpCleanupHelper.registerPDP(peps);
    }
    
    public void connect() throws PMLException {
        pepRepository.connect();
        super.connect();
    }

    public void disconnect() throws PMLException {
        pepRepository.disconnect();
        super.disconnect();
    }

    public boolean isConnected() {
        if (pepRepository.isConnected() && super.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * See also the evaluate(IEvaluationContext, List) method
     * documented in {@link IPolicyEvaluator}.
     */
    public boolean evaluate(IEvaluationContext context, List instances) throws PolicyEvaluationException {
        return evaluate(context, null, instances);
    }

    /**
     * For outside API use. See also the evaluate(IEvaluationContext, Map) method
     * documented in {@link IPolicyEvaluator}
     */
    public boolean evaluate(IPEPRegistration pep, Map instances) throws PolicyEvaluationException {
        IEvaluationContext ec;
        boolean r;
        try {
            ec = this.getEvaluationContext(pep);
        } catch (PMLException e) {
            throw new PolicyEvaluationException("Trouble getting an evaluation context",
                    PolicyEvaluationException.Reason.INDETERMINATE, e);
        }
        // Calls before the release: if evaluation throws, the context is not released, which is
        // harmless here because releaseEvaluationContext does nothing.
        r = this.evaluate(ec, instances);
        try {
            this.releaseEvaluationContext(ec);
        } catch (PMLException e) {
            throw new PolicyEvaluationException("Trouble releasing evaluation context",
                    PolicyEvaluationException.Reason.INDETERMINATE, e);            
        }
        return r;
    }
    
    /**
     * For outside API use. See also the evaluate(IEvaluationContext, List) method
     * documented in {@link IPolicyEvaluator}.
     */
    public boolean evaluate(IPEPRegistration pep, List instances) throws PolicyEvaluationException {
        IEvaluationContext ec;
        boolean r;
        try {
            ec = this.getEvaluationContext(pep);
        } catch (PMLException e) {
            throw new PolicyEvaluationException("Trouble getting an evaluation context",
                    PolicyEvaluationException.Reason.INDETERMINATE, e);
        }
        r = this.evaluate(ec, instances);
        try {
            this.releaseEvaluationContext(ec);
        } catch (PMLException e) {
            throw new PolicyEvaluationException("Trouble releasing evaluation context",
                    PolicyEvaluationException.Reason.INDETERMINATE, e);
        }
        return r;        
    }
    
    public boolean evaluate(IEvaluationContext context, Map instances) throws PolicyEvaluationException {
        return evaluate(context, instances, null);
    }
    
    /**
     * Evaluates the context's policies on either the instance map or, if that
     * is null, on the instance list, and combines the results.
     */
    private boolean evaluate(IEvaluationContext context, Map instanceMap, List instanceList) throws PolicyEvaluationException {
        // Checked once per call so that log arguments are not built for each policy when FINE is
        // off.
        boolean isLogging = PDP.logger.isLoggable(Level.FINE);

        // only contexts created by this PDP are accepted
        if (!(context instanceof EvaluationContext)) {
            // The casts below need the PDP's own context type, since it holds the policies and the
            // combiner.
            throw new PolicyEvaluationException(
                        "Expecting "+IEvaluationContext.class.getName() + " implentation",
                        PolicyEvaluationException.Reason.RUNTIME_ERROR);
        }
        
        EvaluationContext ctx = (EvaluationContext)context;
        
        IPEPRegistration pep = ctx.getPEPRegistration();
        if (isLogging) {
            PDP.logger.finest("Evaluation requested by ", pep, " on ", instanceMap == null ? instanceList : instanceMap);
        }
        
        IEvaluationResultsCombiner combiner = ctx.getResultsCombiner();
        
        if (combiner == null) {
            // A PEP registered without a combiner gets one that accepts everything and always
            // returns true.
            combiner = new NullConditionCombiner();
        }

        if (isLogging) {
            PDP.logger.finest("Using combiner ", combiner);
        }

        // remember that no matter what combining algorithm was chosen, we always
        // start and end an evaluation block for cleanliness
        combiner.beginPolicyEvaluation();

        List<IPolicy> policies = ctx.getPolicies();
        
        if (policies != null) {
            Iterator<IPolicy> iter = policies.iterator();
            while (iter.hasNext()) {
                IPolicy p = iter.next();

                try {
                    if (isLogging) {
                        PDP.logger.finer("Evaluating policy: ", p);
                        PDP.logger.finest("   Policy String: ", p.getPolicyString());
                    }
                    Map evalInstances;
                    if (instanceMap == null) {
                        // With no map, the list is matched by type again for each policy, because
                        // different policies require different instances.
                        evalInstances = mapInstances(p, instanceList, ctx);
                    } else {
                        evalInstances = instanceMap;
                    }
                    
                    IEvaluationResult er = p.evaluate(evalInstances);
                    // A null result is skipped, and doNextPolicy is not consulted for it.
                    if (er != null) {
                        boolean r = combiner.addResult(er);
                        if (isLogging) {
                            PDP.logger.finer("Adding evaluation result ", er, ". combined result is now ", r);
                        }
                        if (!combiner.doNextPolicy()) {
                            if (isLogging) {
                                PDP.logger.finer("Combiner terminating evaluation of remaining policies");
                            }
                            break;
                        }
                    }
                } catch (Exception e) {
                    PDP.logger.finer("Exception evaluating policy :", e.getMessage());
                    // We stop evaluating this PEP's policies if anything goes south,
                    // and throw the error
                    combiner.endPolicyEvaluation();
                    if (e instanceof PolicyEvaluationException) {
                        throw (PolicyEvaluationException)e;
                    } else {
                        throw new PolicyEvaluationException("Evaluation error", PolicyEvaluationException.Reason.RUNTIME_ERROR, e);
                    }
                }
            }
        }
        
        combiner.endPolicyEvaluation();
        
        boolean r;
        // A null policy list counts as "nothing to evaluate" and uses the default result. An empty
        // list takes the getFinalResult path instead.
        if (policies == null) {
            r = combiner.getDefaultResult();
            if (isLogging) {
                PDP.logger.finer("Returning combiner's default value ", r);
            }
        } else {
            r = combiner.getFinalResult();
            if (isLogging) {
                PDP.logger.finer("Returning combiner's combined result ", r);
            }
        }
        
        return r;
    }
 
    /**
     * Maps each required instance name to a distinct list element of a matching class. For
     * example, two required instances of the same type take the first two matching elements in
     * list order.
     */
    private Map mapInstances(IPolicy policy, List instances, EvaluationContext ctx) throws PolicyEvaluationException {
        IInstanceDescriptor[] requiredInstances = policy.getRequiredInstances();
        if (requiredInstances == null) {
            // A policy with no required instances is evaluated on an empty map.
            return new HashMap();
        }
        
        // The list is copied because matched entries are nulled out, and each call works on its
        // own copy.
        Object[] instanceArray = new Object[instances.size()];
        instances.toArray(instanceArray);
        
        HashMap mapped = new HashMap();
        
        // map each required instance name to a supplied instance of a matching class
        for (int i=0; i<requiredInstances.length; i++) {
            Object instance = findAndRemoveInstance(instanceArray, requiredInstances[i]);
            if (instance == null) {
                // Any required instance without a match makes the whole evaluation fail.
                throw new PolicyEvaluationException("Could not find instance to statisfy: "+requiredInstances[i],
                        PolicyEvaluationException.Reason.RUNTIME_ERROR);
            }
            mapped.put(requiredInstances[i].getInstanceName(), instance);
        }
        
        return mapped;
    }
    
 
    /**
     * Removes the PEP's descriptor from the PEP repository.
     */
    public boolean deregister(IPEPRegistration rec) throws PMLException {
        
        if (rec instanceof PEPRegistration) {
            PEPRegistration rm = (PEPRegistration)rec;
            IRepositoryEntryID id = rm.getRegisteredDescriptorID();
            // Returns false when the ID is not in the repository, so a second deregister of the
            // same PEP is reported as false.
            if (pepRepository.get(id) == null) {
                // we didn't have that key
                return false;
            } else {
                pepRepository.remove(id);
            }
            // Reads back after removal and reports success only if the entry is really gone.
            Object o = pepRepository.get(id);
            if (o == null) {
                return true;
            } else {
                return false;
            }
        } else {
            // this doesn't look like what we returned from a registration
            return false;
        }
    }
    
    public IPEPRegistration registerPEP(IPEPDescriptor pep,
            IEvaluationResultsCombiner combiner) throws PMLException {
        PEPRegistration registration;

        // A null attribute list is passed when the PEP already supplies pep-name or
        // pep-environment.
        IRepositoryEntryID id = pepRepository.put(pep, pepAttributes(pep));
        if (combiner == null) {
            registration = new PEPRegistration(pep, id, this);
        } else {
            registration = new PEPRegistration(pep, id, this, combiner);
        }
        
        return registration;
    }
    
    public IPEPRegistration registerPEP(IPEPDescriptor pep) throws PMLException {
        return registerPEP(pep, null);
    }
    
    protected void finalize() throws Throwable
    {
        try { 
            // Cleanup failures are ignored so that super.finalize() still runs in the finally
            // block.
            pdpCleanupHelper.deregisterPDP(pepRepository);
        } catch (Exception e) {
            // just ignore, we did our best to cleanup
            return;
        } finally {
            super.finalize();
        }
        
    }
    
    private AttributeList pepAttributes(IPEPDescriptor pep) {
        AttributeList existingAttributes = pep.getAttributes();
        
        Attribute nameAttribute =
            existingAttributes == null ? null : existingAttributes.getAttribute(PEP_NAME_ATTRIBUTE);
        Attribute envAttribute =
            existingAttributes == null ? null : existingAttributes.getAttribute(PEP_ENV_ATTRIBUTE);
        
        // If either system attribute is already present, no system attributes are added, including
        // the missing one.
        if (nameAttribute != null || envAttribute != null) {
            // the system attributes were already set by the application
            return null;
        }
        
        AttributeList attrs = new AttributeList();
        if (existingAttributes != null) {
            attrs.mergeAttributes(existingAttributes);
        } 
        
        // Always true at this point, since a non-null nameAttribute returns earlier.
        if (nameAttribute == null) {
            attrs.add(new StringAttribute(PEP_NAME_ATTRIBUTE, pep.getName()));
        }
        
        String env = pep.getEnvironmentName();
        if (env != null) {
            if (envAttribute == null) {
                attrs.add(new StringAttribute(PEP_ENV_ATTRIBUTE, pep.getEnvironmentName()));
            }
        }
        
        pdpCleanupHelper.addTags(attrs);
        
        return attrs;
    }

    /**
     * Clears the PDP, deleting all policies and PEP's from the engine
     * as well as from the backing stores
     */
    public void clear() throws PMLException {
        super.clear();
        pepRepository.clear();
    }
    
    public IPEPDescriptor[] getPEP() throws PMLException {
        IRepositoryEntryID[] ids = pepRepository.getAllIDs();
        if (ids == null || ids.length == 0) {
            // Returns null rather than an empty array when there are no PEPs.
            return null;
        }
        IPEPDescriptor[] peps = pepRepository.get(ids);
        return peps;
    }

    public int pepCount() {
        return pepRepository.itemCount();
    }

    /**
     * Collects the policies applicable to the PEP into a new context.
     */
    public IEvaluationContext getEvaluationContext(IPEPRegistration pep) throws PMLException {
        PDP.logger.finest("Context requested by ", pep);

        // A null list here means there are no policies, and evaluation then uses the combiner's
        // default.
        List<IPolicy> policies = policyFinder.getApplicablePolicies(pep.getRegisteredDescriptor());
        
        if (PDP.logger.isLoggable(Level.FINEST)) {
            if (policies == null) {
                PDP.logger.finest("Found no policies to evaluate");
            } else {
                PDP.logger.finest("Found ", policies.size(), " to evaluate");
            }
        }
        
        return new EvaluationContext(pep, policies); 
    }
    
     /**
      * Nothing to release in this implementation.
      */
     public void releaseEvaluationContext(IEvaluationContext context) throws PMLException {
         
     }


     private boolean validateInstances(IPEPDescriptor pep, Map instances) {
         // if no instances are defined, we should just return true
         List<IInstanceDescriptor> registeredInstances = pep.getRuntimeInstances();
         if (registeredInstances.size() == 0) {
             return true;
         } 
         
         // dynamically named instances can not be validated
         if (pep.usesDynamicInstanceNaming()) {
             // Fails as soon as any runtime instances are declared, because names assigned at
             // runtime cannot be checked against the descriptors.
             return false;
         }
         
         // make sure there is an object mapped to each name with the right type
         Iterator<IInstanceDescriptor> iter = registeredInstances.iterator();
         while (iter.hasNext()) {
             IInstanceDescriptor id = iter.next();
             Object instance = instances.get(id.getInstanceName());
             if (instance == null) {
                 return false;
             } else {
                 Class mapClass = instance.getClass();
                 try {
                     if (!ClassUtilities.classMatch(id.getInstanceClass(), mapClass)) {
                         return false;
                     }
                 } catch (ClassNotFoundException e) {
                     return false;
                }
             }
         }
         
         return true;
     }
     
     
     private boolean validateInstances(IPEPDescriptor pep, List instanceList) {
         // if no instances are defined, we should just return true
         List<IInstanceDescriptor> registeredInstances = pep.getRuntimeInstances();
         if (registeredInstances.size() == 0) {
             return true;
         } 
         
         Object[] instances = new Object[instanceList.size()];
         instanceList.toArray(instances);
         
         Iterator<IInstanceDescriptor> iter = registeredInstances.iterator();
         while (iter.hasNext()) {
             Object instance;
             IInstanceDescriptor id = iter.next();
             
             instance = findAndRemoveInstance(instances, id);             
             if (instance == null) {
                 return false;
             }
         }
         
         return true;
     }


     /**
      * Returns the first non-null element whose class matches, nulling its slot so it can't be
      * matched twice. An unloadable descriptor class gives null.
      */
     private static Object findAndRemoveInstance(Object[] instances, IInstanceDescriptor lhsInstance) {
         Class lhsClass;
         try {
            lhsClass = lhsInstance.getInstanceClass();
         } catch (ClassNotFoundException e1) {
             return null;
         }
         
         for (int i=0; i<instances.length; i++) {
             if (instances[i] == null) {
                 continue;
             }
             Class instanceClass = instances[i].getClass();
             try {
                 if (ClassUtilities.classMatch(lhsClass, instanceClass)) {
                     Object tmp = instances[i];
                     instances[i] = null;
                     return tmp;
                 }
             } catch (ClassNotFoundException e){ 
                 continue;
             }
         }
         return null;
     }

}
