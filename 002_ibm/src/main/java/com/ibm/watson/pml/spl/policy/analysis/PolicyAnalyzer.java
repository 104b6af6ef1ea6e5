package com.ibm.watson.pml.spl.policy.analysis;

import com.ibm.watson.pml.policy.IPolicy;
import com.ibm.watson.pml.spl.analysis.hyperspace.range.HyperSpace;
import com.ibm.watson.pml.spl.policy.analysis.util.PolicyAnalysisException;

import java.util.Collection;

/**
 * This interface defines policy analyzer. It contains methods for
 * performing basic policy analysis tasks.
 */
public interface PolicyAnalyzer
{
    /**
     * This method checks whether the policy is covered by the collection of 
     * policies for the specified sensors.
     * @param iPolicy IPolicy.
     * @param iPolicies Collection.
     * @param sensors Collection.
     * @return true if iPolicy is covered by iPolicies for sensors;
     *         false otherwise.
     * @throws PolicyAnalysisException if any exception occurs.
     */
    public boolean isCovered(IPolicy       iPolicy,
                             Collection    iPolicies,
                             Collection    sensors)
        throws PolicyAnalysisException;

        /**
     * This method checks whether a policy is completely enclosed within
     * a collections of policies.
     * @param iPolicy IPolicy.
     * @param iPolicies Collection.
     * @return true if iPolicy is covered by iPolicies;
     *         false otherwise.
     * @throws PolicyAnalysisException if any exception occurs.
     */
    public boolean isCovered(IPolicy      iPolicy, 
                             Collection   iPolicies)
        throws PolicyAnalysisException;

    /**
     * This method checks whether a policy is completely enclosed within
     * another policy.
     * @param iPolicy IPolicy.
     * @param iPolicies Collection.
     * @return true if iPolicy is dominated by iPolicies;
     *         false otherwise.
     * @throws PolicyAnalysisException if any exception occurs.
     */
    public boolean isDominated(IPolicy     iPolicy, 
                               Collection  iPolicies)
        throws PolicyAnalysisException;

    /**
     * This method checks whether the specified policies are simultaneously
     * applicable.
     * @param iPolicyOne IPolicy.
     * @param iPolicyTwo IPolicy.
     * @return true if the two policies are simultaneously applicable;
     *         false otherwise.
     * @throws PolicyAnalysisException if any exception occurs.
     */
    public boolean isSimultaneouslyApplicable(IPolicy iPolicyOne,
                                              IPolicy iPolicyTwo)
        throws PolicyAnalysisException;

    /**
     * This method identifies the collection of policies that are simultaneously 
     * applicable with the specified policy.
     * @param iPolicy IPolicy.
     * @param iPolicies the collection of IPolicy's that are to be analyzed 
     *        against the specified policy.
     * @return the collection of policies that are simultaneously applicable
     *         with the specified policy; empty collection, if no such policy
     *         exists.
     * @throws PolicyAnalysisException if any exception occurs.
     */
    public Collection getSimultaneouslyApplicablePolicies(IPolicy   iPolicy, 
                                                          Collection iPolicies)
        throws PolicyAnalysisException;
    
    /**
     * This method checks whether an overlap of policies leads to
     * a conflict when combining policies defined by the same administrator.
     * @param iPolicyOne IPolicy.
     * @param iPolicyTwo IPolicy.
     * @return true if there is conflict; false otherwise.
     * @throws PolicyAnalysisException if any exception occurs.
     */
    public boolean hasConflictACL(IPolicy iPolicyOne,
                                  IPolicy iPolicyTwo)
        throws PolicyAnalysisException;    

    /**
     * This method checks whether an overlap of policies leads to
     * a conflict when combining policies defined by different administrators.
     * @param iPolicyOne IPolicy.
     * @param iPolicyTwo IPolicy.
     * @return true if there is conflict; false otherwise.
     * @throws PolicyAnalysisException if any exception occurs.
     */
    public boolean hasConflictPatternMatch(IPolicy iPolicyOne,
                                           IPolicy iPolicyTwo)
        throws PolicyAnalysisException;    

    /**
     * This method checks whether an overlap of policies leads to
     * a conflict with respect to a rule defined by the administrator with 
     * high confidence in his/her resolution.
     * @param iPolicyOne IPolicy.
     * @param iPolicyTwo IPolicy.
     * @param metaPolicy IPolicy.
     * @return true if there is conflict; false otherwise.
     * @throws PolicyAnalysisException if any exception occurs.
     */
    public boolean hasConflictMeta(IPolicy   iPolicyOne,
                                   IPolicy   iPolicyTwo,
                                   IPolicy   metaPolicy)
        throws PolicyAnalysisException;    
    
    /**
     * This method resolves conflicts, if any exist.
     * @param iPolicyOne IPolicy.
     * @param iPolicyTwo IPolicy.
     * @param metaPolicy IPolicy.
     * @return the resolved policy, if conflicting policies are found;
     *         the specified policy as-is, otherwise.
     * @throws PolicyAnalysisException if any exception occurs.
     */
    public IPolicy resolveConflict(IPolicy iPolicyOne,
                                   IPolicy iPolicyTwo,
                                   IPolicy metaPolicy)
        throws PolicyAnalysisException;    

    /**
     * This method returns the space in which the specified policies are
     * simultaneously applicable.
     * @param iPolicyOne IPolicy.
     * @param iPolicyTwo IPolicy.
     * @return HyperSpace.
     * @throws PolicyAnalysisException if any exception occurs.
     */
    public HyperSpace getIntersection(IPolicy iPolicyOne,
                                      IPolicy iPolicyTwo)
        throws PolicyAnalysisException;

    /**
     * This method returns the uncovered space within
     * <ul>
     *  <li>the specified policy, and
     *  <li>the collection of remaining policies.
     * </ul>
     * @param iPolicy IPolicy.
     * @param iPolicies Collection.
     * @return HyperSpace.
     * @throws PolicyAnalysisException if any exception occurs.   
     */
    public HyperSpace getUncoveredSpace(IPolicy iPolicy,
                                        Collection iPolicies)
        throws PolicyAnalysisException;

    /**
     * This method returns the uncovered space within
     * <ul>
     *  <li>the specified policy, and
     *  <li>the collection of remaining policies.
     * </ul>
     * Note that the analysis takes into account only the provided sensors.
     * @param iPolicy IPolicy.
     * @param iPolicies Collection.
     * @param sensors Collection.
     * @return HyperSpace.
     * @throws PolicyAnalysisException if any exception occurs.   
     */
    public HyperSpace getUncoveredSpace(IPolicy     iPolicy,
                                        Collection  iPolicies,
                                        Collection  sensors)
        throws PolicyAnalysisException;
}
