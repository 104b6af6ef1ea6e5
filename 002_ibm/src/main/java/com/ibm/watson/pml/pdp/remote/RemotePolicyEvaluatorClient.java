/*
 * Implements IPolicyEvaluator on the client by forwarding each call to an IRemotePolicyEvaluator.
 * Registrations come back as PEPRegistration objects that carry the server's descriptor id and
 * this client, so later evaluate and deregister calls send only that id. Evaluation contexts are
 * EvaluationContext objects wrapping the int id from beginEvaluations, and the context methods
 * accept only that class. Remote exceptions are wrapped in PMLException or
 * PolicyEvaluationException, except in isConnected and finalize.
 */
package com.ibm.watson.pml.pdp.remote;

import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.pdp.IEvaluationContext;
import com.ibm.watson.pml.pdp.IEvaluationResultsCombiner;
import com.ibm.watson.pml.pdp.IPEPRegistration;
import com.ibm.watson.pml.pdp.IPolicyEvaluator;
import com.ibm.watson.pml.pdp.PolicyEvaluationException;
import com.ibm.watson.pml.pdp.internal.PEPRegistration;
import com.ibm.watson.pml.pep.IPEPDescriptor;
import com.ibm.watson.pml.repository.IRepositoryEntryID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemotePolicyEvaluatorClient implements IPolicyEvaluator {
    
    /**
     * Held as a raw type, so its declared exception erases to Exception and each call is caught as
     * Exception.
     */
    IRemotePolicyEvaluator remoteEvaluator;
    
    
    public RemotePolicyEvaluatorClient(IRemotePolicyEvaluator rpe) {
        super();
        this.remoteEvaluator = rpe;
    }

    /**
     * Only the descriptor id crosses to the server, which looks up the registration it stored
     * itself.
     */
    public boolean deregister(IPEPRegistration pepReg) throws PMLException {
        try {
            IRepositoryEntryID id = pepReg.getRegisteredDescriptorID();
            return remoteEvaluator.deregister(id);
        } catch (Exception e1) {
            throw new PMLException("Remote deregistration",e1);
        }
       
    }

    /**
     * The instances are copied into a HashMap because the id-based remote evaluate takes a
     * HashMap, not a Map; a null map fails in putAll and is reported as RUNTIME_ERROR.
     */
    public boolean evaluate(IPEPRegistration pepReg, Map instances)
        throws PolicyEvaluationException {
        try {
            IRepositoryEntryID id = pepReg.getRegisteredDescriptorID();
            HashMap hmap = new HashMap();
            hmap.putAll(instances);
            return remoteEvaluator.evaluate(id, hmap);      
        } catch (Exception e) {
            throw new PolicyEvaluationException("Remote evaluation",PolicyEvaluationException.Reason.RUNTIME_ERROR,e);
        }
    }

    /**
     * Copies the instances into an ArrayList, a serializable list type, before the remote call; as
     * with the map form, any failure becomes RUNTIME_ERROR.
     */
    public boolean evaluate(IPEPRegistration pepReg, List instances)
        throws PolicyEvaluationException {
        try {
            IRepositoryEntryID id = pepReg.getRegisteredDescriptorID();
            ArrayList alist = new ArrayList();
            alist.addAll(instances);
            return remoteEvaluator.evaluate(id, alist);      
        } catch (Exception e) {
            throw new PolicyEvaluationException("Remote evaluation",PolicyEvaluationException.Reason.RUNTIME_ERROR,e);
        }
    }

    /**
     * The returned registration is built locally from the descriptor, the server's id, this client
     * and the combiner; the server keeps its own registration under the same id.
     */
    public IPEPRegistration registerPEP(IPEPDescriptor pep,
            IEvaluationResultsCombiner combiner)
        throws PMLException {
        try {
            IRepositoryEntryID id = remoteEvaluator.registerPEP(pep, combiner);
            return new PEPRegistration(pep, id, this, combiner);
        } catch (Exception e) {
            throw new PMLException("Remote registration",e);
        } 
    }

    public IPEPRegistration registerPEP(IPEPDescriptor pep)
        throws PMLException {
            return registerPEP(pep,null);
    }
    public void connect() throws PMLException {
        try {
            remoteEvaluator.connect();
        } catch (Exception e) {
            throw new PMLException("Remote connect",e);
        }
    }
    public void disconnect() throws PMLException {
        try {
            remoteEvaluator.disconnect();
        } catch (Exception e) {
            throw new PMLException("Remote disconnect",e);
        }
    }
    
    /**
     * Asks the remote side to disconnect when this client is finalized.
     */
    public void finalize() {
        try {
            disconnect();
        } catch (PMLException e) {
            // nothing much we can do
        }
    }

    /**
     * Any remote failure reads as not connected instead of being thrown.
     */
    public boolean isConnected() {
        try {
            return remoteEvaluator.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Only contexts made by getEvaluationContext carry a server context id, so other
     * implementations are rejected before any remote call; the instances are sent unchanged,
     * without a copy.
     */
    public boolean evaluate(IEvaluationContext context, Map instances)
        throws PolicyEvaluationException {
        if (!(context instanceof EvaluationContext)) {
            throw new PolicyEvaluationException("Incorrect IEvaluationContext implementation",
                    PolicyEvaluationException.Reason.RUNTIME_ERROR);
        }
        EvaluationContext ec = (EvaluationContext)context;
        try {
            return remoteEvaluator.evaluate(ec.getContextID(), instances);      
        } catch (Exception e) {
            throw new PolicyEvaluationException("Remote evaluation failed",PolicyEvaluationException.Reason.RUNTIME_ERROR,e);
        }
    }

    /**
     * Same type check and forwarding as the Map form, for list instances.
     */
    public boolean evaluate(IEvaluationContext context, List instances)
        throws PolicyEvaluationException {
        if (!(context instanceof EvaluationContext)) {
            throw new PolicyEvaluationException("Incorrect IEvaluationContext implementation",
                    PolicyEvaluationException.Reason.RUNTIME_ERROR);
        }
        EvaluationContext ec = (EvaluationContext)context;
        try {
            return remoteEvaluator.evaluate(ec.getContextID(), instances);      
        } catch (Exception e) {
            throw new PolicyEvaluationException("Remote evaluation failed",PolicyEvaluationException.Reason.RUNTIME_ERROR,e);
        }
    }
    
    /**
     * The server stores a context under a new id, and that id is wrapped here with the
     * registration. Example: if the server returns 4, later evaluations send 4 and release sends
     * endEvaluations(4).
     */
    public IEvaluationContext getEvaluationContext(IPEPRegistration pepReg)
    throws PMLException {
    int id;
    try {
        id = remoteEvaluator.beginEvaluations(pepReg);
    } catch (Exception e) {
        throw new PMLException("Remote context acquisition failed",e);
    }
    return new EvaluationContext(pepReg,id);
    }


    
    /**
     * Ends the server-side session for this context's id, after which the server holds no context
     * for it; a failure here is reported as a PolicyEvaluationException, like an evaluation
     * failure.
     */
    public void releaseEvaluationContext(IEvaluationContext context)
    throws PMLException {
        if (!(context instanceof EvaluationContext)) {
            throw new PolicyEvaluationException("Incorrect IEvaluationContext implementation",
                    PolicyEvaluationException.Reason.RUNTIME_ERROR);
        }
        EvaluationContext ec = (EvaluationContext)context;
        try {
            remoteEvaluator.endEvaluations(ec.getContextID());      
        } catch (Exception e) {
            throw new PolicyEvaluationException("Remote evaluation failed",PolicyEvaluationException.Reason.RUNTIME_ERROR,e);
        }

    }
}
