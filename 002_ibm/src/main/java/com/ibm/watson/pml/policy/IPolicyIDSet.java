package com.ibm.watson.pml.policy;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.watson.pml.repository.IRepositoryEntryID;
import com.ibm.watson.pml.util.INamedSet;

import java.io.Serializable;

/**
 * A PolicyIDSet is a convenient way to move around a set of policies.
 * @see IPolicySet
 *
 */
public interface IPolicyIDSet  extends Serializable, INamedSet<IRepositoryEntryID> {
    
    /** return the pointer to an AttibuteSet's list of name-value pairs
     * 
     * @return
     */
    public AttributeList getAttributes();
}
