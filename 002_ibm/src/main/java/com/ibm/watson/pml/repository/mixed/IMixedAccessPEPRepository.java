package com.ibm.watson.pml.repository.mixed;

import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.pep.IPEPDescriptor;
import com.ibm.watson.pml.repository.IPEPRepository;

/**
 * PEP Repository Variant that introduces the capability of operating on repositories that may not be writable, or only
 * be writable to a certain extent.
 *
 */
public interface IMixedAccessPEPRepository extends IPEPRepository, IMixedAccessRepository<IPEPDescriptor, PMLException> {

}
