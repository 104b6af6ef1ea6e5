package com.ibm.watson.pml.policy;

/**
 * Enumeration of policy types
 */
public enum PolicyTypeEnum {
    /**
     * UNSPECIFIED means no type; JSONPolicyWriter leaves the type key out for it.
     */
    UNSPECIFIED, AUTHORIZATION, OBLIGATION
};
