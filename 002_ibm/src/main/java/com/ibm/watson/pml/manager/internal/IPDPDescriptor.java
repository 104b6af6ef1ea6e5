package com.ibm.watson.pml.manager.internal;

import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.pep.IPEPDescriptor;

import java.io.Serializable;
import java.util.List;

/**
 * Describes a PDP by its address and the PEPs associated with it.
 */
public interface IPDPDescriptor extends Serializable {
    
    /**
     * Used for identification only; the cluster routes calls by descriptor object, not by address.
     */
    public String getAddress(); 
    
    public List<IPEPDescriptor> getPEP() throws PMLException; 
}
