package com.ibm.watson.pml.policy;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.watson.pml.util.INamedSet;

import java.io.Serializable;

/**
 *
 * A <code>PolicySet</code> is a labeled group of policies.
 * @see IPolicy
 * 
 *
 */
public interface IPolicySet extends Serializable, INamedSet<IPolicy>, Cloneable {

    /** return the pointer to an AttibuteSet's list of name-value pairs
     * 
     * @return
     */
    public AttributeList getAttributes();
    
    /** 
     * Iterates over all policies calling clone() on them, and returns a 
     * new PolicySet containing all the cloned policies.
     * 
     */
    @Override
    public Object clone() throws CloneNotSupportedException;
}
