package com.ibm.watson.pml.pdp;

import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.pep.IPEPDescriptor;

import java.util.List;
import java.util.Map;

/**
 * A client entry point for registering PEP's and evaluating policies.
 * <p>
 * Policy evaluations must be requested by a registered PEP. The requesting PEP
 * holds an {@link IPEPRegistration} object which is used to reference the 
 * registered state of the PEP.
 */
public interface IPolicyEvaluator {
    
    /**
     * Must succeed before evaluations that depend on the backing repositories.
     */
    public void connect() throws PMLException;

    public void disconnect() throws PMLException;
    
    public boolean isConnected();


    /**
     * Registers a PEP with the PDP.
     */
    public IPEPRegistration registerPEP(IPEPDescriptor pep) throws PMLException;

    /**
     * Registers a PEP with the PDP, using the given combiner for its evaluations.
     * 
     * @see IEvaluationResultsCombiner
     */
    public IPEPRegistration registerPEP(IPEPDescriptor peps, IEvaluationResultsCombiner combiner) throws PMLException;
    
    /**
     * Deregisters a PEP.
     * 
     * @return true If PEP was deregistered, false, otherwise. 
     */
    public boolean deregister(IPEPRegistration rec) throws PMLException;

    
    /************************************************************************************
     * Policy evaluation methods.
     ************************************************************************************/
        
    /**
     * Evaluates the policies applicable to the given PEP on the given instances
     * and returns the combined result.
     * 
     * @param rec The PEP registration returned from the PDP upon registration.
     * @param instances The named instances corresponding to the evaluation request.
     */
    public boolean evaluate(IPEPRegistration rec, Map instances) throws PolicyEvaluationException;

    /**
     * Instances are matched to each policy's required instances by type, not by name.
     */
    public boolean evaluate(IPEPRegistration rec, List instanceList) throws PolicyEvaluationException;
        
    
    /**
     * The returned context must be handed back to releaseEvaluationContext once the caller is done
     * with it.
     */
    public IEvaluationContext getEvaluationContext(IPEPRegistration rec) throws PMLException;
    
    public void releaseEvaluationContext(IEvaluationContext context) throws PMLException;


    
    /**
     * Evaluates the policies held by the given context on the given instances
     * and returns the combined result.
     * 
     * @param sess The context obtained with {@link #getEvaluationContext}.
     * @param instances The named instances corresponding to the evaluation request.
     */
    public boolean evaluate(IEvaluationContext sess, Map instances) throws PolicyEvaluationException;
    public boolean evaluate(IEvaluationContext sess, List instanceList) throws PolicyEvaluationException;
        
        

}
