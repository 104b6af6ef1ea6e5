package com.ibm.watson.pml.pdp.remote;

import com.ibm.watson.pml.pdp.IEvaluationResultsCombiner;
import com.ibm.watson.pml.pdp.IPEPRegistration;
import com.ibm.watson.pml.pep.IPEPDescriptor;
import com.ibm.watson.pml.repository.IRepositoryEntryID;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Remote view of a policy evaluator. It is a Remote interface because RMI calls only methods
 * declared by one. PEPs are addressed by repository id, and context sessions by
 * int ids from beginEvaluations.
 */
public interface IRemotePolicyEvaluator<E extends Exception> extends java.rmi.Remote {

    /**
     * Takes a concrete HashMap, not Map, so implementations get a known serializable type.
     */
    public boolean evaluate(IRepositoryEntryID pepID, HashMap instances) throws E;

    public boolean evaluate(IRepositoryEntryID pepID, List instances) throws E;

    public boolean deregister(IRepositoryEntryID pepID)
        throws E;

    public IRepositoryEntryID registerPEP(IPEPDescriptor pep, IEvaluationResultsCombiner combiner) throws E;
    public IRepositoryEntryID registerPEP(IPEPDescriptor pep) throws E;
    public void connect() throws E;
    
    public void disconnect() throws E;
    
    /**
     * Throws E like every other method, as RMI requires of a remote method.
     */
    public boolean isConnected() throws E;

    /**
     * The returned id stays valid until endEvaluations is called with it.
     */
    public int beginEvaluations(IPEPRegistration pepReg) throws E;

    public boolean evaluate(int contextID, Map instances) throws E;

    public void endEvaluations(int contextID) throws E;

    public boolean evaluate(int contextID, List instances) throws E;
}
