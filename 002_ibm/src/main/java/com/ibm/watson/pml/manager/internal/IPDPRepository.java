package com.ibm.watson.pml.manager.internal;

import com.ibm.watson.pml.repository.IPMLRepository;

/**
 * Extension of IPMLRepository to define the required operations for a repository of PDPs assuming the item is a PDP descriptor (IPDPDescriptor).
 * 
 *
 */

public interface IPDPRepository extends IPMLRepository<IPDPDescriptor> {

}
