package com.ibm.watson.pml.repository.mixed;

import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.policy.IPolicy;
import com.ibm.watson.pml.repository.IPolicyRepository;

/**
 * PolicyRepository Variant that introduces the capability of operating on repositories that may not be writable, or only
 * be writable to a certain extent.
 *
 */
public interface IMixedAccessPolicyRepository extends IPolicyRepository, IMixedAccessRepository<IPolicy, PMLException> {

}
