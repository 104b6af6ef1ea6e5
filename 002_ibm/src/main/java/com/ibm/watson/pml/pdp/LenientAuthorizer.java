/*
 * Lenient logical authorizer: one allow() makes the result true, which also stops further policy
 * evaluation.
 */
package com.ibm.watson.pml.pdp;

public class LenientAuthorizer extends LogicalAuthorizer implements
        IAuthorizingCombiner {

    private static final long serialVersionUID = -8236653128234612874L;

    public LenientAuthorizer(boolean dflt) {
        super(false, dflt);
    }

}
