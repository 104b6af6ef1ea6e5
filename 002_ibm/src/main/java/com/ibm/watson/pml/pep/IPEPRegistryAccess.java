/*
 * Read access to registered enforcement point descriptors and their count.
 */
package com.ibm.watson.pml.pep;

import com.ibm.watson.pml.PMLException;

public interface IPEPRegistryAccess
{
    public abstract IPEPDescriptor[] getPEP()
        throws PMLException;

    public abstract int pepCount();
}
