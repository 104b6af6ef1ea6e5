/*
 * Client-side handle for an evaluation session: it pairs a PEP registration with the int id the
 * server issued, and the client reads that id back to address the context the server stores.
 */
package com.ibm.watson.pml.pdp.remote;

import com.ibm.watson.pml.pdp.IEvaluationContext;
import com.ibm.watson.pml.pdp.IEvaluationResultsCombiner;
import com.ibm.watson.pml.pdp.IPEPRegistration;

class EvaluationContext implements IEvaluationContext {
    IPEPRegistration pep;
    int contextID;
    
    public EvaluationContext(IPEPRegistration pepReg, int id) {
        this.pep = pepReg;
        this.contextID = id;
    }
    
    public IPEPRegistration getPEPRegistration() {
        return pep;
    }

    public int getContextID() {
        return contextID;
    }
    
    public IEvaluationResultsCombiner getResultsCombiner() {
        return pep.getRegisteredCombiner();
    }

}
