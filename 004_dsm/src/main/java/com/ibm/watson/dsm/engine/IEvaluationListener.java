package com.ibm.watson.dsm.engine;

/**
 * Callback registered on an IRuleEngine to observe state before and after each evaluation.
 */
public interface IEvaluationListener {

    /**
     * Called each time an engine completes an evaluation.
     * @param engine rule engine
     * @param origTuples original tuple state
     * @param newTuples new tuple state
     * @param tag tag given when the listener was added
     */
    public void endEvaluation(IRuleEngine engine, TupleState origTuples, TupleState newTuples, Object tag);    
    
}
