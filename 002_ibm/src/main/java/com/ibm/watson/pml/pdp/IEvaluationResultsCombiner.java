package com.ibm.watson.pml.pdp;

import java.io.Serializable;

/**
 * Describes an interface for combining the results of evaluations.
 * <p>
 * IEvaluationResultsCombiner implementations are used as follows:
 * <p><ol>
 * <li> The {@link #beginPolicyEvaluation} method is called.
 * <li> For each policy to be evaluated...
 * <ol>
 *   <li> Perform the evaluation
 *   <li> Call the {@link #addResult} method to add the evaluation result.
 *   <li> Call the {@link #doNextPolicy} method to determine
 *          if additional policies should be evaluated. If this method
 *          returns false, we exit.
 * </ol>
 * <li> We call {@link #endPolicyEvaluation}.
 * <li> We call either {@link #getDefaultResult} (if the set of policies to
 *      evaluate was empty) or {@link #getFinalResult} to determine
 *      the combined result.
 * </ol> 
 * 
 * @see PolicyDecisionPoint
 */
public interface IEvaluationResultsCombiner extends Serializable{
    /**
     * Returns the final result.
     * 
     * Called when a complete stream of results have been added and a result should be returned.
     *  
     * @throws PolicyEvaluationException If the internal state is malformed in some way.
     */
    public boolean getFinalResult() throws PolicyEvaluationException;
    
    /**
     * Returns the default result of this combiner.
     * <p>
     * Called when there are no policies to evaluate.
     */
    public boolean getDefaultResult() throws PolicyEvaluationException;
    /**
     * Returns true if evaluation should continue with the next policy.
     * 
     * This is called immediately after each result has been added. If it returns true,
     * evaluation continues, otherwise it terminates.
     */
    public boolean doNextPolicy();
    
    /**
     * Called at the beginning of the policy evaluation for a PEP.
     * <p>
     * Called before any call to {@link #addResult}, this method signals
     * the start of evaluation. 
     */
    public void beginPolicyEvaluation();
    
    /**
     * Called at the end of the policy evaluation for a PEP.
     * <p>
     * Called when there are no more policies to evaluate, or if algorithm
     * terminated evaluation early, this method signals the end of evaluation.
     */
    public void endPolicyEvaluation();
    
    /**
     * Called each time an evaluation result is reported.
     * <p>
     * @return The combined result so far.
     */
    public boolean addResult(IEvaluationResult er);

}
