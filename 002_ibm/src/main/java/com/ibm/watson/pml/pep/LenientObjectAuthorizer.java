package com.ibm.watson.pml.pep;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.pdp.IPolicyEvaluator;
import com.ibm.watson.pml.pdp.LenientAuthorizer;

/**
 * This class objectifies the {@link LenientAuthorizer} by making it a drop-in
 * replacement for a {@link AuthorizingObjectPEP}.
 * <p>
 * A single {@link LenientAuthorizer} object is instanced when this type of PEP is
 * constructed.
 */
public class LenientObjectAuthorizer
    extends AuthorizingObjectPEP
{
    /**
     * Each constructor creates its own LenientAuthorizer from dflt; the authorizer is never shared
     * between PEPs.
     */
    public LenientObjectAuthorizer(IPolicyEvaluator pe, String pepName,
                                   String envName, String desc,
                                   AttributeList attrs,
                                   boolean dflt)
    {
        super(pe, pepName, envName, desc, attrs,
              new LenientAuthorizer(dflt));
    }

    public LenientObjectAuthorizer(String pepName,
                                   String envName, String desc,
                                   AttributeList attrs,
                                   boolean dflt)
        throws PMLException
    {
        super(pepName, envName, desc, attrs,
              new LenientAuthorizer(dflt));
    }

    public LenientObjectAuthorizer(IPolicyEvaluator pe, String pepName,
                                   boolean dflt)
    {
        // Description, environment and attributes are left null; ObjectPEP replaces null
        // attributes with an empty list.
        super(pe, pepName, null, null, null,
              new LenientAuthorizer(dflt));
    }

    public LenientObjectAuthorizer(String pepName, boolean dflt)
        throws PMLException
    {
        // Uses the singleton policy evaluator through the matching AuthorizingObjectPEP
        // constructor.
        this(pepName, null, null, null, dflt);
    }
}
