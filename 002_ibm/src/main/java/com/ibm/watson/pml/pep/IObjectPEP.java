package com.ibm.watson.pml.pep;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.watson.pml.PMLException;

public interface IObjectPEP
{

    public abstract AttributeList getAttributes();

    public abstract void preRegister(Class... classes)
        throws PMLException;

    /**
     * Optional function to alias a class to a instance name. This eliminates the
     * requirement to use class-NAMES in policies, since default in PML is to use the
     * class name implied.
     */
    public abstract void addAlias(String alias, Class c);

    /**
     * This method provides the rendezvous point for java objects to call policy for
     * authorization decisions. All java objects in the calling argument will be provided
     * in the evaluation.
     *
     * @return The result of the policy evaluation
     * @throws PMLException
     */
    public abstract boolean evaluate(Object... objects)
        throws PMLException;

    /**
     * Reset this object, unregistering any known PEP's. This is used to allow complete
     * re-loading of objects.
     */
    public abstract void clear();

    /**
     * Marks the start of a series of evaluations. Until the matching
     * {@link #endEvaluations()} call, evaluation contexts are kept and reused, which
     * can speed up many evaluations in a row.
     *
     * @throws PMLException
     */
    public abstract void beginEvaluations()
        throws PMLException;

    /**
     * Marks the end of a series of evaluations started with {@link #beginEvaluations()}.
     * When the outermost series ends, the kept evaluation contexts are released.
     *
     * @throws PMLException
     */
    public abstract void endEvaluations()
        throws PMLException;

}
