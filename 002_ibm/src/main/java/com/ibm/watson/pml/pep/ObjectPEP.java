package com.ibm.watson.pml.pep;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.pdp.IEvaluationContext;
import com.ibm.watson.pml.pdp.IEvaluationResultsCombiner;
import com.ibm.watson.pml.pdp.IPEPRegistration;
import com.ibm.watson.pml.pdp.IPolicyEvaluator;
import com.ibm.watson.pml.pdp.SingletonPolicyEvaluator;
import com.ibm.watson.pml.policy.IInstanceDescriptor;
import com.ibm.watson.pml.policy.InstanceDescriptor;
import com.ibm.watson.pml.policy.PolicyTypeEnum;
import com.ibm.watson.pml.policy.types.PolicyRuntime;
import com.ibm.watson.pml.util.ClassUtilities;
import com.ibm.watson.pml.util.LibraryInitializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class is the base class available that makes it easy to provide policy enforcement
 * capabilities inside of Java objects. This class handles the registration aspects of
 * objects as well as evaluation.
 */
public class ObjectPEP
    implements IObjectPEP
{

    /**
     * The alias used for all instances of the runtime object in the root policy runtime.
     */
    public static final String POLICY_RUNTIME_ALIAS = "policyRuntime";
    static {
        // Runs library setup once when the class loads, before any PEP is built.
        LibraryInitializer.Initialize();
    }

    /**
     * This runtime is automatically provided as an instance at each call of evaluate().
     * @see IPolicyRuntime
     */
    protected PolicyRuntime policyRuntime = new PolicyRuntime();

    /** Reference to the global policy evaluator */
    protected IPolicyEvaluator policyEvaluator;

    /** Combiner for authorization results; null for an obligation PEP */
    protected IEvaluationResultsCombiner combiner;
    /**
     * Registrations keyed by getObjectKey of the argument classes, so a repeated class signature
     * reuses its registration.
     */
    protected Hashtable<String, IPEPRegistration> evaluatorHash =
            new Hashtable<String, IPEPRegistration>();

    protected String pepName;
    protected String envName;
    protected String description;
    protected AttributeList pepAttributes;
    protected List<IInstanceDescriptor> definedAliases = null;
    /**
     * Nesting depth of beginEvaluations calls; above zero, evaluations reuse cached contexts.
     */
    protected transient AtomicInteger isMultiple = new AtomicInteger(0);
    /**
     * Created lazily by getContext and emptied when the outermost series of evaluations ends.
     */
    protected Hashtable<IPEPRegistration, IEvaluationContext> contextHash = null;

    public ObjectPEP(IPolicyEvaluator pe, String pepName,
                     String envName, String desc, AttributeList attrs,
                     IEvaluationResultsCombiner combiner)
    {
        super();
        // The evaluator is required; every other argument may be null.
        if (pe == null) { throw new RuntimeException("Policy evaluator must not be null"); }
        this.policyEvaluator = pe;
        this.combiner = combiner;
        this.pepName = pepName;
        this.envName = envName;
        this.description = desc;
        // Null attributes become an empty list, so getAttributes never returns null.
        if (attrs == null) {
            attrs = new AttributeList();
        }
        this.pepAttributes = attrs;
    }

    /**
     * Creates an obligation PEP with the given name using the given policy evaluator.
     *
     * @param name
     *        The name to give this enforcement point.
     */
    public ObjectPEP(IPolicyEvaluator pe, String name)
    {
        this(pe, name, null, null, null, null);
    }

    public ObjectPEP(String name)
        throws PMLException
    {
        this(name, null, null, null, null);
    }

    public ObjectPEP(String name,
                     AttributeList alist)
        throws PMLException
    {
        this(SingletonPolicyEvaluator.instance(), name, null, alist);
    }

    /**
     * Creates a PEP that uses the {@link SingletonPolicyEvaluator} instance of
     * {@link IPolicyEvaluator}. If the combiner is null, the PEP is registered as an
     * obligation PEP, otherwise as an authorization PEP.
     *
     * @throws PMLException
     */
    public ObjectPEP(String pepName,
                     String envName,
                     String desc,
                     AttributeList alist,
                     IEvaluationResultsCombiner combiner)
        throws PMLException
    {
        this(SingletonPolicyEvaluator.instance(),
             pepName, envName, desc, alist, combiner);
    }

    public ObjectPEP(IPolicyEvaluator pe, String pepName, String envName,
                     AttributeList alist, IEvaluationResultsCombiner combiner)
    {
        this(pe, pepName, envName, null, alist, combiner);
    }

    public ObjectPEP(IPolicyEvaluator pe, String pepName, String envName,
                     AttributeList alist)
    {
        this(pe, pepName, envName, null, alist, null);
    }

    public ObjectPEP(IPolicyEvaluator pe, String pepName, String envName,
                     String desc, AttributeList attrs)
    {
        this(pe, pepName, envName, desc, attrs, null);
    }

    /**
     * Registers a PEP with the given parameters and the class list
     *
     * @param c
     *        The list of classes that will be used in the enforcement call for this PEP.
     * @return The generated PEP registration
     * @throws PMLException
     */
    private IPEPRegistration registerPEP(Class[] c)
        throws PMLException
    {
        PEP.logger.finest("Building evaluator");
        // not modifying contents
        List aliases = shallowCopyList(definedAliases);
        List<IInstanceDescriptor> list =
                new ArrayList<IInstanceDescriptor>(c.length);
        for (int i = 0; i < c.length; i++) {
            String alias = getAlias(c[i], aliases);
            IInstanceDescriptor id = new InstanceDescriptor(alias, c[i]);
            list.add(id);
            PEP.logger.finest("Adding instance descriptor: ", id);
        }
        // With no defined aliases, instance names are assigned by policy and the descriptor is
        // marked that way.
        boolean autoAliased = isPolicyAssignedAliasing();
        // A null combiner registers an obligation PEP; otherwise an authorization PEP with the
        // combiner.
        if (combiner == null) {
            PEP.logger.finest("Registering as an OBLIGATION pep ");
            IPEPDescriptor pep =
                    new PEPDescriptor(pepName, PolicyTypeEnum.OBLIGATION,
                                      envName, description,
                                      pepAttributes,
                                      autoAliased, list);
            return policyEvaluator.registerPEP(pep);
        }
        else {
            PEP.logger.finest("Registering as an AUTHORIZATION pep ");
            IPEPDescriptor pep =
                    new PEPDescriptor(pepName, PolicyTypeEnum.AUTHORIZATION,
                                      envName, description,
                                      pepAttributes,
                                      autoAliased, list);
            return policyEvaluator.registerPEP(pep, combiner);
        }
    }

    private boolean isPolicyAssignedAliasing()
    {
        // True when no alias was added through addAlias, including an empty list.
        if (definedAliases == null || definedAliases.size() == 0) { return true; }
        return false;
    }

    /**
     * Return a Map of the instances passed in as a Map
     *
     * @param o
     *        passed to evaluate()
     * @return The map of instances keyed by alias. The instance naming for
     *         the evaluation request must exactly match that of the registration
     *         request.
     */
    private Map makeInstanceMap(Object[] o)
    {
        Map<String, Object> instances = new HashMap<String, Object>();
        List aliases = shallowCopyList(definedAliases);
        for (int i = 0; i < o.length; i++) {
            // Throws NullPointerException for a null argument. A class seen twice gets the same
            // alias and the later object replaces the earlier one in the map.
            String alias = getAlias(o[i].getClass(), aliases);
            instances.put(alias, o[i]);
        }
        // put policy runtime in mondo list
        instances.put(POLICY_RUNTIME_ALIAS, policyRuntime);
        return instances;
    }

    /**
     * Return the mondo instance list of arguments. This is used for PolicyAssigned
     * instance naming. Does not use instance naming.
     */
    private List makeInstanceList(Object[] objects)
    {
        // Keeps the order of the arguments, with the policy runtime last, matching the class order
        // used for registration.
        List instances = new ArrayList(objects.length + 1);
        for (int i = 0; i < objects.length; i++) {
            instances.add(objects[i]);
        }
        instances.add(policyRuntime);
        return instances;
    }

    /**
     * Get or create the PEP registration for the classes of the objects provided
     *
     * @throws PMLException
     */
    protected IPEPRegistration getRegistration(Object[] objects)
        throws PMLException
    {
        // add the policyRuntime class
        Class[] c = new Class[objects.length + 1];
        for (int i = 0; i < objects.length; i++) {
            c[i] = objects[i].getClass();
        }
        // The runtime class goes last to match the runtime appended by makeInstanceMap and
        // makeInstanceList.
        c[c.length - 1] = PolicyRuntime.class;
        return getRegistration(c);
    }

    /**
     * See if a registration already exists, if not, create one and save it
     *
     * @throws PMLException
     */
    private synchronized IPEPRegistration getRegistration(Class[] classes)
        throws PMLException
    {
        // The key combines class hash codes in order, so arguments (A, B) and (B, A) get separate
        // registrations.
        String key = getObjectKey(classes);
        IPEPRegistration eval = (IPEPRegistration) evaluatorHash.get(key);
        // Checks and registration run only on a cache miss and inside this lock, so each key is
        // registered at most once per PEP.
        if (eval == null) {
            checkForDuplicates(classes);
            checkForUnsupportedObjects(classes);
            eval = registerPEP(classes);
            evaluatorHash.put(key, eval);
        }
        return eval;
    }

    /**
     * Returns the cached evaluation context for the registration, creating one if needed.
     */
    private synchronized IEvaluationContext getContext(IPEPRegistration eval)
        throws PMLException
    {
        IEvaluationContext ctx = null;
        // When the table is first created there is nothing to look up, so the lookup is skipped.
        if (contextHash == null) {
            contextHash = new Hashtable<IPEPRegistration, IEvaluationContext>();
        }
        else {
            ctx = contextHash.get(eval);
        }
        if (ctx == null) {
            ctx = policyEvaluator.getEvaluationContext(eval);
            contextHash.put(eval, ctx);
        }
        return ctx;
    }

    /**
     * Make a shallow copy of the list
     *
     * @param l
     *        Original list
     * @return The copy, or null if the list is null or empty
     */
    private static List shallowCopyList(List l)
    {
        // Returns null for an empty list too, which getAlias treats as no defined aliases.
        if (l == null || l.size() == 0) { return null; }
        ArrayList copy = new ArrayList();
        copy.addAll(l);
        return copy;
    }

    /**
     * Make sure that we're not getting the same alias/instance name passed in for
     * parameters more than once.
     *
     * @throws PMLException
     */
    private void checkForDuplicates(Class[] classes)
        throws PMLException
    {
        // With policy-assigned names, duplicate classes are allowed.
        if (isPolicyAssignedAliasing()) { return; }
        // note we're NOT modifying the underlying list so shallow copy okay
        List iAliases = shallowCopyList(definedAliases);
        for (int i = 0; i < classes.length - 1; i++) {
            String iAlias = getAlias(classes[i], iAliases);
            // Each j pass gets its own copy of the aliases left after class i, so the j aliases
            // match what registration would assign.
            List jAliases = shallowCopyList(iAliases);
            for (int j = i + 1; j < classes.length; j++) {
                String jAlias = getAlias(classes[j], jAliases);
                if (iAlias.equals(jAlias)) { throw new PMLException(
                        new StringBuilder("Same alias generated for class ").append(classes[i].getSimpleName())
                                .append(" in evaluation/registration request. Probably duplicate classes in request.").toString()); }
            }
        }
    }

    @Override
    @SuppressWarnings("rawtypes")
    public void preRegister(Class... classes)
        throws PMLException
    {
        // add the policyRuntime class, as getRegistration(Object[]) does
        Class[] c = new Class[classes.length + 1];
        System.arraycopy(classes, 0, c, 0, classes.length);
        c[c.length - 1] = PolicyRuntime.class;
        getRegistration(c);
    }

    /**
     * Hook for rejecting object types not supported by this PEP; currently accepts all.
     */
    private static void checkForUnsupportedObjects(@SuppressWarnings("rawtypes") Class[] objects)
        throws PMLException
    {}

    @SuppressWarnings("rawtypes")
    private static String getObjectKey(Class[] list)
    {
        // An empty class list gives the empty key.
        if (list == null || list.length == 0) { return ""; }

        int hcode = 0;
        for (int i = 0; i < list.length; i++) {
            // Integer overflow wraps around, which is harmless for a key. Distinct class lists can
            // still give the same key and share a registration.
            hcode = 31 * hcode + list[i].hashCode();
        }
        return String.valueOf(hcode);
    }

    @Override
    public void addAlias(String alias, Class c)
    {
        if (definedAliases == null) {
            // Once an alias is added, this PEP switches from policy-assigned naming to explicit
            // aliases for every later registration.
            definedAliases = new ArrayList<IInstanceDescriptor>(3);
        }
        definedAliases.add(new InstanceDescriptor(alias, c));
    }

    /**
     * Return the alias to use for a given class, using the aliases provided at creation
     * time, and if not found there, using a class-based name.
     * <p>
     * A matched alias is removed from the given list, so the list can be worked through
     * for the following classes.
     *
     * @param providedClass
     *        The (sub)class provided
     * @param aliases
     *        List of yet-to-be aliased classes. This method MAY modify this list. If
     *        null when passed in, then it will remain null.
     * @return The alias for this class
     */
    protected String getAlias(Class providedClass, List aliases)
    {
        // With policy-assigned naming, the alias is "*" followed by the Class toString, for
        // example "*class java.lang.String".
        if (isPolicyAssignedAliasing()) { return new StringBuilder("*").append(providedClass).toString(); }
        String alias = null;
        if (aliases != null) {
            IInstanceDescriptor id = getDefinedAlias(providedClass, aliases);
            if (id != null) {
                alias = id.getInstanceName();
                // Removing the match lets a second instance of the same class take the next alias
                // defined for it.
                aliases.remove(id);
            }
        }
        // either there waasn't aliases OR we didn't know about this one.
        if (alias == null) {
            alias = getClassBasedAlias(providedClass);
        }
        return alias;
    }

    /**
     * Finds the first defined alias whose class matches the provided class.
     */
    private IInstanceDescriptor getDefinedAlias(Class providedClass, List aliases)
    {
        if (aliases == null) { return null; }
        Iterator<IInstanceDescriptor> iter = aliases.iterator();
        String providedClassName = providedClass.getName();
        while (iter.hasNext()) {
            IInstanceDescriptor id = (IInstanceDescriptor) iter.next();
            try {
                if (id != null) {
                    // Returns the first match in list order. A class that cannot be loaded is
                    // skipped, not reported.
                    if (ClassUtilities.classMatch(id.getClassName(), providedClassName)) { return id; }
                }
            }
            catch (ClassNotFoundException e) {
            }
        }
        return null;
    }

    /**
     * Build a class based name string for an instance.
     */
    protected static String getClassBasedAlias(Class classes)
    {
        // getSimpleName never contains a dot, so the stripping below changes nothing; an anonymous
        // class has an empty simple name and charAt throws.
        String className = classes.getSimpleName();
        // remove any package directory names
        int lastDot = className.lastIndexOf('.');
        if (lastDot > 0) {
            className = className.substring(lastDot);
        }
        // flip-flop the upper most case
        char firstChar = className.charAt(0);
        // The case of the first letter is flipped: MyObject becomes myObject and myObject becomes
        // MyObject.
        if (Character.isLowerCase(firstChar)) {
            firstChar = Character.toUpperCase(firstChar);
        }
        else {
            firstChar = Character.toLowerCase(firstChar);
        }
        String alias = firstChar + className.substring(1);
        return alias;
    }

    @Override
    public boolean evaluate(Object... objects)
        throws PMLException
    {
        PEP.logger.fine("Evaluating objects");
        // Connects lazily on the first evaluation.
        if (!policyEvaluator.isConnected()) {
            policyEvaluator.connect();
        }
        IPEPRegistration eval = getRegistration(objects);
        PEP.logger.fine("Using PEP registration: ", eval);
        boolean r;
        Map instanceMap;
        List instanceList;
        if (isPolicyAssignedAliasing()) {
            instanceMap = null;
            instanceList = makeInstanceList(objects);
            PEP.logger.fine("Got an instance list: ", instanceList);
        }
        else {
            instanceMap = makeInstanceMap(objects);
            instanceList = null;
            PEP.logger.fine("Got an instance map: ", instanceMap);
        }
        // do evaluation
        if (isMultiple.intValue() > 0) {
            IEvaluationContext ctx = getContext(eval);
            if (instanceMap != null) {
                r = policyEvaluator.evaluate(ctx, instanceMap);
            }
            else {
                r = policyEvaluator.evaluate(ctx, instanceList);
            }
        }
        else {
            if (instanceMap != null) {
                r = eval.evaluate(instanceMap);
            }
            else {
                r = eval.evaluate(instanceList);
            }
        }
        PEP.logger.fine("Evaluation returned: ", r);
        return r;
    }

    @Override
    public void clear()
    {
        for (Iterator<String> iter = evaluatorHash.keySet().iterator(); iter.hasNext();) {
            String key = iter.next();
            IPEPRegistration eval = ((IPEPRegistration) evaluatorHash.get(key));
            try {
                // A failed deregistration is printed and the loop goes on, so the remaining
                // registrations are still removed.
                policyEvaluator.deregister(eval);
            }
            catch (PMLException e) {
                e.printStackTrace();
            }
        }
        evaluatorHash.clear();
        if (contextHash != null) {
            // The contexts are released to the evaluator before being dropped.
            for (Iterator<IEvaluationContext> iter = contextHash.values().iterator(); iter.hasNext();) {
                try {
                    policyEvaluator.releaseEvaluationContext(iter.next());
                }
                catch (PMLException e) {
                    e.printStackTrace();
                }
            }
            contextHash.clear();
        }
    }

    @Override
    public void finalize()
        throws Throwable
    {
        // Deregisters this PEP's registrations from the evaluator when the object is collected.
        this.clear();
        super.finalize();
    }

    @Override
    public AttributeList getAttributes()
    {
        return pepAttributes;
    }

    @Override
    public void beginEvaluations()
        throws PMLException
    {
        isMultiple.incrementAndGet();
    }

    @Override
    public void endEvaluations()
        throws PMLException
    {
        // Cached contexts are released only when the outermost series ends. Extra end calls drive
        // the count below zero, and later evaluations then skip the cache.
        if (isMultiple.decrementAndGet() == 0 && contextHash != null) {
            for (Iterator<IEvaluationContext> iter = contextHash.values().iterator(); iter.hasNext();) {
                IEvaluationContext ctx = iter.next();
                policyEvaluator.releaseEvaluationContext(ctx);
            }
            contextHash.clear();
        }
    }
}
