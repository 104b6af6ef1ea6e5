/*
 * Stores PDP descriptors through the named-item repository proxy, and each constructor passes its
 * arguments straight to the superclass. It adds only what the proxy needs: a typed array factory,
 * an item name, and the attributes to store.
 */
package com.ibm.watson.pml.manager.internal;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.arena.repository.IRepository;
import com.ibm.watson.pml.repository.irepository.AbstractNamedItemRepositoryProxy;

import java.io.File;

/**
 * Implementation of <code>IPDPRepository</code>
 * 
 *
 */
class PDPRepository extends AbstractNamedItemRepositoryProxy<IPDPDescriptor> implements IPDPRepository {

    public PDPRepository(IRepository rep) {
        super(rep);
    }
    
    public PDPRepository(File path, String prefix) {
        super(path, prefix);
    }
    
    /**
     * Start of <code>AbstractNamedItemRepositoryProxy</code> overrides
     */
    
    public PDPRepository() {
        super();
    }
    
    /**
     * @see com.ibm.watson.pml.repository.AbstractItemRepositoryProxy#getItemAttributesToStore(Object)
     */
    protected AttributeList getItemAttributesToStore(IPDPDescriptor policy) {
        // No attributes are added beyond those the superclass supplies.
        AttributeList attrs = super.getItemAttributesToStore(policy);        
        return attrs;
    }
    
    
    /**
     * @See AbstractItemRepositoryProxy#newItemArray(int)
     */
    protected IPDPDescriptor[] newItemArray(int length) {
        // The generic superclass cannot create an array from its type parameter alone, so it gets
        // correctly typed IPDPDescriptor arrays from here.
        return new com.ibm.watson.pml.manager.internal.IPDPDescriptor[length];
    }
    
    
    /**
     * Return the item name -- always null but required by parent 
     * @see AbstractNamedItemRepositoryProxy#getItemName(Object)
     */
    protected String getItemName(IPDPDescriptor t) {
        return null;
    }

}
