/*
 * Server side of remote policy evaluation: it wraps a local IPolicyDecisionPoint and answers calls
 * addressed either by a PEP's repository id or by an int context id. registerPEP stores the PDP's
 * registration under its descriptor id, so later evaluate and deregister calls can find it.
 * beginEvaluations stores a PDP evaluation context under a fresh counter value until
 * endEvaluations drops it. Library failures are turned into the transport exception type E through
 * the subclass's newException, except in finalizer, which prints them.
 */
package com.ibm.watson.pml.pdp.remote;

import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.pdp.IEvaluationContext;
import com.ibm.watson.pml.pdp.IEvaluationResultsCombiner;
import com.ibm.watson.pml.pdp.IPEPRegistration;
import com.ibm.watson.pml.pdp.IPolicyDecisionPoint;
import com.ibm.watson.pml.pdp.PolicyEvaluationException;
import com.ibm.watson.pml.pep.IPEPDescriptor;
import com.ibm.watson.pml.repository.IRepositoryEntryID;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractPolicyEvaluatorServer<E extends Exception> implements IRemotePolicyEvaluator<E> {

    /**
     * The local decision point that calls are delegated to; it is set once by the constructor.
     */
    IPolicyDecisionPoint pdp;
    /**
     * Plain HashMap; every access goes through the helpers below, which synchronize on the map,
     * as contextMap does by being a Hashtable.
     */
    HashMap<IRepositoryEntryID, IPEPRegistration> pepRegistrations = new HashMap<IRepositoryEntryID, IPEPRegistration>();
    /**
     * Maps ids handed out by beginEvaluations to live PDP contexts; Hashtable's own
     * synchronization covers concurrent begin, evaluate and end calls.
     */
    private Hashtable<Integer, IEvaluationContext> contextMap = new Hashtable<Integer, IEvaluationContext>(); 
    /**
     * Source of context ids: incrementAndGet makes the first id 1, then 2, and so on, unique as
     * long as the int counter does not wrap.
     */
    private AtomicInteger contextID = new AtomicInteger(0);
    

    public AbstractPolicyEvaluatorServer(IPolicyDecisionPoint pdp) throws PMLException {
        super();
        this.pdp = pdp;
    }

    /**
     * Looks the id up under the map lock, then throws PMLException outside the lock when nothing
     * is registered, so callers never get a null registration.
     */
    protected IPEPRegistration getRegistration(IRepositoryEntryID pepID)
        throws PMLException {
        IPEPRegistration reg;
        synchronized (pepRegistrations) {
            reg = pepRegistrations.get(pepID);
        }
        if ( reg == null ) {
            throw new PMLException("Could not find PEP registration for id "+pepID);
        }
        return reg;
    }
    
    protected void putRegistration(IRepositoryEntryID id, IPEPRegistration reg) {
        synchronized (pepRegistrations) {
            pepRegistrations.put(id, reg);
        }
    }


    protected void removeRegistration(IRepositoryEntryID id) {
        synchronized (pepRegistrations) {
            pepRegistrations.remove(id);
        }
    }
    
    /**
     * The local entry is removed before the PDP is told, so after this call the id no longer
     * resolves here whether or not pdp.deregister succeeds; an unknown id fails in getRegistration
     * and comes back as E.
     */
    public boolean deregister(IRepositoryEntryID pepID)
        throws E {
        try {
            IPEPRegistration reg = getRegistration(pepID);
            removeRegistration(pepID);
            return pdp.deregister(reg);
        } catch (PMLException e) {
            throw newException("Deregistering PEP id",e);
        }
    }

    /**
     * Evaluation goes through the stored registration rather than the PDP directly; both failure
     * kinds keep their own message when wrapped in E.
     */
    public boolean evaluate(IRepositoryEntryID pepID, HashMap instances)
        throws E {
        try {
            IPEPRegistration reg = getRegistration(pepID);
            return reg.evaluate(instances);
        } catch (PolicyEvaluationException e) {
            throw newException(e.getMessage(), e);
        } catch (PMLException e) {
            throw newException(e.getMessage(), e);
        }
    }

    public boolean evaluate(IRepositoryEntryID pepID, List instances) throws E {
        try {
            IPEPRegistration reg = getRegistration(pepID);
            return reg.evaluate(instances);
        } catch (PolicyEvaluationException e) {
            throw newException(e.getMessage(), e);
        } catch (PMLException e) {
            throw newException(e.getMessage(), e);
        }
    }
    
    /**
     * The id the PDP gave the registration is both the return value and the key it is stored
     * under; registering again under the same id replaces the earlier entry.
     */
    public IRepositoryEntryID registerPEP(IPEPDescriptor pep,
            IEvaluationResultsCombiner combiner)
        throws E {
        try {
            IPEPRegistration reg = pdp.registerPEP(pep, combiner);
            IRepositoryEntryID id = reg.getRegisteredDescriptorID();
            putRegistration(id, reg);
            return id;
        } catch (PMLException e) {
            throw newException("Registering PEP", e);
        }
    }
    
    /**
     * A null combiner is passed on to the PDP as is.
     */
    public IRepositoryEntryID registerPEP(IPEPDescriptor pep)
        throws E {
        return registerPEP(pep,null);
    }
    
    /**
     * Disconnects the wrapped PDP; a failure is printed and not rethrown.
     */
    public void finalizer() {
        try {
            pdp.disconnect();
        } catch (PMLException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Subclasses build the transport-specific exception E from a message and a cause; each failing
     * remote method here throws what this returns.
     */
    @SuppressWarnings("unchecked")
    protected abstract E newException(String s, Exception e);
    
    /**
     * Connects the PDP only when it reports itself disconnected, so a second call makes no further
     * pdp.connect call.
     */
    public void connect() throws E {
        if ( !pdp.isConnected() ) {
            try {
                pdp.connect();
            } catch (PMLException e) {
                throw newException("Can't connect PDP",e);
            }
        }
    }
    
    public void disconnect() throws E {
    }

    public boolean isConnected() {
        return pdp.isConnected();
    }
    /**
     * Looks up the context stored by beginEvaluations and hands it to the PDP; the localized
     * message of a PolicyEvaluationException becomes E's message.
     */
    public boolean evaluate(int contextID, Map instances)
    throws E {
        IEvaluationContext ec = contextMap.get(contextID);
        try {
            return pdp.evaluate(ec, instances);
        } catch (PolicyEvaluationException e) {
            throw newException(e.getLocalizedMessage(),e);
        }        
    }

    public boolean evaluate(int contextID, List instances)
    throws E {
        IEvaluationContext ec = contextMap.get(contextID);
        try {
            return pdp.evaluate(ec, instances);
        } catch (PolicyEvaluationException e) {
            throw newException(e.getLocalizedMessage(),e);
        }        
    }

    /**
     * The PDP is asked for a context before an id is drawn, so a PDP failure uses no id and stores
     * nothing. Example: three calls return 1, 2 and 3, and contextMap holds all three until each
     * is ended.
     */
    public int beginEvaluations(IPEPRegistration pepReg)
    throws E {

        try {
            IEvaluationContext ec = pdp.getEvaluationContext(pepReg);
            int id = contextID.incrementAndGet();
            contextMap.put(id, ec);
            return id;
        } catch (PMLException e) {
            throw newException("Can't get a context",e);
        }
    }

    /**
     * Removing an unknown or already ended id does nothing.
     */
    public void endEvaluations(int contextID)
    throws E {
        contextMap.remove(contextID);
    }
}
