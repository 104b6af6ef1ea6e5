package com.ibm.watson.pml.pep;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.pdp.IPolicyEvaluator;
import com.ibm.watson.pml.pdp.StrictAuthorizer;

/**
 *  A strict AuthorizingObjectPEP
 */
public class StrictObjectAuthorizer extends AuthorizingObjectPEP{

    /**
     * @param pepName
     * @param envName
     * @param desc
     * @param attrs
     * @param dflt
     * @throws PMLException
     */
    public StrictObjectAuthorizer(String pepName, String envName, String desc,
            AttributeList attrs, boolean dflt) throws PMLException {
        // Every evaluation is combined by a StrictAuthorizer built from dflt, so callers never
        // pick the combiner.
        super(pepName, envName, desc, attrs,
                    new StrictAuthorizer(dflt));
    }
    
    /**
     * Unlike the other constructors, this one declares no PMLException because the caller supplies
     * the evaluator.
     */
    public StrictObjectAuthorizer(IPolicyEvaluator pe, String pepName, String envName, String desc,
            AttributeList attrs, boolean dflt) {
        super(pe, pepName, envName, desc, attrs,
                    new StrictAuthorizer(dflt));
    }
    
    /** construct a pep with only a name
     * 
     * @param pepName
     * @param dflt
     * @throws PMLException
     */
    public StrictObjectAuthorizer(String pepName, boolean dflt) throws PMLException {
        // Description, environment and attributes are left null for the superclass to handle.
        this(pepName, null, null, null, dflt);
    }
    
    /** a PEP constructed with the given Policy evaluator
     * 
     * @param pe
     * @param pepName
     * @param dflt
     * @throws PMLException
     */
    public StrictObjectAuthorizer(IPolicyEvaluator pe, String pepName, boolean dflt) throws PMLException {
        // Embedded form: the given evaluator is used in place of a default factory.
        this(pe, pepName, null, null, null, dflt);
    }
}
