package com.ibm.watson.pml.spl.policy.analysis;

import com.ibm.watson.pml.policy.IPolicy;
import com.ibm.watson.pml.policy.spl.SPLPolicy;
import com.ibm.watson.pml.spl.analysis.hyperspace.range.HyperSpace;
import com.ibm.watson.pml.spl.policy.analysis.util.AnalysisLogger;
import com.ibm.watson.pml.spl.policy.analysis.util.CoveragePreprocessing;
import com.ibm.watson.pml.spl.policy.analysis.util.PolicyAnalysisException;
import com.ibm.watson.pml.spl.policy.analysis.util.SPLPolicyUtilities;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Logger;

import org.apache.imperius.spl.core.Expression;
import org.apache.imperius.spl.parser.exceptions.SPLException;
import org.apache.imperius.spl.parser.statements.impl.PolicyDefinition;

/**
 * This class is the delegator for policy analysis. It selects the most
 * appropriate analyzer and delegates to it. It follows the ordering below for
 * selecting the analyzer.
 * <ol>
 * <li> Check if only single variables are involved in the policies (with
 * different policy decisions). If that is the case then delegate to
 * {@link HyperspaceAnalyzer}.
 * <li> Check if only linear expressions are involved in the policies (with
 * different policy decisions). If that is the case then delegate to
 * {@link LinearAnalyzer}.
 * <li> Otherwise, delegate to {@link CombinedAnalyzer}.
 * </ol>
 */
public class AutoSelectAnalyzer implements PolicyAnalyzer
{
    /**
     * Fully qualified name used as the prefix of exception and severe-log messages, while
     * sourceClass is the short name passed to the entering and exiting calls.
     */
    public static final String className =
        AutoSelectAnalyzer.class.getName();
    /**
     * One logger shared by all instances, obtained from the SPL analysis logger.
     */
    private static Logger logger = AnalysisLogger.getSPLLogger().getLogger();

    /**
     * This method selects an analyzer based on the specified policies, and
     * returns it. The analyzer which is the most appropriate is selected using
     * the logic in the order described for the class.
     * @param policy IPolicy
     * @param policyGroup Collection
     * @throws PolicyAnalysisException if any exception occurs.
     * @throws SPLException if policies cannot be parsed.
     */
    private PolicyAnalyzer getAnalyzer(IPolicy     policy,
                                       Collection  policyGroup)
        throws PolicyAnalysisException, SPLException
    {
        String methodName = "getRatifier(IPolicy, Collection)";
        logger.entering(sourceClass, Thread.currentThread().getName() +
                        " " + methodName);

        // The single policy and the group are converted to policy definitions separately, because
        // the selection tests compare the single definition against the whole collection of
        // definitions.
        PolicyDefinition pDef = SPLPolicyUtilities.getPolicyDefinition(
                                    policy);
        Collection pDefs = SPLPolicyUtilities.getPolicyDefinition(policyGroup);

        PolicyAnalyzer analyzer = null;
        // The tests run from the narrowest case to the broadest. Single-variable conditions are
        // checked first, so a policy set that is both single-variable and linear goes to
        // HyperspaceAnalyzer rather than LinearAnalyzer. Swapping the two tests would change which
        // analyzer handles such sets.
        if (SPLPolicyUtilities.containsOnlySingleVariable(pDef, pDefs))
        {
            analyzer = new HyperspaceAnalyzer();
        }
        else if (SPLPolicyUtilities.containsOnlyLinearExpression(pDef, pDefs))
        {
            analyzer = new LinearAnalyzer();
        }
        else
        {
            // This branch is the fallback for anything that passes neither test, so a non-null
            // analyzer is always returned.
            analyzer = new CombinedAnalyzer();
        }
        return analyzer;
    }

    /**
     * This method selects an analyzer based on the specified policies, and
     * returns it. The analyzer which is the most appropriate is selected using
     * the logic in the order described for the class. This method takes into
     * account only the sensors while performing the selection.
     * @param policy IPolicy
     * @param policyGroup Collection
     * @param sensors Collection
     * @throws PolicyAnalysisException if any exception occurs.
     * @throws SPLException if policies cannot be parsed.
     */
    private PolicyAnalyzer getAnalyzer(IPolicy    policy,
                                       Collection policyGroup,
                                       Collection sensors)
        throws PolicyAnalysisException, SPLException
    {
        String methodName = "getAnalyzer(IPolicy, Collection, Collection)";
        logger.entering(sourceClass, Thread.currentThread().getName() +
                        " " + methodName);

        // A null or empty sensor list is rejected before any trimming. It is thrown as
        // IllegalArgumentException, which is unchecked, so the public callers do not wrap it in
        // PolicyAnalysisException; it reaches their callers unchanged.
        if (sensors == null || sensors.isEmpty())
        {
            throw new IllegalArgumentException(className + "->" + methodName +
                          "exception: " + "invalid sensor list.");
        }

        // Trim the policies
        PolicyDefinition pdc = SPLPolicyUtilities.getPolicyDefinition(policy);
        // The condition is cut down to the branches that involve the given sensors, so the
        // analyzer is chosen by the shape of the sensor-relevant part of the policy only. For
        // example, a condition that is nonlinear only in attributes outside the sensor list can
        // still select HyperspaceAnalyzer or LinearAnalyzer.
        Expression expC = CoveragePreprocessing.trimBranches(
                                                pdc.getCondition(), sensors);
        // A null result means trimming left no condition for these sensors. Selection cannot
        // proceed, so the call fails instead of passing a null expression on to replaceCondition.
        if (expC == null)
        {
            throw new IllegalArgumentException(className + "->" + methodName +
                          "exception: " + "attributes not found in policy : " +
                          policy.getPolicyString());
        }
        // The trimmed condition is spliced back into the policy text so that the ordinary
        // two-argument selection can re-parse it like any other policy.
        String resultPolicy = CoveragePreprocessing.replaceCondition(
                                     policy.getPolicyString(),
                                     expC.toString());
        // The trimmed policies are used only to pick the analyzer. The chosen analyzer later
        // receives the caller's untrimmed policies together with the sensors.
        IPolicy ipc = new SPLPolicy(policy, resultPolicy);
        Vector<IPolicy> policies = new Vector<IPolicy>();
        // Each group member is trimmed the same way, so the single policy and the group are judged
        // on the same reduced set of attributes.
        Iterator it = policyGroup.iterator();
        while (it.hasNext())
        {
            // Elements are cast without a check, so the group must contain only IPolicy instances
            // or a ClassCastException is raised.
            IPolicy p = (IPolicy)it.next();
            PolicyDefinition pd = SPLPolicyUtilities.getPolicyDefinition(p);
            Expression exp = CoveragePreprocessing.trimBranches(pd.getCondition(),
                                                               sensors);
            // One group policy with no condition left after trimming aborts the whole selection,
            // even when every other policy trims successfully.
            if (exp == null)
            {
                throw new IllegalArgumentException(className + "->" + methodName +
                          "exception: " + "attributes not found in policy : " +
                          p.getPolicyString());
            }
            resultPolicy = CoveragePreprocessing.replaceCondition(
                                     p.getPolicyString(), exp.toString());
            IPolicy ipp = new SPLPolicy(p, resultPolicy);
            policies.add(ipp);
        }
        // Delegates to the collection-based selection, so the sensor variant follows exactly the
        // same ordering rules as the plain variant.
        return getAnalyzer(ipc, policies);
    }

    /**
     * This method selects an analyzer based on the specified policies, and
     * returns it. The analyzer which is the most appropriate is selected using
     * the logic in the order described for the class.
     * @param policyOne IPolicy
     * @param policyTwo IPolicy
     * @throws PolicyAnalysisException if any exception occurs.
     * @throws SPLException if policies cannot be parsed.
     */
    private PolicyAnalyzer getAnalyzer(IPolicy      policyOne,
                                       IPolicy      policyTwo)
        throws PolicyAnalysisException, SPLException
    {
        String methodName = "getAnalyzer(IPolicy, IPolicy)";
        logger.entering(sourceClass, Thread.currentThread().getName() +
                        " " + methodName);

        // The pairwise variant works on exactly two definitions and follows the same test order as
        // the collection variant.
        PolicyDefinition pDefOne = SPLPolicyUtilities.getPolicyDefinition(
                                       policyOne);
        PolicyDefinition pDefTwo = SPLPolicyUtilities.getPolicyDefinition(
                                       policyTwo);

        // As in the collection variant, the single-variable test must stay ahead of the linear
        // test to keep the same preference.
        if (SPLPolicyUtilities.containsOnlySingleVariable(pDefOne, pDefTwo))
        {
            return new HyperspaceAnalyzer();
        }
        else if (SPLPolicyUtilities.containsOnlyLinearExpression(pDefOne,
                                                                 pDefTwo))
        {
            return new LinearAnalyzer();
        }
        else
        {
            return new CombinedAnalyzer();
        }
    }

    /**
     * This is the implementation of the interface. This method simply delegates
     * the call to an appropriate analyzer.
     * @param iPolicy IPolicy
     * @param iPolicies Collection
     * @throws PolicyAnalysisException if any exception occurs.
     * @see CombinedAnalyzer#getSimultaneouslyApplicablePolicies(
     *          IPolicy, Collection).
     */
    public Collection getSimultaneouslyApplicablePolicies(IPolicy     iPolicy,
                                                          Collection  iPolicies)
        throws PolicyAnalysisException
    {
        String methodName = "getSimultaneouslyApplicablePolicies(IPolicy, Collection)";
        logger.entering(sourceClass, Thread.currentThread().getName() +
                        " " + methodName);

        // The result stays null only if selection or delegation throws; otherwise it is whatever
        // the chosen analyzer returns.
        Collection result = null;
        try
        {
            // A new analyzer is selected and created on every call, nothing is cached, so
            // consecutive calls on different policies can be handled by different analyzers.
            PolicyAnalyzer analyzer = getAnalyzer(iPolicy, iPolicies);
            result = analyzer.getSimultaneouslyApplicablePolicies(iPolicy,
                                                                  iPolicies);
        }
        catch (SPLException e)
        {
            // Only SPLException, which is raised when parsing fails, is logged and converted into
            // PolicyAnalysisException. The original exception appears only as text in the message;
            // it is not attached as a cause.
            logger.severe(className + "->" + methodName + ": " + 
                          "exception: " + e.toString());
            throw new PolicyAnalysisException(className + "->" + methodName +
                                              ": " + "exception: " + e.toString());
        }

        logger.exiting(sourceClass, Thread.currentThread().getName() +
                       " " + methodName);
        return result;
    }

    /**
     * This is the implementation of the interface. This method simply delegates
     * the call to an appropriate analyzer.
     * @param iPolicyOne IPolicy
     * @param iPolicyTwo IPolicy
     * @param metaPolicy IPolicy
     * @throws PolicyAnalysisException if any exception occurs.
     * @see CombinedAnalyzer#resolveConflict(IPolicy, IPolicy, IPolicy).
     */
    public IPolicy resolveConflict(IPolicy iPolicyOne, IPolicy iPolicyTwo,
                                   IPolicy metaPolicy)
        throws PolicyAnalysisException
    {
        String methodName = "resolveConflict(IPolicy, IPolicy, IPolicy)";
        logger.entering(sourceClass, Thread.currentThread().getName() +
                        " " + methodName);

        IPolicy result = null;
        try
        {
            // Conflict resolution picks the analyzer from the two policies only, so the meta
            // policy has no influence on which analyzer is used.
            PolicyAnalyzer analyzer = getAnalyzer(iPolicyOne, iPolicyTwo);
            result = analyzer.resolveConflict(iPolicyOne, iPolicyTwo,
                                              metaPolicy);
        }
        catch (SPLException e)
        {
            logger.severe(className + "->" + methodName + ": " + 
                          "exception: " + e.toString());
            throw new PolicyAnalysisException(className + "->" + methodName +
                                              ": " + "exception: " + e.toString());
        }

        logger.exiting(sourceClass, Thread.currentThread().getName() +
                       " " + methodName);
        return result;
    }

    /**
     * This is the implementation of the interface. This method simply delegates
     * the call to an appropriate analyzer.
     * @param iPolicyOne IPolicy
     * @param iPolicyTwo IPolicy
     * @param metaPolicy IPolicy
     * @throws PolicyAnalysisException if any exception occurs.
     * @see CombinedAnalyzer#hasConflictMeta(IPolicy, IPolicy, IPolicy).
     */
    public boolean hasConflictMeta(IPolicy   iPolicyOne,
                                   IPolicy   iPolicyTwo,
                                   IPolicy   metaPolicy)
        throws PolicyAnalysisException
    {
        // This name is what appears in the entering and exiting logs and in messages for
        // hasConflictMeta.
        String methodName = "hasConflict(IPolicy, IPolicy, IPolicy)";
        logger.entering(sourceClass, Thread.currentThread().getName() +
                        " " + methodName);

        // False is a placeholder; it is never returned unless the delegate itself returned it.
        boolean result = false;
        try
        {
            // As with resolveConflict, the meta policy is not part of the selection.
            PolicyAnalyzer analyzer = getAnalyzer(iPolicyOne, iPolicyTwo);
            result = analyzer.hasConflictMeta(iPolicyOne, iPolicyTwo,
                                              metaPolicy);
        }
        catch (SPLException e)
        {
            logger.severe(className + "->" + methodName + ": " + 
                          "exception: " + e.toString());
            throw new PolicyAnalysisException(className + "->" + methodName +
                                              ": " + "exception: " + e.toString());
        }

        logger.exiting(sourceClass, Thread.currentThread().getName() +
                       " " + methodName);
        return result;
    }

    /**
     * This is the implementation of the interface. This method simply delegates
     * the call to an appropriate analyzer.
     * @param iPolicy IPolicy
     * @param iPolicies Collection
     * @throws PolicyAnalysisException if any exception occurs.
     * @see CombinedAnalyzer#isCovered(IPolicy, Collection).
     */
    public boolean isCovered(IPolicy      iPolicy,
                             Collection   iPolicies)
        throws PolicyAnalysisException
    {
        String methodName = "isCovered(IPolicy, Collection)";
        logger.entering(sourceClass, Thread.currentThread().getName() +
                        " " + methodName);

        boolean result = false;
        try
        {
            // The plain coverage check selects on the full conditions. The sensor variant further
            // below selects on trimmed conditions and can therefore choose a different analyzer
            // for the same policies.
            PolicyAnalyzer analyzer = getAnalyzer(iPolicy, iPolicies);
            result = analyzer.isCovered(iPolicy, iPolicies);
        }
        catch (SPLException e)
        {
            logger.severe(className + "->" + methodName + ": " + 
                          "exception: " + e.toString());
            throw new PolicyAnalysisException(className + "->" + methodName +
                                              ": " + "exception: " + e.toString());
        }

        logger.exiting(sourceClass, Thread.currentThread().getName() +
                       " " + methodName);
        return result;
    }

    /**
     * This is the implementation of the interface. This method simply delegates
     * the call to an appropriate analyzer.
     * @param iPolicy IPolicy.
     * @param iPolicies Collection.
     * @throws PolicyAnalysisException if any exception occurs.
     * @see HyperspaceAnalyzer#isDominated(IPolicy, Collection).
     * @see LinearAnalyzer#isDominated(IPolicy, Collection)
     * @see CombinedAnalyzer#isDominated(IPolicy, Collection)
     */
    public boolean isDominated(IPolicy     iPolicy,
                               Collection  iPolicies)
        throws PolicyAnalysisException
    {
        String methodName = "isDominated(IPolicy, Collection)";
        logger.entering(sourceClass, Thread.currentThread().getName() +
                        " " + methodName);

        boolean result = false;
        try
        {
            // Dominance uses the collection selection, so the whole group, not each member on its
            // own, decides the analyzer.
            PolicyAnalyzer analyzer = getAnalyzer(iPolicy, iPolicies);
            result = analyzer.isDominated(iPolicy, iPolicies);
        }
        catch (SPLException e)
        {
            logger.severe(className + "->" + methodName + ": " + 
                          "exception: " + e.toString());
            throw new PolicyAnalysisException(className + "->" + methodName +
                                              ": " + "exception: " + e.toString());
        }

        logger.exiting(sourceClass, Thread.currentThread().getName() +
                       " " + methodName);
        return result;
    }

    /**
     * This is the implementation of the interface. This method simply delegates
     * the call to an appropriate analyzer.
     * @param iPolicyOne IPolicy.
     * @param iPolicyTwo IPolicy.
     * @throws PolicyAnalysisException if any exception occurs.
     * @see HyperspaceAnalyzer#isSimultaneouslyApplicable(IPolicy, IPolicy).
     * @see LinearAnalyzer#isSimultaneouslyApplicable(IPolicy, IPolicy).
     * @see CombinedAnalyzer#isSimultaneouslyApplicable(IPolicy, IPolicy).
     */
    public boolean isSimultaneouslyApplicable(IPolicy iPolicyOne,
                                              IPolicy iPolicyTwo)
        throws PolicyAnalysisException
    {
        String methodName = "isSimultaneouslyApplicable(IPolicy, IPolicy)";
        logger.entering(sourceClass, Thread.currentThread().getName() +
                        " " + methodName);

        boolean result = false;
        try
        {
            PolicyAnalyzer analyzer = getAnalyzer(iPolicyOne, iPolicyTwo);
            result = analyzer.isSimultaneouslyApplicable(iPolicyOne, iPolicyTwo);
        }
        catch (SPLException e)
        {
            logger.severe(className + "->" + methodName + ": " + 
                          "exception: " + e.toString());
            throw new PolicyAnalysisException(className + "->" + methodName +
                                              ": " + "exception: " + e.toString());
        }

        logger.exiting(sourceClass, Thread.currentThread().getName() +
                       " " + methodName);
        return result;
    }

    /**
     * This is the implementation of the interface. This method simply delegates
     * the call to an appropriate analyzer.
     * @param iPolicyOne IPolicy.
     * @param iPolicyTwo IPolicy.
     * @throws PolicyAnalysisException if any exception occurs.
     * @see HyperspaceAnalyzer#hasConflictACL(IPolicy, IPolicy).
     * @see LinearAnalyzer#hasConflictACL(IPolicy, IPolicy)
     * @see CombinedAnalyzer#hasConflictACL(IPolicy, IPolicy)
     */
    public boolean hasConflictACL(IPolicy iPolicyOne, IPolicy iPolicyTwo)
        throws PolicyAnalysisException
    {
        String methodName = "hasConflictACL(IPolicy, IPolicy)";
        logger.entering(sourceClass, Thread.currentThread().getName() +
                        " " + methodName);

        boolean result = false;
        try
        {
            // Pairwise checks use the two-policy selection, so only these two policies decide the
            // analyzer.
            PolicyAnalyzer analyzer = getAnalyzer(iPolicyOne, iPolicyTwo);
            result = analyzer.hasConflictACL(iPolicyOne, iPolicyTwo);
        }
        catch (SPLException e)
        {
            logger.severe(className + "->" + methodName + ": " + 
                          "exception: " + e.toString());
            throw new PolicyAnalysisException(className + "->" + methodName +
                                              ": " + "exception: " + e.toString());
        }

        logger.exiting(sourceClass, Thread.currentThread().getName() +
                       " " + methodName);
        return result;
    }

    /**
     * This is the implementation of the interface. This method simply delegates
     * the call to an appropriate analyzer.
     * @param iPolicyOne IPolicy.
     * @param iPolicyTwo IPolicy.
     * @throws PolicyAnalysisException if any exception occurs.
     * @see HyperspaceAnalyzer#hasConflictPatternMatch(IPolicy, IPolicy).
     * @see LinearAnalyzer#hasConflictPatternMatch(IPolicy, IPolicy)
     * @see CombinedAnalyzer#hasConflictPatternMatch(IPolicy, IPolicy)
     */
    public boolean hasConflictPatternMatch(IPolicy iPolicyOne,
                                           IPolicy iPolicyTwo)
        throws PolicyAnalysisException
    {
        String methodName = "hasConflictPatternMatch(IPolicy, IPolicy)";
        logger.entering(sourceClass, Thread.currentThread().getName() +
                        " " + methodName);

        boolean result = false;
        try
        {
            PolicyAnalyzer analyzer = getAnalyzer(iPolicyOne, iPolicyTwo);
            result = analyzer.hasConflictPatternMatch(iPolicyOne, iPolicyTwo);
        }
        catch (SPLException e)
        {
            logger.severe(className + "->" + methodName + ": " + 
                          "exception: " + e.toString());
            throw new PolicyAnalysisException(className + "->" + methodName +
                                              ": " + "exception: " + e.toString());
        }

        logger.exiting(sourceClass, Thread.currentThread().getName() +
                       " " + methodName);
        return result;
    }

    /**
     * This is the implementation of the interface. This method simply delegates
     * the call to an appropriate analyzer.
     * @param iPolicyOne IPolicy.
     * @param iPolicyTwo IPolicy.
     * @throws PolicyAnalysisException if any exception occurs.
     * @see HyperspaceAnalyzer#getIntersection(IPolicy, IPolicy).
     * @see LinearAnalyzer#getIntersection(IPolicy, IPolicy)
     * @see CombinedAnalyzer#getIntersection(IPolicy, IPolicy)
     */
    public HyperSpace getIntersection(IPolicy  iPolicyOne,
                                      IPolicy  iPolicyTwo)
        throws PolicyAnalysisException
    {
        String methodName = "getIntersection(IPolicy, IPolicy)";
        logger.entering(sourceClass, Thread.currentThread().getName() +
                        " " + methodName);

        HyperSpace result = null;
        try
        {
            PolicyAnalyzer analyzer = getAnalyzer(iPolicyOne, iPolicyTwo);
            result = analyzer.getIntersection(iPolicyOne, iPolicyTwo);
        }
        catch (SPLException e)
        {
            logger.severe(className + "->" + methodName + ": " + 
                          "exception: " + e.toString());
            throw new PolicyAnalysisException(className + "->" + methodName +
                                              ": " + "exception: " + e.toString());
        }

        logger.exiting(sourceClass, Thread.currentThread().getName() +
                       " " + methodName);
        return result;
    }

    /**
     * This is the implementation of the interface. This method simply delegates
     * the call to an appropriate analyzer.
     * @param iPolicy IPolicy.
     * @param iPolicies Collection.
     * @throws PolicyAnalysisException if any exception occurs.
     * @see HyperspaceAnalyzer#getUncoveredSpace(IPolicy, Collection).
     * @see LinearAnalyzer#getUncoveredSpace(IPolicy, Collection)
     * @see CombinedAnalyzer#getUncoveredSpace(IPolicy, Collection)
     */
    public HyperSpace getUncoveredSpace(IPolicy  iPolicy,
                                        Collection  iPolicies)
        throws PolicyAnalysisException
    {
        String methodName = "getUncoveredSpace(IPolicy, Collection)";
        logger.entering(sourceClass, Thread.currentThread().getName() +
                        " " + methodName);

        HyperSpace result = null;
        try
        {
            // Uncovered space without sensors is computed by an analyzer chosen from the untrimmed
            // conditions.
            PolicyAnalyzer analyzer = getAnalyzer(iPolicy, iPolicies);
            result =  analyzer.getUncoveredSpace(iPolicy, iPolicies);
        }
        catch (SPLException e)
        {
            logger.severe(className + "->" + methodName + ": " + 
                          "exception: " + e.toString());
            throw new PolicyAnalysisException(className + "->" + methodName +
                                              ": " + "exception: " + e.toString());
        }

        logger.exiting(sourceClass, Thread.currentThread().getName() +
                       " " + methodName);
        return result;
    }

    /**
     * This method is an implementation of the interface. This delegates the
     * call to an appropriate analyzer.
     * @param iPolicy IPolicy.
     * @param iPolicies Collection.
     * @param sensors Collection.
     * @throws PolicyAnalysisException if any exception occurs.
     * @see HyperspaceAnalyzer#isCovered(IPolicy, Collection, Collection).
     * @see LinearAnalyzer#isCovered(IPolicy, Collection, Collection).
     * @see CombinedAnalyzer#isCovered(IPolicy, Collection, Collection).
     */
    public boolean isCovered(IPolicy       iPolicy, 
                             Collection    iPolicies,
                             Collection    sensors)
        throws PolicyAnalysisException
    {
        String methodName = "isCovered(IPolicy, Collection, Collection)";
        logger.entering(sourceClass, Thread.currentThread().getName() +
                        " " + methodName);
        
        boolean result = false;
        try
        {
            // Selection trims the conditions by sensors, but the delegate receives the original
            // policies and the sensor list and performs any further trimming itself. An empty or
            // null sensor list fails here with IllegalArgumentException before any analysis is
            // done.
            PolicyAnalyzer analyzer = getAnalyzer(iPolicy, iPolicies, sensors);
            result =  analyzer.isCovered(iPolicy, iPolicies, sensors);
        }
        catch (SPLException e)
        {
            logger.severe(className + "->" + methodName + ": " + 
                          "exception: " + e.toString());
            throw new PolicyAnalysisException(className + "->" + methodName +
                                              ": " + "exception: " + e.toString());
        }
        
        logger.exiting(sourceClass, Thread.currentThread().getName() +
                       " " + methodName);
        return result;
    }

    /**
     * This is the implementation of the interface. This method simply delegates
     * the call to an appropriate analyzer.
     * @param iPolicy IPolicy.
     * @param iPolicies Collection.
     * @param sensors Collection.
     * @throws PolicyAnalysisException if any exception occurs.
     * @see HyperspaceAnalyzer#getUncoveredSpace(IPolicy, Collection, Collection).
     * @see LinearAnalyzer#getUncoveredSpace(IPolicy, Collection, Collection)
     * @see CombinedAnalyzer#getUncoveredSpace(IPolicy, Collection, Collection)
     */
    public HyperSpace getUncoveredSpace(IPolicy  iPolicy,
                                        Collection  iPolicies,
                                        Collection  sensors)
        throws PolicyAnalysisException
    {
        String methodName = "getUncoveredSpace(IPolicy, Collection, Collection)";
        logger.entering(sourceClass, Thread.currentThread().getName() +
                        " " + methodName);

        HyperSpace result = null;
        try
        {
            // Same as the sensor-based coverage check: an analyzer chosen from trimmed copies
            // analyzes the original policies restricted to the sensors.
            PolicyAnalyzer analyzer = getAnalyzer(iPolicy, iPolicies, sensors);
            result =  analyzer.getUncoveredSpace(iPolicy, iPolicies, sensors);
        }
        catch (SPLException e)
        {
            logger.severe(className + "->" + methodName + ": " + 
                          "exception: " + e.toString());
            throw new PolicyAnalysisException(className + "->" + methodName +
                                              ": " + "exception: " + e.toString());
        }

        logger.exiting(sourceClass, Thread.currentThread().getName() +
                       " " + methodName);
        return result;
    }

    /**
     * A compile-time constant, so it is available to every method even though it is declared last
     * in the class.
     */
    private static final String sourceClass = "AutoSelectAnalyzer";
}
