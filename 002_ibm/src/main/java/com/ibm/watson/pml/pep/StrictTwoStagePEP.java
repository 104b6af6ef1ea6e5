package com.ibm.watson.pml.pep;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.pdp.IPolicyEvaluator;
import com.ibm.watson.pml.pdp.StrictAuthorizer;

/**
 *  A strict TwoStagePEP
 */
public class StrictTwoStagePEP extends TwoStagePEP implements IObjectPEP {
    
    /**
     * @param pe
     * @param name
     * @param env
     * @param desc
     * @param attr
     * @param dflt
     */
    public StrictTwoStagePEP(IPolicyEvaluator pe, String name, String env, String desc,
            AttributeList attr, boolean dflt /*strict*/) {
        // The strict flag only selects the default of the StrictAuthorizer; both stages receive
        // the same name, env, desc and attributes.
        super(pe, name, env, desc, attr,
                new StrictAuthorizer(dflt));
    }

    /** convenience constructor for embedded PEP
     * 
     * @param pe
     * @param name
     * @param dflt
     */
    public StrictTwoStagePEP(IPolicyEvaluator pe, String name, boolean dflt) {
        this(pe, name, null, null, null, dflt);
    }
    
    /** Standard PEP using the default factory and the given name
     * 
     * @param name
     * @throws PMLException
     */
    public StrictTwoStagePEP(String name, boolean dflt) throws PMLException {
        // Goes through the two-argument TwoStagePEP constructor, so env, description and
        // attributes are null.
        super(name, new StrictAuthorizer(dflt));
    }
    
    /** convenience constructor for Remote PEP
     * 
     * @param name
     * @throws PMLException
     */
    public StrictTwoStagePEP(String name, AttributeList attr, boolean dflt) throws PMLException {
        // Remote form: only the attributes are passed; env and description stay null.
        super(name, attr, new StrictAuthorizer(dflt));
    }

}
