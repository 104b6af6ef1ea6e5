package com.ibm.watson.pml.pdp;

import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.pep.IPEPDescriptor;
import com.ibm.watson.pml.repository.IRepositoryEntryID;

import java.util.List;
import java.util.Map;

/**
 * Represents the information registered to a policy decision point by a
 * policy enforcement point.
 * <p>
 * The PEP holds an IPEPRegistration which it uses to reference its policy
 * evaluation requests to the PDP.
 */
public interface IPEPRegistration {

    /**
     * Retrieves the descriptor that was registered by this PEP.
     */
    public IPEPDescriptor getRegisteredDescriptor();

    /**
     * Retrieves the ID of the descriptor that was registered by this PEP.
     */
    public IRepositoryEntryID getRegisteredDescriptorID();

    
    /**
     * Retrieves the combiner registered for this PEP.
     */
    public IEvaluationResultsCombiner getRegisteredCombiner();

    
    /**
     * Evaluates the applicable policies and combines the results.
     * 
     * @param instances The named instances we should evaluate policies on
     * 
     * @throws PolicyEvaluationException Indicates the evaluation of the policy
     *      could not be performed.
     */
    boolean evaluate(Map instances) throws PolicyEvaluationException;
    
    /**
     * Evaluates the applicable policies and combines the results.
     * 
     * @param instanceList A List of instances we should evaluate policies on. Instances
     *      are matched to the instances required by each policy by type.
     * 
     * @throws PolicyEvaluationException Indicates the evaluation of the policy
     *      could not be performed.
     */
    boolean evaluate(List instanceList) throws PolicyEvaluationException;


    /**
     * Begin a block of evaluations.
     * <p>
     * The returned context is supplied to the evaluate(IEvaluationContext, ...)
     * methods and must be handed back to {@link #endEvaluations}.
     * 
     * @see IEvaluationContext
     */
    IEvaluationContext beginEvaluations() throws PMLException;

    /**
     * End a block of evaluations.
     * 
     * PEP's must call this method after they have finished
     * using IEvaluationContext to do evaluations.
     */
    void endEvaluations(IEvaluationContext context) throws PMLException;
    
    /**
     * Evaluates the policies within a block of evaluations (via
     * beginEvaluations()/endEvaluations()).
     * 
     * @param context The context of the evaluations, which was returned by beginEvaluations().
     * @param instances The named instances we should evaluate policies on.
     * @return The combined evaluation result
     * 
     * @throws PolicyEvaluationException Indicates the evaluation of the policy
     *      could not be performed.
     */
    
    boolean evaluate(IEvaluationContext context, Map instances) throws PolicyEvaluationException;

    
    /**
     * Evaluates the policies within a block of evaluations (via
     * beginEvaluations()/endEvaluations()).
     *  
     * @param context The context of the evaluations, which was returned by beginEvaluations().
     * @param instances A List of instances we should evaluate policies on. Instances
     *      are matched to the instances required by each policy by type.
     * @return The combined evaluation result
     * 
     * @throws PolicyEvaluationException Indicates the evaluation of the policy
     *      could not be performed.
     */
    boolean evaluate(IEvaluationContext context, List instances) throws PolicyEvaluationException;

}
