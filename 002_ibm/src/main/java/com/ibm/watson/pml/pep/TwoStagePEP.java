package com.ibm.watson.pml.pep;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.pdp.IAuthorizingCombiner;
import com.ibm.watson.pml.pdp.IPolicyEvaluator;
import com.ibm.watson.pml.util.LibraryInitializer;

/**
 *  A TwoStagePEP evaluates a set of object and instance generating policies.  If they're 
 *  successfull, it proceeds to then evaluates a set of obligataion and deployment policies, which
 *  are NOT used to determine whether or not the PEP authorizes some action.
 *  <p>
 *  This is implemented by composition with two ObjectPEPs and then overiding where it
 *  makes sense.  This means that there are two PEP types for each concrete TwoStagePEP
 *  type defined.
 *  <p>
 *  What was an authrozing PEP named <code>pepFoo</code> becomes two PEPs named <code>
 *  pepFoo-authorizer</code> and <code>pepFoo-obligator</code>
 */
public class TwoStagePEP implements IObjectPEP {
    
    static {
        // Runs once when the class loads, before any constructor can build the contained PEPs.
        LibraryInitializer.Initialize();
    }
   
    /** Suffix added to the TwoStagePEP name to obtain the
     * first and second stage PEP name
     */
    public static final String AUTHORIZER_PEP_SUFFIX = "-authorizer";
    /**
     * With name "pepFoo" the two stages become "pepFoo-authorizer" and "pepFoo-obligator".
     */
    public static final String OBLIGATOR_PEP_SUFFIX   = "-obligator";
    
    /**
     * Only this stage decides the result of evaluate.
     */
    AuthorizingObjectPEP authorizer;
    /**
     * Runs only after authorization succeeds; its outcome is never returned.
     */
    ObjectPEP            obligator;
    
    /**
     * @param pe
     * @param name
     * @param env
     * @param desc
     * @param attr
     * @param authCombiner
     */
    public TwoStagePEP(IPolicyEvaluator pe, String name, String env, String desc,
            AttributeList attr, IAuthorizingCombiner authCombiner) {   
                
        // Both stages share one evaluator, env, description and attribute list; only the name
        // suffix differs.
        obligator  = new ObjectPEP(pe, name + OBLIGATOR_PEP_SUFFIX, env, desc, attr);
        authorizer = new AuthorizingObjectPEP(pe, name + AUTHORIZER_PEP_SUFFIX, env, desc, attr, authCombiner);
    }

    /**
     * @param name
     * @param env
     * @param desc
     * @param attr
     * @param authCombiner
     * @throws PMLException
     */
    public TwoStagePEP(String name, String env, String desc,
            AttributeList attr, IAuthorizingCombiner authCombiner) throws PMLException {   
                
        // The obligator gets a null combiner here, while the authorizer gets the caller's
        // combiner.
        obligator  = new ObjectPEP(name + OBLIGATOR_PEP_SUFFIX, env, desc, attr, null);
        authorizer = new AuthorizingObjectPEP(name + AUTHORIZER_PEP_SUFFIX, env, desc, attr, authCombiner);
    }

    
    /** convenience constructor for embedded PEP
     * 
     * @param pe
     * @param name
     */
    public TwoStagePEP(IPolicyEvaluator pe, String name, IAuthorizingCombiner authCombiner) {
        this(pe, name, null, null, null, authCombiner);
    }
    
    /** Standard PEP using the default factory and the given name
     * 
     * @param name
     * @throws PMLException
     */
    public TwoStagePEP(String name, IAuthorizingCombiner authCombiner) throws PMLException {
        this(name, null, null, null, authCombiner);
    }
    
    /** convenience constructor for Remote PEP
     * 
     * @param name
     * @throws PMLException
     */
    public TwoStagePEP(String name, AttributeList attr, IAuthorizingCombiner authCombiner) throws PMLException {
        this(name, null, null,attr, authCombiner);
    }

    /** Simply calls the same method on the contained ObjectPEP and AuthorizingObjectPEPs
     * 
     * @see com.ibm.watson.pml.pep.ObjectPEP#addAlias(java.lang.String, java.lang.Class)
     */
    public void addAlias(String alias, Class clazz) {
        // Both stages must know the alias, since evaluate passes the same objects to each.
        authorizer.addAlias(alias, clazz);
        obligator.addAlias(alias, clazz);
    }

    /** Clear the authorizer and obligator of all classes and instances
     * 
     * @see com.ibm.watson.pml.pep.ObjectPEP#clear()
     */
    public void clear() {
        // Clears both stages so neither keeps classes or instances the other has dropped.
        authorizer.clear();
        obligator.clear();
    }

    /** evaluates in two-stage.
     * <p>
     * The Authorization is evaluated and, if true, pass the objects to be evaluated
     * to the obligator for the second evaluation.
     * 
     * @see com.ibm.watson.pml.pep.ObjectPEP#evaluate(java.lang.Object[])
     */
    public boolean evaluate(Object... objects) throws PMLException {
        // The authorizer's answer alone is the return value.
        boolean r = authorizer.evaluate(objects);
        
        // Obligations run only for authorized requests; an exception from the obligator still
        // propagates after authorization passed.
        if(r)
            obligator.evaluate(objects);
        
        return r;
    }

    /* (non-Javadoc)
     * @see com.ibm.watson.pml.pep.ObjectPEP#preRegister(java.lang.Class[])
     */
    public void preRegister(Class... classes) throws PMLException {
        // Registration order matches evaluation order: authorizer first, then obligator.
        authorizer.preRegister(classes);
        obligator.preRegister(classes);
    }
    
    /** returns the attributes associated with this compound obligator; 
     * it really does not matter which we ask.
     * @return
     */
    public AttributeList getAttributes() {
        // Both stages were built from the same attribute list, so the obligator's copy stands for
        // both.
        return obligator.getAttributes();
    }

    
    /* (non-Javadoc)
     * @see com.ibm.watson.pml.pep.IObjectPEP#beginEvaluations()
     */
    public void beginEvaluations() throws PMLException {
        // Starts the authorizer before the obligator; if the authorizer throws, the obligator is
        // not started.
        authorizer.beginEvaluations();
        obligator.beginEvaluations();
    }    
    
    /* (non-Javadoc)
     * @see com.ibm.watson.pml.pep.IObjectPEP#endEvaluations()
     */
   public void endEvaluations() throws PMLException {
        // Ends in the same order as begin; an exception from the authorizer leaves the obligator
        // open.
        authorizer.endEvaluations();
        obligator.endEvaluations();
    }

 
}
