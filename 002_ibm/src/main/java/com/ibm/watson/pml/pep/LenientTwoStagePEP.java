/*
 * Builds two-stage enforcement points whose authorizer is a new LenientAuthorizer, created from
 * the dflt flag each time one is constructed.
 */
package com.ibm.watson.pml.pep;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.pdp.IPolicyEvaluator;
import com.ibm.watson.pml.pdp.LenientAuthorizer;

/**
 * This class makes a {@link LenientAuthorizer} act like a {@link TwoStagePEP}.
 */
public class LenientTwoStagePEP
    extends TwoStagePEP
    implements IObjectPEP
{

    public LenientTwoStagePEP(IPolicyEvaluator pe, String name, String env,
                              String desc, AttributeList attr, boolean dflt)
    {
        super(pe, name, env, desc, attr,
              new LenientAuthorizer(dflt));
    }

    /**
     * Passes nulls for environment, description and attributes to the full constructor.
     */
    public LenientTwoStagePEP(IPolicyEvaluator pe, String name, boolean dflt)
    {
        this(pe, name, null, null, null, dflt);
    }

    /**
     * Uses TwoStagePEP's name-and-authorizer constructor, which can throw PMLException, instead of
     * taking an evaluator.
     */
    public LenientTwoStagePEP(String name, boolean dflt)
        throws PMLException
    {
        super(name, new LenientAuthorizer(dflt));
    }
}
