package com.ibm.watson.pml.pdp;

import com.ibm.watson.pml.pep.IPEPRegistryAccess;
import com.ibm.watson.pml.repository.IPolicyRepository;

/**
 * The PDP stores policies, maintains the set of registered PEP's, and 
 * provides access to the evaluation functionality.  As a 
 * {@link com.ibm.watson.pml.repository.IPolicyRepository}, the PDP stores 
 * policies, and as a {@link com.ibm.watson.pml.pep.IPEPRegistryAccess}, 
 * it maintains the registry of PEP's. As an {@link IPolicyEvaluator} it
 * evaluates the policies that apply to a PEP.
 */
public interface IPolicyDecisionPoint extends IPolicyRepository, IPEPRegistryAccess, IPolicyEvaluator {

}
