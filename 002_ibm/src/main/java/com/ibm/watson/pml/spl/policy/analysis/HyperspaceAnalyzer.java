/*
 * Answers analysis questions about SPL policies by turning each policy's boolean condition into a
 * HyperSpace, which is a region of values, and then using set operations on those regions: minus,
 * intersection, overlaps and isEmpty. Each public IPolicy method converts its arguments to
 * PolicyDefinition objects through SPLPolicyUtilities and hands them to a private overload of the
 * same name. SPLException and most RuntimeExceptions are rethrown as PolicyAnalysisException.
 * Conflict checks run in a fixed order: equal priority first, then overlapping conditions, then a
 * comparison of the decision text. Sensor-aware variants first trim every condition against the
 * sensor list and rebuild the policies, then reuse the plain checks.
 */
package com.ibm.watson.pml.spl.policy.analysis;

import com.ibm.watson.pml.policy.IPolicy;
import com.ibm.watson.pml.policy.PolicyTypeEnum;
import com.ibm.watson.pml.policy.spl.SPLPolicy;
import com.ibm.watson.pml.spl.analysis.hyperspace.HyperSpaceFactory;
import com.ibm.watson.pml.spl.analysis.hyperspace.range.HyperSpace;
import com.ibm.watson.pml.spl.policy.analysis.util.AnalysisLogger;
import com.ibm.watson.pml.spl.policy.analysis.util.CoveragePreprocessing;
import com.ibm.watson.pml.spl.policy.analysis.util.ExpressionUtilities;
import com.ibm.watson.pml.spl.policy.analysis.util.PolicyAnalysisException;
import com.ibm.watson.pml.spl.policy.analysis.util.SPLPolicyUtilities;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

import org.apache.imperius.spl.core.Expression;
import org.apache.imperius.spl.parser.exceptions.SPLException;
import org.apache.imperius.spl.parser.expressions.BooleanExpression;
import org.apache.imperius.spl.parser.expressions.impl.LogicalAnd;
import org.apache.imperius.spl.parser.expressions.impl.ReturnValues;
import org.apache.imperius.spl.parser.expressions.impl.StringConstant;
import org.apache.imperius.spl.parser.statements.ActionBlock;
import org.apache.imperius.spl.parser.statements.actions.impl.ExtrinsicMethodInvokeAction;
import org.apache.imperius.spl.parser.statements.impl.ConstantDefinition;
import org.apache.imperius.spl.parser.statements.impl.PolicyDefinition;

/**
 * Holds no instance state; every field is a static constant or the shared logger, so one instance
 * can serve any number of calls.
 */
public class HyperspaceAnalyzer implements PolicyAnalyzer
{
	/**
	 * Prefix for every exception and severe-log message, in the form "className->methodName:
	 * text".
	 */
	public static final String className = HyperspaceAnalyzer.class.getName();
    /**
     * Shared by all methods; most public entry points trace entering and, on success, exiting with
     * the current thread's name.
     */
    private static Logger logger = AnalysisLogger.getSPLLogger().getLogger();
	
    /**
     * Passed as the source-class argument to logger.entering and logger.exiting; messages
     * themselves are prefixed with className instead.
     */
    private static final String sourceClass = "HyperspaceRatifier";

    /**
     * Keyword that getDecisionString searches for in the raw policy text; its first occurrence
     * marks where the decision block begins.
     */
    private static final String DECISION = "Decision";
    
    
    /**
     * Treats two conditions as equal when each region contains the other, tested as two
     * differences that must both be empty. For example, A = [1,10] and B = [1,5] give A minus B =
     * (5,10], which is not empty, so the result is false even though B minus A is empty.
     */
    public boolean isEqual(BooleanExpression beOne, BooleanExpression beTwo) throws PolicyAnalysisException
    {
		final String methodName = "isEqual(BooleanExpression, BooleanExpression)";
		logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);
		
		// The factory's result is checked for null below before any set operation, because calling
		// minus on a null HyperSpace would throw.
		HyperSpace hsOne = HyperSpaceFactory.getHyperSpace(beOne);
		HyperSpace hsTwo = HyperSpaceFactory.getHyperSpace(beTwo);
		
		if (hsOne == null || hsTwo == null)
		{
			throw new PolicyAnalysisException("argument can't be null.");
		}
		
		// result1 holds exactly when region one lies inside region two; result2 holds for the
		// reverse containment.
		boolean result1 = hsOne.minus(hsTwo).isEmpty();
		boolean result2 = hsTwo.minus(hsOne).isEmpty();
		
		if (result1 && result2)
		{
			return true;
		}
		else
		{
			return false;
		}
    }
   
	/**
	 * A policy counts as covered when subtracting every group member's region from its own region
	 * leaves nothing. The group members need not share its priority here; isDominated narrows the
	 * group before calling this method.
	 */
	private boolean isCovered(PolicyDefinition policyToBeChecked, Collection policyGroup)
	throws PolicyAnalysisException
	{
		final String methodName = "isCovered(PolicyDefinition, Collection)";
		logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);
	
		try
		{
			// only single variable expressions are allowed
			if (!SPLPolicyUtilities.containsOnlySingleVariable(policyToBeChecked, policyGroup))
			{
				// The check covers the target and every group member together, so a single
				// multi-variable member rejects the whole call.
				logger.severe(className + "->" + methodName + ": " +
					"policy containing multiple varibles");
				
				throw new PolicyAnalysisException(className + "->" + methodName + ": " +
					"policy containing multiple varibles");
			}
			
			// For example, a target over [0,10] and a group of [0,4] and [3,10] leave an empty
			// remainder, so the result is true. Dropping the [3,10] member would leave (4,10] and
			// give false.
			HyperSpace remaining = getUncoveredSpace(policyToBeChecked, policyGroup);
									
			// check if hyperspaces of all policies in iPolicies covers
			// that of iPolicy.
			return remaining.isEmpty();			
		}
		catch (RuntimeException e)
		{
			// Catches runtime failures such as a ClassCastException, raised when a condition does
			// not flatten to a BooleanExpression, and rethrows them as PolicyAnalysisException
			// carrying the original exception's text.
			logger.severe(className + "->" + methodName + ": " +
				"exception: " + e.toString());
				
			throw new PolicyAnalysisException(className + "->" + methodName + ": " +
				"exception: " + e.toString());
		}
	}    
   
    /**
     * Asks whether the policy is covered using only the group members whose priority is higher
     * than or equal to its own. Lower-priority members can never dominate it.
     */
    private boolean isDominated(PolicyDefinition policyToBeChecked, Collection policyGroup)
    throws PolicyAnalysisException
    {
		final String methodName = "isDominated(PolicyDefinition, Collection)";
		logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);
	
		try
		{
			// get all policies with higher or equal priority
			Collection policies = SPLPolicyUtilities.getPoliciesWithHigherOrEqualPriority
				(policyToBeChecked, policyGroup);
			
			// With no such members the answer is false right away, skipping the single-variable
			// check. A policy therefore counts as not dominated even if its own region is empty.
			if (policies.isEmpty())
			{
				return false;
			}
		
			// check whether iPolicy is covered by those policies
			return isCovered(policyToBeChecked, policies);	
		}
		catch (RuntimeException e)
		{
			logger.severe(className + "->" + methodName + ": " +
				"exception: " + e.toString());
				
			throw new PolicyAnalysisException(className + "->" + methodName + ": " +
				"exception: " + e.toString());
		}
    }
    
    /**
     * Two policies can apply at the same time exactly when their condition regions overlap. Both
     * conditions go through the same single-variable check and flattening that the coverage checks
     * use. If the factory returned null for the first policy, the overlaps call would throw a
     * NullPointerException, which the catch below turns into PolicyAnalysisException.
     */
    private boolean isSimultaneouslyApplicable(PolicyDefinition policyOne, PolicyDefinition policyTwo)
    throws PolicyAnalysisException
    {
		final String methodName = "isSimultaneouslyApplicable(ACPolicy, ACPolicy)";
		logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);
	
		try
		{
			// only single variable expressions are allowed
			if (!SPLPolicyUtilities.containsOnlySingleVariable(policyOne, policyTwo))
			{
				logger.severe(className + "->" + methodName + ": " +
					" not single variable expression");
					
				throw new PolicyAnalysisException(className + "->" + methodName + ": " +
					" not single variable expression");
			}
		
			// get the hyperspaces for these two policies
			BooleanExpression be1 = (BooleanExpression)
				ExpressionUtilities.flattenCollectionExpressions(policyOne.getCondition());
			BooleanExpression be2 = (BooleanExpression)
				ExpressionUtilities.flattenCollectionExpressions(policyTwo.getCondition());
			
			HyperSpace hs1 = HyperSpaceFactory.getHyperSpace(be1);
			HyperSpace hs2 = HyperSpaceFactory.getHyperSpace(be2);
			
			// return true if the two hyperspaces overlap
			if (!hs1.overlaps(hs2))
			{
				return false;
			}
			else
			{
				return true;
			}
		}
		catch (RuntimeException e)
		{
			logger.severe(className + "->" + methodName + ": " +
				"exception: " + e.toString());
				
			throw new PolicyAnalysisException(className + "->" + methodName + ": " +
				"exception: " + e.toString());
		}
    }
    
    /**
     * Builds both regions the same way as isSimultaneouslyApplicable and returns their
     * intersection, so the result is the set of values for which both policies apply.
     */
    private HyperSpace getIntersection(PolicyDefinition policyOne, PolicyDefinition policyTwo)
    throws PolicyAnalysisException
    {
		final String methodName = "getIntersection(PolicyDefinition, PolicyDefinition)";
		logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);
	
		try
		{
			// only single variable expressions are allowed
			if (!SPLPolicyUtilities.containsOnlySingleVariable(policyOne, policyTwo))
			{
				logger.severe(className + "->" + methodName + ": " +
					" not single variable expression");
				
				throw new PolicyAnalysisException(className + "->" + methodName + ": " +
					" not single variable expression");
			}
			
			BooleanExpression be1 = (BooleanExpression)
				ExpressionUtilities.flattenCollectionExpressions(policyOne.getCondition());
			BooleanExpression be2 = (BooleanExpression)
				ExpressionUtilities.flattenCollectionExpressions(policyTwo.getCondition());
				
			HyperSpace hs1 = HyperSpaceFactory.getHyperSpace(be1);
			HyperSpace hs2 = HyperSpaceFactory.getHyperSpace(be2);
				
			// return the intersecting subspace of these two hyperspace
			return hs1.intersection(hs2);
		}
		catch (RuntimeException e)
		{
			logger.severe(className + "->" + methodName + ": " +
				"exception: " + e.toString());
			
			throw new PolicyAnalysisException(className + "->" + methodName + ": " +
				"exception: " + e.toString());
		}
    }
        
    /**
     * Filters the group down to the members whose regions overlap the target policy's region. It
     * keeps them in the group's iteration order, and duplicate entries stay duplicated because
     * each match is added to the Vector. Each pair check runs its own single-variable check, so
     * any multi-variable member makes the whole call fail.
     */
    private Collection getSimultaneouslyApplicablePolicies
    (PolicyDefinition policyToBeChecked, Collection policyGroup)
    throws PolicyAnalysisException
    {
		final String methodName = "getSimultaneouslyApplicablePolicies(PolicyDefinition, Collection)";
		logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);
	
		try
		{
			Vector result = new Vector();
			Iterator it = policyGroup.iterator();
						
			while (it.hasNext())		
			{
				PolicyDefinition policy = (PolicyDefinition) it.next();
				
				// Null entries are skipped rather than failing the call.
				if (policy == null)
				{
					continue;
				}
				
				// the two policies are not required to have the same priority
				if (isSimultaneouslyApplicable(policy, policyToBeChecked))
				{
					result.add(policy);
				}
			}
			
			return result;
		}
		catch (RuntimeException e)
		{
			logger.severe(className + "->" + methodName + ": " +
				"exception: " + e.toString());
			
			throw new PolicyAnalysisException(className + "->" + methodName + ": " +
				"exception: " + e.toString());
		}
    }
    
    /**
     * Starts from the target's region and subtracts each member's region in turn, so the result is
     * the part of the target that no member covers. For example, a target [0,10] minus [0,3]
     * leaves (3,10], minus [2,6] leaves (6,10], and minus [8,12] leaves (6,8). Unlike isCovered,
     * this method does no single-variable check and catches no RuntimeException.
     */
    private HyperSpace getUncoveredSpace(PolicyDefinition policy, Collection policyGroup)
    throws PolicyAnalysisException
    {
		final String methodName = "getUncoveredSpace(PolicyDefinition, Collection)";
		logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);
			
		BooleanExpression be = (BooleanExpression)
			ExpressionUtilities.flattenCollectionExpressions(policy.getCondition());
		HyperSpace hs = HyperSpaceFactory.getHyperSpace(be);
		
		if (hs == null) // target null
		{
			// Returns a HyperSpace object instead of null, so isCovered can call isEmpty on the
			// result without a null check.
			return HyperSpace.getNullHyperSpace();
		}
						
		Iterator iterator = policyGroup.iterator();

		// hyperspace will be the difference between target policy and union of
		// the policies in the group.
		while (iterator.hasNext())		
		{
			PolicyDefinition rule = (PolicyDefinition) iterator.next();
			
			// Null group entries are skipped, so they cover nothing.
			if (rule == null)
			{
				continue;	
			}
			
			BooleanExpression be1 = (BooleanExpression)
				ExpressionUtilities.flattenCollectionExpressions(rule.getCondition());
			HyperSpace hs1 = HyperSpaceFactory.getHyperSpace(be1);
			
			// A member whose condition gives no region leaves the remainder unchanged.
			if (hs1 != null)
			{
				hs = hs.minus(hs1);
			}
									
			// Stops once nothing remains, because subtracting further members from an empty region
			// cannot make it larger.
			if (hs.isEmpty())
			{
				break;
			}
		}
	
		return hs;
    }
    
    // start of implementation of the PolicyAnalyzer interface.
    
    @Override
    public Collection getSimultaneouslyApplicablePolicies(IPolicy iPolicy, Collection iPolicies)
    throws PolicyAnalysisException
    {
		// Converts the target and the whole group to PolicyDefinition objects and delegates to the
		// private filter. Only the SPLException raised during conversion is wrapped here; the
		// private method already wraps its own runtime failures.
		final String methodName = "getSimultaneouslyApplicablePolicies(IPolicy, Collection)";
		logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);
	
		Collection result = null;

		try
		{
			PolicyDefinition pd = SPLPolicyUtilities.getPolicyDefinition(iPolicy);
			Collection pds = SPLPolicyUtilities.getPolicyDefinition(iPolicies);
			
			result = getSimultaneouslyApplicablePolicies(pd, pds);
		}
		catch (SPLException e)
		{
			logger.severe(className + "->" + methodName + ": " +
				"exception: " + e.toString());
			
			throw new PolicyAnalysisException(className + "->" + methodName + ": " +
				"exception: " + e.toString());
		}
		
		// Exit is logged only on success; every failure path leaves by throwing first.
		logger.exiting(sourceClass, Thread.currentThread().getName() + " " + methodName);

		return result;
    }
    
    /**
     * Picks the winner named by the meta policy. First the meta policy must pass getActions's
     * validation. Its decision must then be an extrinsic method call whose expression is a
     * ReturnValues holding exactly one StringConstant. That string is matched, ignoring case,
     * against the two policy names. For example, names "allowA" and "denyB" with the answer
     * "DENYB" return iPolicyTwo. An answer that matches neither name is rejected.
     */
    @Override
    public IPolicy resolveConflict(IPolicy iPolicyOne, IPolicy iPolicyTwo, IPolicy metaPolicy)
    throws PolicyAnalysisException
    {
		final String methodName = "resolveConflict(IPolicy, IPolicy, IPolicy)";
		logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);

		IPolicy result = null;
	
		try
		{
			String pOneName = iPolicyOne.getName();
			String pTwoName = iPolicyTwo.getName();
			
			// trim makes a name made only of whitespace count as missing, just like a null name.
			if (pOneName == null || pOneName.trim().equals(""))
			{
				throw (new PolicyAnalysisException(className + "->" + methodName + ": " +
					"invalid argument iPolicyOne."));
			}
			else if (pTwoName == null || pTwoName.trim().equals(""))
			{
				throw (new PolicyAnalysisException(className + "->" + methodName + ": " +
					"invalid argument iPolicyTwo."));
			}			
			
			PolicyDefinition meta = SPLPolicyUtilities.getPolicyDefinition(metaPolicy);
			// validates the meta policy
			getActions(meta);
			
			ActionBlock ab = meta.getDecision();
			
			// instanceof is false for null, so a missing decision is rejected by the same test.
			if (!(ab instanceof ExtrinsicMethodInvokeAction))
			{
				throw (new PolicyAnalysisException(className + "->" + methodName + ": " +
					"invalid meta policy."));				
			}
			
			ExtrinsicMethodInvokeAction emia = (ExtrinsicMethodInvokeAction) ab;
			Expression exp = emia.getActionExpression();
			
			if (!(exp instanceof ReturnValues))
			{
				throw (new PolicyAnalysisException(className + "->" + methodName + ": " +
					"invalid meta policy."));				
			}			
			
			ReturnValues rv = (ReturnValues) exp;
			// The checks that follow require exactly one subexpression: none fails, and a second
			// one after the first fails.
			Iterator it = rv.getSubexpressions();
			
			if (!it.hasNext())
			{
				throw (new PolicyAnalysisException(className + "->" + methodName + ": " +
					"invalid meta policy."));				
			}
			
			Object first = it.next();
			if (!(first instanceof StringConstant))
			{
				throw (new PolicyAnalysisException(className + "->" + methodName + ": " +
					"invalid meta policy."));
			}
			StringConstant answer = (StringConstant) first;
			
			if (it.hasNext())
			{
				throw (new PolicyAnalysisException(className + "->" + methodName + ": " +
					"invalid meta policy."));				
			}
			
			// evaluate's result is cast to String; the following null check rejects a constant
			// with no value.
			String s = (String) answer.evaluate();
			
			if (s == null)
			{
				throw (new PolicyAnalysisException(className + "->" + methodName + ": " +
					"invalid meta policy."));
			}
			
			// resolve to the policy in the answer
			if (s.equalsIgnoreCase(pOneName))
			{
				// The first name is tested first, so when both names match ignoring case,
				// iPolicyOne wins.
				result = iPolicyOne;
			}
			else if (s.equalsIgnoreCase(pTwoName))
			{
				result = iPolicyTwo;
			}
			else
			{
				throw (new PolicyAnalysisException(className + "->" + methodName + ": " +
					"invalid meta policy."));
			}
		}
		catch (SPLException e)
		{
			// Any SPLException from conversion or evaluation becomes the generic "invalid meta
			// policy" message, without the original exception's text.
			throw (new PolicyAnalysisException(className + "->" + methodName + ": " +
				"invalid meta policy."));
		}
		
		logger.exiting(sourceClass, Thread.currentThread().getName() + " " + methodName);

		return result;
    }

    /**
     * Reports a conflict only when all three tests pass in this order: the two priorities are
     * equal, the conditions overlap, and hasConflictInActions finds that the meta policy declares
     * the two decisions to be in conflict. Different priorities give false even when the regions
     * overlap.
     */
    @Override
    public boolean hasConflictMeta(IPolicy iPolicyOne, IPolicy iPolicyTwo, IPolicy metaPolicy)
    throws PolicyAnalysisException
    {
		final String methodName = "hasConflict(IPolicy, IPolicy, IPolicy)";
		logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);
		
		boolean result = false;
	
		try
		{
			// check if same priority
			PolicyDefinition pd1 = SPLPolicyUtilities.getPolicyDefinition(iPolicyOne);
			PolicyDefinition pd2 = SPLPolicyUtilities.getPolicyDefinition(iPolicyTwo);
			Integer p1 = SPLPolicyUtilities.getPriorityValue(pd1);
			Integer p2 = SPLPolicyUtilities.getPriorityValue(pd2);
			
			// Integer.equals compares values; comparing the two boxed objects with != would
			// compare identity instead.
			if (!p1.equals(p2))
			{
				return false;
			}
			
			// check if simultaneously applicable
			if (!isSimultaneouslyApplicable(pd1, pd2))
			{
				return false;
			}
			
			// Reached only for policies with equal priority and overlapping conditions; the meta
			// policy is not read on either earlier return.
			result = hasConflictInActions(iPolicyOne, iPolicyTwo, metaPolicy);
		}
		catch (SPLException e)
		{
			logger.severe(className + "->" + methodName + ": " +
				"exception: " + e.toString());
			
			throw new PolicyAnalysisException(className + "->" + methodName + ": " +
				"exception: " + e.toString());
		}

		logger.exiting(sourceClass, Thread.currentThread().getName() + " " + methodName);

		return result;
    }
        
    /**
     * Compares the two decision strings with all spaces removed. Identical strings never conflict.
     * When the pair equals the meta policy's two constants, in either order, the meta decision's
     * single string decides: "true" or "false", ignoring case. Any other pair of different actions
     * returns false without reading the meta decision. For example, constants "Allow" and "Deny"
     * and decisions "Deny" and "Allow" fall into the second branch.
     */
    private boolean hasConflictInActions(IPolicy iPolicyOne, IPolicy iPolicyTwo, IPolicy metaPolicy)
    throws PolicyAnalysisException
    {
		final String methodName = "hasConflictInActions(IPolicy, IPolicy, IPolicy)";
		
		boolean result = false;
		
		try
		{
			// get the two possible answers from meta policy
			PolicyDefinition meta = SPLPolicyUtilities.getPolicyDefinition(metaPolicy);
			// getActions both validates the meta policy and returns its two constants with spaces
			// removed. The decision strings are stripped the same way below so that the two can be
			// compared.
			String actions[] = getActions(meta);
			
			// get the action string of each policy
			String actionOne = getDecisionString(iPolicyOne);
			String actionTwo = getDecisionString(iPolicyTwo);
			
			// The regex " " matches only space characters; getDecisionString has already removed
			// line breaks and tabs.
			actionOne = actionOne.replaceAll(" ", "");
			actionTwo = actionTwo.replaceAll(" ", "");
			
			// Checked before the meta constants, so two policies with the same action never count
			// as conflicting, whatever the meta policy says.
			if (actionOne.equals(actionTwo))
			{
				result = false;
			}
			else if ((actionOne.equals(actions[0]) && actionTwo.equals(actions[1])) ||
			(actionOne.equals(actions[1]) && actionTwo.equals(actions[0])))
			{				
				// the meta policy's decision holds the answer
				ActionBlock ab = meta.getDecision();
				
				if (!(ab instanceof ExtrinsicMethodInvokeAction))
				{
					throw (new PolicyAnalysisException(className + "->" + methodName + ": " +
						"invalid meta policy."));				
				}
				
				ExtrinsicMethodInvokeAction emia = (ExtrinsicMethodInvokeAction) ab;
				Expression exp = emia.getActionExpression();
				
				if (!(exp instanceof ReturnValues))
				{
					throw (new PolicyAnalysisException(className + "->" + methodName + ": " +
						"invalid meta policy."));				
				}			
				
				ReturnValues rv = (ReturnValues) exp;
				Iterator it = rv.getSubexpressions();
				
				if (!it.hasNext())
				{
					throw (new PolicyAnalysisException(className + "->" + methodName + ": " +
						"invalid meta policy."));				
				}
				
				Object first = it.next();
				if (!(first instanceof StringConstant))
				{
					throw (new PolicyAnalysisException(className + "->" + methodName + ": " +
						"invalid meta policy."));
				}
				StringConstant answer = (StringConstant) first;
				
				if (it.hasNext())
				{
					throw (new PolicyAnalysisException(className + "->" + methodName + ": " +
						"invalid meta policy."));				
				}
				
				String s = (String) answer.evaluate();
				
				if (s == null)
				{
					throw (new PolicyAnalysisException(className + "->" + methodName + ": " +
						"invalid meta policy."));
				}
				
				// Only the literal strings "true" and "false", in any case, are accepted; any
				// other answer makes the meta policy invalid.
				if (s.equalsIgnoreCase("true"))
				{
					result = true;
				}
				else if (s.equalsIgnoreCase("false"))
				{
					result = false;
				}
				else
				{
					throw (new PolicyAnalysisException(className + "->" + methodName + ": " +
						"invalid meta policy."));
				}
			}			
		}
		catch (SPLException e)
		{
			// Any SPLException from conversion or evaluation ends up as the generic meta-policy
			// error.
			throw (new PolicyAnalysisException(className + "->" + methodName + ": " +
				"invalid meta policy."));
		}
		
		return result;
    }
    
    /**
     * Validates a meta policy and returns its two possible actions, in declaration order. It
     * requires exactly two declared constants and a condition that flattens to a LogicalAnd whose
     * evaluation is Boolean true. Both constants must be initialised by StringConstants. The
     * flattening and its cast run before the try, so a ClassCastException there reaches the caller
     * unwrapped.
     */
    private String[] getActions(PolicyDefinition meta)
    throws PolicyAnalysisException
    {
		final String methodName = "getActions(PolicyDefinition)";
		
		List constants = meta.getDeclStmt().getConstantList();
		
		// The constant count is checked first, so a meta policy with the wrong number of constants
		// fails before its condition is examined.
		if (constants.size() != 2)
		{
			throw (new PolicyAnalysisException(className + "->" + methodName + ": " +
				"invalid meta policy."));								
		}
		
		BooleanExpression be = (BooleanExpression)
			ExpressionUtilities.flattenCollectionExpressions(meta.getCondition());
			
		if (!(be instanceof LogicalAnd))
		{
			throw (new PolicyAnalysisException(className + "->" + methodName + ": " +
				"invalid meta policy."));								
		}
		
		try
		{
			// A condition that evaluates to false makes the meta policy invalid, even when its
			// structure is correct.
			boolean b = ((Boolean) be.evaluate()).booleanValue();
			
			if (!b)
			{
				throw (new PolicyAnalysisException(className + "->" + methodName + ": " +
					"invalid meta policy."));								
			}
			
			ConstantDefinition cd1 = (ConstantDefinition) constants.get(0);
			ConstantDefinition cd2 = (ConstantDefinition) constants.get(1);
			
			Expression exp1 = cd1.getInitExpr();
			Expression exp2 = cd2.getInitExpr();
			
			if (!(exp1 instanceof StringConstant) || !(exp2 instanceof StringConstant))
			{
				throw (new PolicyAnalysisException(className + "->" + methodName + ": " +
					"invalid meta policy."));								
			}
			
			String result[] = new String[2];
			
			// Spaces are removed from both constants so that they compare equal to decision
			// strings that are stripped the same way.
			result[0] = ((String) exp1.evaluate()).replaceAll(" ", "");
			result[1] = ((String) exp2.evaluate()).replaceAll(" ", "");
			
			return result;
		}
		catch (SPLException e)
		{
			throw (new PolicyAnalysisException(className + "->" + methodName + ": " +
				"invalid meta policy."));								
		}
    }
   
    /**
     * Pulls the decision text out of the raw policy string. It finds the first "Decision", takes
     * the text between the first "{" and the first "}" after it, removes CR, LF and tab
     * characters, and trims the result. For example, "Decision { Allow(); }" yields "Allow();". If
     * "Decision" is absent, indexOf returns -1 and substring throws
     * StringIndexOutOfBoundsException. Nested braces end at the first closing brace.
     */
    private String getDecisionString(IPolicy policy)
    {
		String p = new String(policy.getPolicyString());
		
		p = p.substring(p.indexOf(DECISION));
		
		int start = p.indexOf("{") + 1;
		int end = p.indexOf("}");
		
		p = p.substring(start, end);
		p = p.replaceAll("\r", "");
		p = p.replaceAll("\n", "");
		p = p.replaceAll("\t", "");
		
		return p.trim();
    }

    /*
     * Checking whether iPolicy is covered by iPolicies.
     *
     * @param iPolicy an IPolicy.
     * @param iPolicies a Collection of IPolicy objects.
     * @return true if iPolicy is covered by iPolicies, false otherwise.
     */
    @Override
    public boolean isCovered(IPolicy iPolicy, Collection iPolicies)
    throws PolicyAnalysisException
    {
		// Converts the target and the group, then delegates; the private overload enforces the
		// single-variable rule and wraps any runtime failures.
		final String methodName = "isCovered(IPolicy, Collection)";
		logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);
	
		boolean result = false;
    	try
		{
			PolicyDefinition pd = SPLPolicyUtilities.getPolicyDefinition(iPolicy);
			Collection pds = SPLPolicyUtilities.getPolicyDefinition(iPolicies);
			
			result = isCovered(pd, pds);
    	}
    	catch (SPLException e)
    	{				
    		logger.severe(className + "->" + methodName + ": " +
    			"exception: " + e.toString());
			
    		throw new PolicyAnalysisException(className + "->" + methodName + ": " +
    			"exception: " + e.toString());
    	}
    		
		logger.exiting(sourceClass, Thread.currentThread().getName() + " " + methodName);

		return result;
    }
    
    /*
     * Checking whether iPolicy is dominated by iPolicies.
     *
     * @param iPolicy an IPolicy.
     * @param iPolicies a Collection of IPolicy objects.
     * @return true if iPolicy is dominated by iPolicies, false otherwise.
     */
    @Override
    public boolean isDominated(IPolicy iPolicy, Collection iPolicies)
    throws PolicyAnalysisException
    {
		// Converts the target and the group, then delegates; only group members whose priority is
		// higher than or equal to the target's are used.
		final String methodName = "isDominated(IPolicy, Collection)";
		logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);
	
		boolean result = false;
		try
		{
			PolicyDefinition pd = SPLPolicyUtilities.getPolicyDefinition(iPolicy);
			Collection pds = SPLPolicyUtilities.getPolicyDefinition(iPolicies);
			
			result = isDominated(pd, pds);
    	}
    	catch (SPLException e)
    	{				
    		logger.severe(className + "->" + methodName + ": " +
    			"exception: " + e.toString());
			
    		throw new PolicyAnalysisException(className + "->" + methodName + ": " +
    			"exception: " + e.toString());
    	}
    		
		logger.exiting(sourceClass, Thread.currentThread().getName() + " " + methodName);

		return result;
    }
    
    /*
     * Checking whether two policies can be simultaneously applicable.
     *
     * @param iPolicyOne an IPolicy.
     * @param iPolicyTwo an IPolicy.
     * @return true if two policies can be applied simultaneously, false otherwise
     */
    @Override
    public boolean isSimultaneouslyApplicable(IPolicy iPolicyOne, IPolicy iPolicyTwo)
    throws PolicyAnalysisException
    {
		// Converts both policies and delegates to the private overlap test; the order of the two
		// policies does not change which check runs.
		final String methodName = "isSimultaneouslyApplicable(IPolicy, IPolicy)";
		logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);
	
		boolean result = false;
		try
		{
			PolicyDefinition pd1 = SPLPolicyUtilities.getPolicyDefinition(iPolicyOne);
			PolicyDefinition pd2 = SPLPolicyUtilities.getPolicyDefinition(iPolicyTwo);
			
			result = isSimultaneouslyApplicable(pd1, pd2);
    	}
    	catch (SPLException e)
    	{				
    		logger.severe(className + "->" + methodName + ": " +
    			"exception: " + e.toString());
			
    		throw new PolicyAnalysisException(className + "->" + methodName + ": " +
    			"exception: " + e.toString());
    	}
    		
		logger.exiting(sourceClass, Thread.currentThread().getName() + " " + methodName);

		return result;	
    }
    
    /**
     * Get the hyperspace intersection of two policies.
     *
     * @param iPolicyOne an IPolicy.
     * @param iPolicyTwo an IPolicy.
     * @return a HyperSpace object that contains the intersection of two policies.
     */
    @Override
    public HyperSpace getIntersection(IPolicy iPolicyOne, IPolicy iPolicyTwo)
    throws PolicyAnalysisException
    {
		// Converts both policies and returns the intersection of their regions from the private
		// overload.
		final String methodName = "getIntersection(IPolicy, IPolicy)";
		logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);
	
		HyperSpace result = null;
		
		try
		{
			PolicyDefinition pd1 = SPLPolicyUtilities.getPolicyDefinition(iPolicyOne);
			PolicyDefinition pd2 = SPLPolicyUtilities.getPolicyDefinition(iPolicyTwo);
			
			result = getIntersection(pd1, pd2);
    	}
    	catch (SPLException e)
    	{				
    		logger.severe(className + "->" + methodName + ": " +
    			"exception: " + e.toString());
			
    		throw new PolicyAnalysisException(className + "->" + methodName + ": " +
    			"exception: " + e.toString());
    	}
    		
		logger.exiting(sourceClass, Thread.currentThread().getName() + " " + methodName);

		return result;	
    }
    
    /*
     * Checking whether two policies have conflict.
     *
     * @param iPolicyOne an IPolicy.
     * @param iPolicyTwo an IPolicy.
     * @return true if two policies have conflict, false otherwise
     */
    @Override
    public boolean hasConflictACL(IPolicy iPolicyOne, IPolicy iPolicyTwo)
    throws PolicyAnalysisException
    {
		// Requires both policies to have type AUTHORIZATION and throws before any parsing
		// otherwise. It then applies the same priority and overlap tests as hasConflictMeta, but
		// without a meta policy: any difference in the decision text counts as a conflict.
		final String methodName = "hasConflictACL(IPolicy, IPolicy)";
		logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);
		
		PolicyTypeEnum pTypeOne = iPolicyOne.getType();
		PolicyTypeEnum pTypeTwo = iPolicyTwo.getType();
		
		if (!((pTypeOne == PolicyTypeEnum.AUTHORIZATION)
		    && (pTypeTwo == PolicyTypeEnum.AUTHORIZATION)))
		{
			throw (new PolicyAnalysisException(className + "->" + methodName + ": " +
				"invalid policy type."));
		}
		
		boolean result = false;
		
		try
		{
			PolicyDefinition pd1 = SPLPolicyUtilities.getPolicyDefinition(iPolicyOne);
			PolicyDefinition pd2 = SPLPolicyUtilities.getPolicyDefinition(iPolicyTwo);
			Integer p1 = SPLPolicyUtilities.getPriorityValue(pd1);
			Integer p2 = SPLPolicyUtilities.getPriorityValue(pd2);
			
			if (!p1.equals(p2))
			{
				return false;
			}
			
			if (!isSimultaneouslyApplicable(pd1, pd2))
			{
				return false;
			}

			// String.replace takes a literal target here, which has the same effect as the regex
			// removal used in hasConflictInActions.
			String actionOne = getDecisionString(iPolicyOne).replace(" ", "");
			String actionTwo = getDecisionString(iPolicyTwo).replace(" ", "");
						
			// For example, "Allow();" and "Deny();" conflict, while "Allow ( );" and "Allow();" do
			// not, because spaces are removed first.
			result = (!(actionOne.equals(actionTwo)));
					
    	}
    	catch (SPLException e)
    	{				
    		logger.severe(className + "->" + methodName + ": " +
    			"exception: " + e.toString());
			
    		throw new PolicyAnalysisException(className + "->" + methodName + ": " +
    			"exception: " + e.toString());
    	}
    		
		logger.exiting(sourceClass, Thread.currentThread().getName() + " " + methodName);

		return result;
    }
    
    /*
     * Checking whether two policies have conflict.
     *
     * @param iPolicyOne an IPolicy.
     * @param iPolicyTwo an IPolicy.
     * @return true if two policies have conflict, false otherwise
     */
    @Override
    public boolean hasConflictPatternMatch(IPolicy iPolicyOne, IPolicy iPolicyTwo)
    throws PolicyAnalysisException
    {
		// Applies the same sequence as hasConflictACL (equal priority, overlapping conditions,
		// different decision text), but with no check on the policy type.
		final String methodName = "hasConflictPatternMatch(IPolicy, IPolicy)";
		logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);
		
		boolean result = false;
		
		try
		{
			PolicyDefinition pd1 = SPLPolicyUtilities.getPolicyDefinition(iPolicyOne);
			PolicyDefinition pd2 = SPLPolicyUtilities.getPolicyDefinition(iPolicyTwo);
			Integer p1 = SPLPolicyUtilities.getPriorityValue(pd1);
			Integer p2 = SPLPolicyUtilities.getPriorityValue(pd2);
			
			if (!p1.equals(p2))
			{
				return false;
			}
			
			if (!isSimultaneouslyApplicable(pd1, pd2))
			{
				return false;
			}

			String actionOne = getDecisionString(iPolicyOne).replace(" ", "");
			String actionTwo = getDecisionString(iPolicyTwo).replace(" ", "");
						
			result = (!(actionOne.equals(actionTwo)));
					
    	}
    	catch (SPLException e)
    	{				
    		logger.severe(className + "->" + methodName + ": " +
    			"exception: " + e.toString());
			
    		throw new PolicyAnalysisException(className + "->" + methodName + ": " +
    			"exception: " + e.toString());
    	}
    		
		logger.exiting(sourceClass, Thread.currentThread().getName() + " " + methodName);

		return result;
    }
    
    /*
     * Get the space of iPolicy which is not covered by iPolicies.
     *
     * @param iPolicy an IPolicy.
     * @param iPolicies a Collection of IPolicy objects.
     * @return the space of iPolicy that is not covered by iPolicies.
     */
    @Override
    public HyperSpace getUncoveredSpace(IPolicy iPolicy, Collection iPolicies)
    throws PolicyAnalysisException
    {
    	// Wraps only conversion failures, using just the exception's text. Runtime exceptions from
    	// the private overload reach the caller unchanged, and no exit is logged.
    	final String methodName = "getUncoveredSpace(IPolicy, Collection)";
    	
    	logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);
    	
    	PolicyDefinition pd = null;
    	Collection pds = null;
		
		try
    	{
    		pd = SPLPolicyUtilities.getPolicyDefinition(iPolicy);
			pds = SPLPolicyUtilities.getPolicyDefinition(iPolicies);			
		}
		catch (SPLException e)
		{
			throw (new PolicyAnalysisException(e.toString()));
		}
    	
    	// A null target region yields the null HyperSpace instead of an exception.
    	return getUncoveredSpace(pd, pds);
    }

	/**
	 * Restricts the coverage check to the given sensors. Each condition is trimmed by
	 * CoveragePreprocessing.trimBranches, the policy text is rewritten with the trimmed condition,
	 * and new SPLPolicy objects are built from the results. The check then runs on those rebuilt
	 * policies. Only a null or empty sensor list reaches the caller as IllegalArgumentException,
	 * because that throw sits outside the try.
	 */
	@Override
	public boolean isCovered(
		IPolicy iPolicy,
		Collection iPolicies,
		Collection sensors) 
		throws PolicyAnalysisException
	{
		final String methodName = "isCovered(PolicyDefinition, Collection, Collection)";
		logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);
	
		if (sensors != null && !sensors.isEmpty())
		{
			try
			{
				PolicyDefinition pdc = SPLPolicyUtilities.getPolicyDefinition(iPolicy); 			
				
				Expression expC = CoveragePreprocessing.trimBranches(pdc.getCondition(), sensors);
				// if the condition re-written to null 
				// then some of the sensors and its associated attributes in the 
				// sensor list were not meant for this policy
				if (expC == null)
				{
					// Thrown inside the try, so the RuntimeException catch below rethrows it as
					// PolicyAnalysisException.
					throw new IllegalArgumentException(
						className + "->" + methodName +
						"exception: " + 
						"attributes not found in policy : " + iPolicy.getPolicyString());
				}
					
				// The trimmed expression's toString output replaces the condition in the text; the
				// rebuilt policy is parsed again later when it is converted to a PolicyDefinition.
				String resultPolicy = CoveragePreprocessing.replaceCondition(iPolicy.getPolicyString(), expC.toString());				
			
				IPolicy ipc = new SPLPolicy(iPolicy, resultPolicy); 
				
				Vector policies = new Vector();				
			
				Iterator it = iPolicies.iterator();	        
	        	while (it.hasNext())
	        	{
	        		IPolicy p = (IPolicy)it.next();
	        		// Every group member goes through the same trimming; a single member whose
	        		// condition trims to null fails the whole call.
	        		PolicyDefinition pd = SPLPolicyUtilities.getPolicyDefinition(p);	        		
	        		Expression exp = CoveragePreprocessing.trimBranches(pd.getCondition(), sensors);	            	        		
	            	// if the condition re-written to null 
					// then some of the sensors and its associated attributes in the 
					// sensor list were not meant for this policy
	        		if (exp == null)
	        		{
	        			throw new IllegalArgumentException(
							className + "->" + methodName +
							"exception: " + 
							"attributes not found in policy : " + p.getPolicyString());
	        		}
	            
	            	resultPolicy = CoveragePreprocessing.replaceCondition(p.getPolicyString(), exp.toString());
	        		IPolicy ipp = new SPLPolicy(p, resultPolicy);
	        		
	        		policies.add(ipp);	            		            	
	        	}		        
	        	
	        	// ipc has type IPolicy, so this calls the public two-argument isCovered, which
	        	// converts the rebuilt policies and runs the single-variable check on them.
	        	return isCovered(ipc, policies);
	        	
	   		}
	   		catch (SPLException e)
	   		{
	   			logger.severe(className + "->" + methodName + ": " +
	   				"exception: " + e.toString());
	   				
	   			throw new PolicyAnalysisException(className + "->" + methodName + ": " +
	   				"exception: " + e.toString());
	   		}
	   		catch (RuntimeException e)
	   		{
	   			logger.severe(className + "->" + methodName + ": " +
	   				"exception: " + e.toString());
	   				
	   			throw new PolicyAnalysisException(className + "->" + methodName + ": " +
	   				"exception: " + e.toString());
	   		}
		}
		else
		{
			throw new IllegalArgumentException(
				className + "->" + methodName +
				"exception: " + 
				"invalid sensor list.");
		}
	}

	/**
	 * Same sensor preprocessing as the three-argument isCovered, but returns the uncovered region
	 * of the rebuilt target instead of a yes-or-no answer.
	 */
	@Override
	public HyperSpace getUncoveredSpace(
		IPolicy iPolicy,
		Collection iPolicies,
		Collection sensors) 
		throws PolicyAnalysisException
	{
		final String methodName = "getUncoveredSpace(IPolicy, Collection, Collection)";
		logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);
	
		if (sensors != null && !sensors.isEmpty())
		{	
			try
	   		{
				PolicyDefinition pdc = SPLPolicyUtilities.getPolicyDefinition(iPolicy); 			
				
				Expression expC = CoveragePreprocessing.trimBranches(pdc.getCondition(), sensors);
				// if the condition re-written to null 
				// then some of the sensors and its associated attributes in the 
				// sensor list were not meant for this policy
				if (expC == null)
				{
					// Caught by the RuntimeException handler below and rethrown as
					// PolicyAnalysisException, like the same check in isCovered.
					throw new IllegalArgumentException(
						className + "->" + methodName +
						"exception: " + 
						"attributes not found in policy : " + iPolicy.getPolicyString());
				}
					
				String resultPolicy = CoveragePreprocessing.replaceCondition(iPolicy.getPolicyString(), expC.toString());				
			
				IPolicy ipc = new SPLPolicy(iPolicy, resultPolicy); 
				
				Vector policies = new Vector();				
			
				Iterator it = iPolicies.iterator();	        
	        	while (it.hasNext())
	        	{
	        		IPolicy p = (IPolicy)it.next();
	        		PolicyDefinition pd = SPLPolicyUtilities.getPolicyDefinition(p);	        		
	        		Expression exp = CoveragePreprocessing.trimBranches(pd.getCondition(), sensors);	            	        		
	            	// if the condition re-written to null 
					// then some of the sensors and its associated attributes in the 
					// sensor list were not meant for this policy
	        		if (exp == null)
	        		{
	        			throw new IllegalArgumentException(
							className + "->" + methodName +
							"exception: " + 
							"attributes not found in policy : " + p.getPolicyString());
	        		}
	            
	            	resultPolicy = CoveragePreprocessing.replaceCondition(p.getPolicyString(), exp.toString());
	        		IPolicy ipp = new SPLPolicy(p, resultPolicy);
	        		
	        		policies.add(ipp);	            		            	
	        	}		        
	        	
	        	// Resolves to the public two-argument getUncoveredSpace, whose runtime failures
	        	// this method's catch now wraps as PolicyAnalysisException.
	        	return getUncoveredSpace(ipc, policies);
	        	
	   		}
	   		catch (SPLException e)
	   		{
	   			logger.severe(className + "->" + methodName + ": " +
	   				"exception: " + e.toString());
	   				
	   			throw new PolicyAnalysisException(className + "->" + methodName + ": " +
	   				"exception: " + e.toString());
	   		}
	   		catch (RuntimeException e)
	   		{
	   			logger.severe(className + "->" + methodName + ": " +
	   				"exception: " + e.toString());
	   				
	   			throw new PolicyAnalysisException(className + "->" + methodName + ": " +
	   				"exception: " + e.toString());
	   		}
   		}
		else
		{
			// A null or empty sensor list is rejected before any policy is parsed.
			throw new IllegalArgumentException(
				className + "->" + methodName +
				"exception: " + 
				"invalid sensor list.");
		}
	}
	
}
