package com.ibm.watson.pml.pep;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.pdp.IAuthorizingCombiner;
import com.ibm.watson.pml.pdp.IPolicyEvaluator;
import com.ibm.watson.pml.policy.types.IAuthorizer;

import java.util.List;

/**
 * This class supports using PML to provide authorization to methods in arbitrary
 * POJO objects. The enforcement point defined by this class will be an AUTHORIZATION
 * enforcement point, and the object to be authorized needs to be passed as a parameter
 * to the enforcement point's evaluate method. This class automatically provides
 * a {@link IAuthorizer Authorizer} as a parameter to the evaluate method.
 * <p>
 * The basic way of using this class is to include a parameter of the object type
 * in the enforcement call, for example:
 *
 * <pre>
 * if (pep.evaluate(object) == true) { ... </pre>
 */
public class AuthorizingObjectPEP
    extends ObjectPEP
{

    /**
     * The alias used for all instances of the authorizer object.
     */
    public static final String AUTHORIZER_ALIAS = "authorizer";

    /**
     * The combiner itself, held as the authorizer that is appended to every evaluation.
     */
    protected IAuthorizer authorizer;

    public AuthorizingObjectPEP(
                                String pepName,
                                String envName,
                                String desc,
                                AttributeList attrs,
                                IAuthorizingCombiner combiner)
        throws PMLException
    {
        super(pepName, envName, desc, attrs, combiner);
        // The same object serves as the results combiner and as the authorizer instance in
        // evaluations.
        authorizer = combiner;
    }

    public AuthorizingObjectPEP(
                                IPolicyEvaluator pe,
                                String pepName,
                                String envName,
                                String desc,
                                AttributeList attrs,
                                IAuthorizingCombiner combiner)
    {
        super(pe, pepName, envName, desc, attrs, combiner);
        authorizer = combiner;
    }

    public AuthorizingObjectPEP(
                                IPolicyEvaluator pe,
                                String pepName,
                                String envName,
                                AttributeList attrs,
                                IAuthorizingCombiner combiner)
    {
        this(pe, pepName, envName, null, attrs, combiner);
    }

    /**
     * Override this method to automatically append an {@link IAuthorizer}
     * instance to the object list. It will be named {@literal authorizer}.
     * @throws PMLException
     */
    @Override
    public boolean evaluate(Object... objects)
        throws PMLException
    {
        // The authorizer goes last, after the caller's objects; for two objects the array has
        // length 3 and the authorizer sits at index 2.
        Object[] newo = new Object[objects.length + 1];
        System.arraycopy(objects, 0, newo, 0, objects.length);
        newo[objects.length] = authorizer;

        // the authorizer is shared, so evaluations on it are serialized
        boolean r = false;
        // Evaluations run with the lock on the authorizer held, so they do not interleave with
        // other evaluations on this authorizer.
        synchronized (authorizer) {
            r = super.evaluate(newo);
        }
        return r;
    }

    @Override
    public void preRegister(Class... classes)
        throws PMLException
    {
        Class[] newClasses = new Class[classes.length + 1];
        System.arraycopy(classes, 0, newClasses, 0, classes.length);
        // The authorizer class is appended last, matching its position in evaluate, so
        // preregistered classes produce the same registration key.
        newClasses[classes.length] = authorizer.getClass();
        super.preRegister(newClasses);
    }

    @Override
    protected String getAlias(Class clazz, List aliases)
    {
        // Compared by exact class identity; a subclass of the authorizer's class falls through to
        // the normal aliasing.
        if (clazz == authorizer.getClass()) { return AUTHORIZER_ALIAS; }
        return super.getAlias(clazz, aliases);
    }
}
