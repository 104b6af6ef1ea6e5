/*
 * Answers analysis questions about SPL policies: whether two conditions are equivalent, whether
 * two policies can apply at once, whether a group covers or dominates a policy, and whether two
 * policies conflict. Each satisfiability question becomes a single boolean expression.
 * SolutionTreeAlgorithm splits that expression into disjuncts that contain no disjunction, and
 * hasIntersection tests each disjunct by sending its boolean-sensor part to a HyperSpace and its
 * numeric part to a linear equation solver. Public methods take IPolicy objects, convert them to
 * PolicyDefinition through SPLPolicyUtilities, and delegate to private overloads. Conflict checks
 * first require equal priority and a shared satisfying point, and only then compare the text of
 * the Decision blocks, in some cases through a meta policy. Caught SPLException and
 * RuntimeException are rethrown as PolicyAnalysisException with the class and method name in the
 * message.
 */
package com.ibm.watson.pml.spl.policy.analysis;

import com.ibm.watson.pml.policy.IPolicy;
import com.ibm.watson.pml.policy.PolicyTypeEnum;
import com.ibm.watson.pml.policy.spl.SPLPolicy;
import com.ibm.watson.pml.spl.analysis.hyperspace.HyperSpaceFactory;
import com.ibm.watson.pml.spl.analysis.hyperspace.range.HyperSpace;
import com.ibm.watson.pml.spl.analysis.linearequation.LinearNumericEquationSolver;
import com.ibm.watson.pml.spl.policy.analysis.util.AnalysisLogger;
import com.ibm.watson.pml.spl.policy.analysis.util.ClassifiedExpression;
import com.ibm.watson.pml.spl.policy.analysis.util.CoveragePreprocessing;
import com.ibm.watson.pml.spl.policy.analysis.util.ExpressionUtilities;
import com.ibm.watson.pml.spl.policy.analysis.util.PolicyAnalysisException;
import com.ibm.watson.pml.spl.policy.analysis.util.SPLPolicyUtilities;
import com.ibm.watson.pml.spl.policy.analysis.util.SensorVerifier;
import com.ibm.watson.pml.spl.policy.analysis.util.SolutionTreeAlgorithm;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

import org.apache.imperius.spl.core.Expression;
import org.apache.imperius.spl.parser.exceptions.SPLException;
import org.apache.imperius.spl.parser.expressions.BooleanExpression;
import org.apache.imperius.spl.parser.expressions.impl.LogicalAnd;
import org.apache.imperius.spl.parser.expressions.impl.LogicalOr;
import org.apache.imperius.spl.parser.expressions.impl.ReturnValues;
import org.apache.imperius.spl.parser.expressions.impl.StringConstant;
import org.apache.imperius.spl.parser.statements.ActionBlock;
import org.apache.imperius.spl.parser.statements.actions.impl.ExtrinsicMethodInvokeAction;
import org.apache.imperius.spl.parser.statements.impl.ConstantDefinition;
import org.apache.imperius.spl.parser.statements.impl.PolicyDefinition;

/*
 * This class is the version that consider both the boolean and numeric sensors.
 */
public class CombinedAnalyzer implements PolicyAnalyzer {

	/**
	 * Prefix for log and exception messages, which are formatted as "class->method: ...".
	 */
	public final static String className = CombinedAnalyzer.class.getName();
	/**
	 * Static logger shared by all instances. Each analysis method calls entering, and the public
	 * wrappers call exiting only on their normal return path.
	 */
	private static Logger logger = AnalysisLogger.getSPLLogger().getLogger();
	private final static String sourceClass = "CombinedAnalyzer";
	/**
	 * Marker that getDecisionString searches for in the raw policy text. The decision is read from
	 * the first brace pair after the first occurrence of this marker.
	 */
	private final static String DECISION="Decision";
	
	/*
	 * This function tests the equality of two parsing trees which represent two boolean expressions. 
	 * First, this two trees are normalized. Second, each tree is expanded as several joined Boolean expressions,
	 * each joined Boolean expression do not contain disjunction, and each of them is converted to Hyperspace objects,
	 * both if the given boolean expression is numeric, boolean, or a hybrid of these two types of sensors,
	 * the test stops whenever either there exist a couple of Hyperspace objects whose intersection is not empty,
	 * or all pairs of Hyperspace objects has an empty intersection.
	 * if the second case, these two trees represent equal boolean expressions, otherwise, these two trees represent
	 * un-equal boolean expressions.
	 */
	public boolean isEqual(BooleanExpression beOne, BooleanExpression beTwo) throws PolicyAnalysisException {
		// Equivalence is checked as implication in both directions: beOne implies beTwo, and beTwo
		// implies beOne. Both checks always run. An exception in the second check therefore
		// propagates even when the first check has already returned false.
		final String methodName = "isEqual(BooleanExpression, BooleanExpression)";
		logger.entering(sourceClass, Thread.currentThread().getName()+" "+methodName);
		boolean result1 = equallityChecker(beOne, beTwo);
		boolean result2 = equallityChecker(beTwo, beOne);
		if(result1 && result2) return true;
		else return false;
	}

	private boolean equallityChecker(BooleanExpression beOne, BooleanExpression beTwo) throws PolicyAnalysisException {
		final String methodName = "equallityChecker(BooleanExpression, BooleanExpression)";
		logger.entering(sourceClass, Thread.currentThread().getName()+" "+methodName);
		boolean result = false;
		
		try {

			// Tests whether beOne AND (negated beTwo) has any solution. If it has none, every
			// point that satisfies beOne also satisfies beTwo, so this method answers "beOne
			// implies beTwo".
			BooleanExpression negatedExp = ExpressionUtilities.negatePushIn(beTwo);
			Vector<BooleanExpression> v = new Vector<BooleanExpression>();
			v.add(beOne);
			v.add(negatedExp);
			BooleanExpression totalExp = new LogicalAnd(v, false);

			// Only one satisfiable disjunct of the conjunction is needed to refute the
			// implication, so the loop stops at the first one found.
			SolutionTreeAlgorithm sta = new SolutionTreeAlgorithm(totalExp);
			Iterator it = sta.iterator();
			while (it.hasNext()) {
				BooleanExpression disjunct = (BooleanExpression) it.next();
				result |= hasIntersection(disjunct);
				if (result)
					break;
			}
			
			// Inverted because a satisfiable disjunct is a counterexample. For example, beOne =
			// x>5 and beTwo = x>3 give x>5 together with the negation of x>3. That has no
			// solution, so result stays false and becomes true.
			result = !result;

		} catch (SPLException e) {
			logger.severe(
					className + "->" + methodName + ": " + "exception: " + e.toString()
					);
			throw new PolicyAnalysisException(
					className + "->" + methodName + ": " + "exception: " + e.toString()
					);
		} catch (RuntimeException e){
			logger.severe(
					className + "->" + methodName + ": " + "exception: " + e.toString()
					);
			throw new PolicyAnalysisException(
					className + "->" + methodName + ": " + "exception: " + e.toString()
					);
		}

		return result;
	}

	/*
	 * This function is an implementation of the coverage definition, that is, if the hyperspace 
	 * represented by policy_to_be_checked is covered by that represented by policy_1 U policy_2 U ... U policy_n.
	 * Note: Uncovered space means there exists a couple of points in the searchspace, where the first point 
	 * satisfies policy_to_be_checked, and the second point satisfies the dependency hierarchy of this PDP, however,
	 * there exists no other policy in the policy_group can cliam the same decision as that represented by
	 * policy_to_be_checked.
	 */
	private boolean isCovered(PolicyDefinition policyToBeChecked, Collection policyGroup)
			throws PolicyAnalysisException {
		final String methodName = "isCovered(ACPolicy, Collection)";
		logger.entering(sourceClass, Thread.currentThread().getName()+" "+methodName);
		boolean result = false;

		try {
			// The policy is covered when its condition AND NOT(c1 OR ... OR cn) has no solution,
			// meaning no point satisfies it without also satisfying some group member.
			BooleanExpression be = (BooleanExpression) ExpressionUtilities.flattenCollectionExpressions(policyToBeChecked.getCondition());
			Vector<BooleanExpression> v = new Vector<BooleanExpression>();
			Iterator it = policyGroup.iterator();
			while (it.hasNext()) {
				PolicyDefinition pd = (PolicyDefinition) it.next();
				// Null entries are skipped, so they add nothing to the union.
				if(pd == null) continue;
				BooleanExpression be1 = (BooleanExpression)ExpressionUtilities.flattenCollectionExpressions(pd.getCondition());
				v.add(be1);
			}
			BooleanExpression combinedExp = null;
			// Builds the union. One condition is used as is, two go into a single LogicalOr, and
			// three or more are folded left so each LogicalOr has two operands; four conditions
			// give ((c0 OR c1) OR c2) OR c3. An empty or all-null group falls into the folding
			// branch, where v.get(0) throws ArrayIndexOutOfBoundsException, which the
			// RuntimeException handler rethrows as PolicyAnalysisException.
			if(v.size() == 1) combinedExp = v.get(0);
			else if(v.size() != 2){
				Vector<BooleanExpression> v1 = new Vector<BooleanExpression>();
				v1.add(v.get(0));
				v1.add(v.get(1));
				combinedExp = new LogicalOr(v1, false);
				for(int i=2; i<v.size(); i++){
					v1.clear();
					v1.add(combinedExp);
					v1.add(v.get(i));
					combinedExp = new LogicalOr(v1, false);
				}
			}else {
				combinedExp = new LogicalOr(v, false);
			}
			
			// The union is negated so the search below looks for points outside every group
			// condition.
			BooleanExpression negatedExp = ExpressionUtilities.negatePushIn(combinedExp);

			// The same vector is reused to hold the two operands of the final conjunction: the
			// checked condition and the negated union.
			v.clear();
			v.add(be);
			v.add(negatedExp);
			BooleanExpression totalExp = (BooleanExpression) new LogicalAnd(v, false);

			SolutionTreeAlgorithm sta = new SolutionTreeAlgorithm(totalExp);
			Iterator it1 = sta.iterator();
			while (it1.hasNext()) {
				BooleanExpression disjunct = (BooleanExpression) it1.next();
				result |= hasIntersection(disjunct);
				if (result)
					break;
			}

			// Any satisfiable disjunct is a point that is uncovered, so coverage is the negation.
			// For example, x>0 against the group {x>10, x<=10} leaves x>0 combined with the
			// negations of both, which has no solution, so the policy is covered.
			result = !result;

		} catch (SPLException e) {
			logger.severe(
					className + "->" + methodName + ": " + "exception: " + e.toString()
					);
			throw new PolicyAnalysisException(
					className + "->" + methodName + ": " + "exception: " + e.toString()
					);
		} catch (RuntimeException e){
			logger.severe(
					className + "->" + methodName + ": " + "exception: " + e.toString()
					);
			throw new PolicyAnalysisException(
					className + "->" + methodName + ": " + "exception: " + e.toString()
					);
		}

		return result;
	}

	/*
	 * This policy aims to answer if for any arbitrary datacollectionString, 
	 * policy_to_be_checked is evaluated as 'true' and there exists a policy in policy_group that is higher
	 * or equal in regarding to  PDP selectione method that is evaluated as 'true' for this datacollectionString.
	 */
	private boolean isDominated(PolicyDefinition policyToBeChecked, Collection policyGroup)
			throws PolicyAnalysisException {
		final String methodName = "isDominated(PolicyDefinition, Collection)";
		logger.entering(sourceClass, Thread.currentThread().getName()+" "+methodName);

		try {

			// Only policies that SPLPolicyUtilities ranks at or above policyToBeChecked can
			// dominate it. Domination means the union of their conditions covers its condition.
			Collection policies = SPLPolicyUtilities
					.getPoliciesWithHigherOrEqualPriority(policyToBeChecked, policyGroup);
			// With no such policy, the method answers false directly. This also keeps isCovered
			// from receiving an empty group.
			if(policies.isEmpty()) return false;

			return isCovered(policyToBeChecked, policies);

		} catch (RuntimeException e){
			logger.severe(
					className + "->" + methodName + ": " + "exception: " + e.toString()
					);
			throw new PolicyAnalysisException(
					className + "->" + methodName + ": " + "exception: " + e.toString()
					);
		}
	}

	/*
	 * This function tests if there exists a datacollectionString that satisfies both given input policies.
	 */
	private boolean isSimultaneouslyApplicable(PolicyDefinition policyOne, PolicyDefinition policyTwo) throws PolicyAnalysisException {
		final String methodName = "isSimultaneouslyApplicable(ACPolicy, ACPolicy)";
		logger.entering(sourceClass, Thread.currentThread().getName()+" "+methodName);
		try {

			// Conjoins both flattened conditions and returns true as soon as one disjunct of the
			// conjunction is satisfiable.
			BooleanExpression be1 = (BooleanExpression) ExpressionUtilities.flattenCollectionExpressions(policyOne.getCondition());
			BooleanExpression be2 = (BooleanExpression)ExpressionUtilities.flattenCollectionExpressions(policyTwo.getCondition());

			Vector<BooleanExpression> v = new Vector<BooleanExpression>();
			v.add(be1);
			v.add(be2);
			BooleanExpression be = new LogicalAnd(v, false);

			SolutionTreeAlgorithm sta = new SolutionTreeAlgorithm(be);
			Iterator it = sta.iterator();
			while (it.hasNext()) {
				BooleanExpression disjunct = (BooleanExpression) it.next();
				if (hasIntersection(disjunct)){
					return true;
				}

			}

		} catch (SPLException e) {
			logger.severe(
					className + "->" + methodName + ": " + "exception: " + e.toString()
					);
			throw new PolicyAnalysisException(
					className + "->" + methodName + ": " + "exception: " + e.toString()
					);
		} catch (RuntimeException e){
			logger.severe(
					className + "->" + methodName + ": " + "exception: " + e.toString()
					);
			throw new PolicyAnalysisException(
					className + "->" + methodName + ": " + "exception: " + e.toString()
					);
		}

		// Reached when no disjunct was satisfiable, including when the solution tree yields no
		// disjunct at all.
		return false;
	}

	/*
	 * This function returns a collection of policies whose conditions have non-empty instersection with  the condition of
	 * the given policy.
	 */
	private Collection getSimultaneouslyApplicablePolicies(PolicyDefinition policyToBeChecked, Collection policyGroup) throws PolicyAnalysisException {
		final String methodName = "getSimultaneouslyApplicablePolicies(policyToBeChecked, ACPolicyGroup";
		logger.entering(sourceClass, Thread.currentThread().getName()+" "+methodName);
		try{
			// Tests each non-null member of the group pairwise against policyToBeChecked and keeps
			// the group's iteration order in the result. If the group contains policyToBeChecked
			// itself, it is included whenever its own condition is satisfiable.
			Vector<PolicyDefinition> result = new Vector<PolicyDefinition>();

			Iterator it = policyGroup.iterator();
			while(it.hasNext()){
				PolicyDefinition policy = (PolicyDefinition)it.next();
				if(policy == null) continue;
				if(isSimultaneouslyApplicable(policyToBeChecked, policy)) 
					result.add(policy);
			}

			return result;
		} catch (RuntimeException e){
			logger.severe(
					className + "->" + methodName + ": " + "exception: " + e.toString()
					);
			throw new PolicyAnalysisException(
					className + "->" + methodName + ": " + "exception: " + e.toString()
					);
		}
	}

	/*
	 * This function returns true if there exists a point in the search space that satisfies the given disjunct.
	 */
	private boolean hasIntersection(BooleanExpression disjunct) throws PolicyAnalysisException {
		final String methodName = "hasIntersection(BooleanExpression)";
		logger.entering(sourceClass, Thread.currentThread().getName()+" "+methodName);
		// Both flags start true, so a part that is absent counts as satisfiable. For example, a
		// disjunct holding only x>3 and x<10 is decided by the numeric solver alone.
		boolean resultBoolean = true;
		boolean resultNumeric = true;
		// Splits the disjunct into a part over boolean sensors and a part over numeric sensors.
		// The two parts are tested separately, and the disjunct is satisfiable only if both parts
		// are.
		ClassifiedExpression ce = ExpressionUtilities.expressionClassifier(disjunct);
		BooleanExpression booleanExp = ce.getBooleanExpression();
		BooleanExpression numericExp = ce.getNumericExpression();
		// Testing the two parts separately is only valid when they share no sensor, so a disjunct
		// whose parts share one raises an exception instead of returning an answer.
		if(booleanExp != null && numericExp != null && SensorVerifier.hasSharedSensors(booleanExp, numericExp)){
			logger.severe(
					className + "->" + methodName + ": " + "unsupported expression");
			throw new PolicyAnalysisException(
					className + "->" + methodName + ": " + "unsupported expression");
		}
		if(booleanExp != null){
			// The boolean part becomes a HyperSpace region. A non-empty region means some
			// assignment of the boolean sensors satisfies it.
			HyperSpace hs = HyperSpaceFactory.getHyperSpace(booleanExp);
			resultBoolean = !hs.isEmpty();
		}
		if(numericExp != null){
			resultNumeric = LinearNumericEquationSolver.hasIntersection(numericExp);
		}
		if(resultBoolean && resultNumeric) return true;
		else return false;
	}

	public Collection getSimultaneouslyApplicablePolicies(IPolicy iPolicy,
			Collection iPolicies) throws PolicyAnalysisException {
		final String methodName = "getSimultaneouslyApplicablePolicies(IPolicy, Collection)";
		logger.entering(sourceClass, Thread.currentThread().getName()+" "+methodName);
		Collection result = null;

		try {

			// The result holds the PolicyDefinition objects produced by conversion, not the
			// IPolicy inputs, because the private overload works on the converted collection.
			PolicyDefinition pd = SPLPolicyUtilities.getPolicyDefinition(iPolicy);
			Collection pds = SPLPolicyUtilities.getPolicyDefinition(iPolicies);

			result = getSimultaneouslyApplicablePolicies(pd,pds);

		} catch (SPLException e) {
			logger.severe(
					className + "->" + methodName + ": " + "exception: " + e.toString()
					);
			throw new PolicyAnalysisException(
					className + "->" + methodName + ": " + "exception: " + e.toString()
					);
		}

		// Exiting is logged only when the method returns normally. Exceptions skip this line.
		logger.exiting(sourceClass, Thread.currentThread().getName()+" "+methodName);
		return result;
	}

	public IPolicy resolveConflict(IPolicy iPolicyOne, IPolicy iPolicyTwo,
			IPolicy metaPolicy) throws PolicyAnalysisException {
		final String methodName = "resolveConflict(IPolicy, IPolicy, IPolicy)";
		logger.entering(sourceClass, Thread.currentThread().getName()+" "+methodName);
		IPolicy result = null;

		try{

			// Both policies need non-blank names, because the meta policy chooses the winner by
			// name.
			String pOneName = iPolicyOne.getName();
			String pTwoName = iPolicyTwo.getName();

			if(pOneName == null || pOneName.trim().equals("")){
				throw new PolicyAnalysisException(
						className + "->" + methodName + ": " + "invalid argument iPolicyOne."
						);
			}
			if(pTwoName == null || pTwoName.trim().equals("")){
				throw new PolicyAnalysisException(
						className + "->" + methodName + ": " + "invalid argument iPolicyTwo."
						);
			}

			PolicyDefinition meta = SPLPolicyUtilities.getPolicyDefinition(metaPolicy);

			// validates the meta policy's constants and condition
			getActions(meta);

			// The meta policy's decision must be an extrinsic method invocation whose expression
			// is a ReturnValues list holding exactly one StringConstant. Any other shape is
			// rejected as an invalid meta policy.
			ActionBlock ab = meta.getDecision();
			if(!(ab instanceof ExtrinsicMethodInvokeAction)){
				throw new PolicyAnalysisException(
						className + "->" + methodName + ": " + "invalid meta policy."
						);
			}
			ExtrinsicMethodInvokeAction emia = (ExtrinsicMethodInvokeAction)ab;
			Expression exp = emia.getActionExpression();
			if(!(exp instanceof ReturnValues)){
				throw new PolicyAnalysisException(
						className + "->" + methodName + ": " + "invalid meta policy."
						);
			}
			ReturnValues rv = (ReturnValues)exp;
			Iterator it = rv.getSubexpressions();
			if(!it.hasNext()) throw new PolicyAnalysisException(
					className + "->" + methodName + ": " + "invalid meta policy."
					);
			Object first = it.next();
			if(!(first instanceof StringConstant)) throw new PolicyAnalysisException(
					className + "->" + methodName + ": " + "invalid meta policy."
					);
			StringConstant answer = (StringConstant)first;
			if(it.hasNext()) throw new PolicyAnalysisException(
					className + "->" + methodName + ": " + "invalid meta policy."
					);
			// Evaluating that constant gives the name of the policy that should win.
			String s = (String)answer.evaluate();
			if(s == null) throw new PolicyAnalysisException(
					className + "->" + methodName + ": " + "invalid meta policy."
					);

			// Matching ignores case and is tried against the first policy first, so if both names
			// match, for example "p1" and "P1", iPolicyOne is returned. A name that matches
			// neither policy raises an exception.
			if(s.equalsIgnoreCase(pOneName)){
				result = iPolicyOne;
			}else if(s.equalsIgnoreCase(pTwoName)){
				result = iPolicyTwo;
			}else{
				throw new PolicyAnalysisException(
						className + "->" + methodName + ": " + "invalid meta policy."
						);
			}

		}catch (SPLException e){
			// Any SPLException, whether from conversion or evaluation, becomes the same "invalid
			// meta policy" message, and this handler writes no log entry.
			throw new PolicyAnalysisException(
					className + "->" + methodName + ": " + "invalid meta policy."
					);
		}

		logger.exiting(sourceClass, Thread.currentThread().getName()+" "+methodName);
		return result;
	}

	public boolean hasConflictMeta(IPolicy iPolicyOne, IPolicy iPolicyTwo,
			IPolicy metaPolicy) throws PolicyAnalysisException {
		final String methodName = "hasConflict(IPolicy, IPolicy, IPolicy)";
		logger.entering(sourceClass, Thread.currentThread().getName()+" "+methodName);
		boolean result = false;

		try{

			PolicyDefinition pd1 = SPLPolicyUtilities.getPolicyDefinition(iPolicyOne);
			PolicyDefinition pd2 = SPLPolicyUtilities.getPolicyDefinition(iPolicyTwo);

			// The cheap tests come first: policies with different priorities are never reported as
			// conflicting, then satisfiability is checked, and only after both pass is the meta
			// policy read.
			Integer p1 = SPLPolicyUtilities.getPriorityValue(pd1);
			Integer p2 = SPLPolicyUtilities.getPriorityValue(pd2);

			if(!p1.equals(p2)) return false;

			if(!isSimultaneouslyApplicable(pd1, pd2)) return false;

			result = hasConflictInActions(iPolicyOne, iPolicyTwo, metaPolicy);

		}catch (SPLException e){
			logger.severe(
					className + "->" + methodName + ": " + "exception: " + e.toString()
					);
			throw new PolicyAnalysisException(
					className + "->" + methodName + ": " + "exception: " + e.toString()
					);
		}

		logger.exiting(sourceClass, Thread.currentThread().getName()+" "+methodName);
		return result;
	}

	private boolean hasConflictInActions(IPolicy iPolicyOne, IPolicy iPolicyTwo, IPolicy metaPolicy) throws PolicyAnalysisException{
		final String methodName= "hasConflictInActions(IPolicy, IPolicy, IPolicy)";
		boolean result = false;

		try{

			// Policies conflict only when three things hold: their decisions differ, both
			// decisions are among the two action strings the meta policy declares as constants,
			// and the meta decision evaluates to "true".
			PolicyDefinition meta = SPLPolicyUtilities.getPolicyDefinition(metaPolicy);

			String[] actions = getActions(meta);

			// Spaces are removed from both decisions because getActions removes them from the
			// constants as well, so a decision "Permit Access" matches a constant "PermitAccess".
			String actionOne = getDecisionString(iPolicyOne).replaceAll(" ", "");
			String actionTwo = getDecisionString(iPolicyTwo).replaceAll(" ", "");

			// Identical decisions never conflict, whatever the meta policy says.
			if(actionOne.equals(actionTwo)) 
				result = false;
			else if(!(actionOne.equals(actions[0]) || actionOne.equals(actions[1])) || 
					!(actionTwo.equals(actions[0]) || actionTwo.equals(actions[1]))){
				// A decision outside the declared pair gives false rather than an error. For
				// example, with constants "Permit" and "Deny", the decisions "Permit" and "Log"
				// are not a conflict.
				result = false;
			}else{

				ActionBlock ab = meta.getDecision();
				if(!(ab instanceof ExtrinsicMethodInvokeAction)){
					throw new PolicyAnalysisException(
							className + "->" + methodName + ": " + "invalid meta policy."
							);
				}
				ExtrinsicMethodInvokeAction emia = (ExtrinsicMethodInvokeAction)ab;
				Expression exp = emia.getActionExpression();
				if(!(exp instanceof ReturnValues)){
					throw new PolicyAnalysisException(
							className + "->" + methodName + ": " + "invalid meta policy."
							);
				}
				ReturnValues rv = (ReturnValues)exp;
				Iterator it = rv.getSubexpressions();
				if(!it.hasNext()) throw new PolicyAnalysisException(
						className + "->" + methodName + ": " + "invalid meta policy."
						);
				Object first = it.next();
				if(!(first instanceof StringConstant)) throw new PolicyAnalysisException(
						className + "->" + methodName + ": " + "invalid meta policy."
						);
				StringConstant answer = (StringConstant)first;
				if(it.hasNext()) throw new PolicyAnalysisException(
						className + "->" + methodName + ": " + "invalid meta policy."
						);
				String s = (String)answer.evaluate();
				if(s == null) throw new PolicyAnalysisException(
						className + "->" + methodName + ": " + "invalid meta policy."
						);

				// The meta answer is read case-insensitively, so "TRUE" gives true. Any value
				// other than true or false is rejected.
				if(s.equalsIgnoreCase("true")){
					result = true;
				}else if(s.equalsIgnoreCase("false")){
					result = false;
				}else{
					throw new PolicyAnalysisException(
							className + "->" + methodName + ": " + "invalid meta policy."
							);
				}


			}

			return result;

		}catch (SPLException e){
			throw new PolicyAnalysisException(
					className + "->" + methodName + ": " + "invalid meta policy."
					);
		}
	}

	private String[] getActions(PolicyDefinition meta) throws PolicyAnalysisException{
		final String methodName = "getActions(PolicyDefinition)";
		// Requires exactly two declared constants, a condition that flattens to a LogicalAnd
		// evaluating to true, and string initialisers for both constants. The returned pair holds
		// those two strings in declaration order with spaces removed.
		List constants = meta.getDeclStmt().getConstantList();
		if (constants.size() != 2 ) {
			throw new PolicyAnalysisException(
					className + "->" + methodName + ": " + "invalid meta policy."
					);
		}
		BooleanExpression be = (BooleanExpression) ExpressionUtilities.flattenCollectionExpressions(meta.getCondition());
		if (!(be instanceof LogicalAnd)){
			throw new PolicyAnalysisException(
					className + "->" + methodName + ": " + "invalid meta policy."
					);
		}
		try {
			// A condition that evaluates to false rejects the whole meta policy.
			if (!((Boolean)be.evaluate()).booleanValue())
				throw new PolicyAnalysisException(
						className + "->" + methodName + ": " + "invalid meta policy."
						);
			ConstantDefinition cd1 = (ConstantDefinition)constants.get(0);
			ConstantDefinition cd2 = (ConstantDefinition)constants.get(1);
			Expression exp1 = cd1.getInitExpr();
			Expression exp2 = cd2.getInitExpr();
			if(!(exp1 instanceof StringConstant) || !(exp2 instanceof StringConstant)) throw new PolicyAnalysisException(
					className + "->" + methodName + ": " + "invalid meta policy."
					);
			String[] result = new String[2];
			result[0] = ((String)exp1.evaluate()).replaceAll(" ", "");
			result[1] = ((String)exp2.evaluate()).replaceAll(" ", "");
			return result;
		} catch (SPLException e) {
			throw new PolicyAnalysisException(
					className + "->" + methodName + ": " + "invalid meta policy."
					);
		}
	}

	private String getDecisionString(IPolicy policy){
		// Reads the decision from the raw policy text rather than from the parsed definition.
		// Starting at the first "Decision", it takes the text between the next '{' and the first
		// '}' after it, then drops carriage returns, newlines and tabs and trims the result. For
		// example, "Decision { Permit }" yields "Permit". A nested brace ends the text early at
		// the first '}'. If "Decision" does not occur, indexOf returns -1 and substring throws
		// StringIndexOutOfBoundsException.
		String p = new String(policy.getPolicyString());
		int index = p.indexOf(DECISION);
		p = p.substring(index);
		int start = p.indexOf("{") + 1;
		int end = p.indexOf("}");
		p = p.substring(start, end);
		p = p.replaceAll("\r", "");
		p = p.replaceAll("\n", "");
		p = p.replaceAll("\t", "");
		return p.trim();
	}

	public boolean isCovered(IPolicy iPolicy, Collection iPolicies)
	throws PolicyAnalysisException {
		final String methodName = "isCovered(IPolicy, Collection)";
		logger.entering(sourceClass, Thread.currentThread().getName()+" "+methodName);
		boolean result = false;

		try {

			// Converts both inputs and delegates to the private overload, which expects a
			// collection of PolicyDefinition objects.
			PolicyDefinition pd = SPLPolicyUtilities.getPolicyDefinition(iPolicy);
			Collection pds = SPLPolicyUtilities.getPolicyDefinition(iPolicies);

			result = isCovered(pd,pds);

		} catch (SPLException e) {
			logger.severe(
					className + "->" + methodName + ": " + "exception: " + e.toString()
					);
			throw new PolicyAnalysisException(
					className + "->" + methodName + ": " + "exception: " + e.toString()
					);
		}

		logger.exiting(sourceClass, Thread.currentThread().getName()+" "+methodName);
		return result;
	}

	public boolean isDominated(IPolicy iPolicy, Collection iPolicies)
	throws PolicyAnalysisException {
		final String methodName = "isDominated(IPolicy, Collection)";
		logger.entering(sourceClass, Thread.currentThread().getName()+" "+methodName);
		boolean result = false;

		try {

			// Converts both inputs and delegates. The priority filtering happens in the private
			// overload.
			PolicyDefinition pd = SPLPolicyUtilities.getPolicyDefinition(iPolicy);
			Collection pds = SPLPolicyUtilities.getPolicyDefinition(iPolicies);

			result = isDominated(pd,pds);

		} catch (SPLException e) {
			logger.severe(
					className + "->" + methodName + ": " + "exception: " + e.toString()
					);
			throw new PolicyAnalysisException(
					className + "->" + methodName + ": " + "exception: " + e.toString()
					);
		}

		logger.exiting(sourceClass, Thread.currentThread().getName()+" "+methodName);
		return result;
	}
	public boolean isSimultaneouslyApplicable(IPolicy iPolicyOne,
			IPolicy iPolicyTwo) throws PolicyAnalysisException {
		final String methodName = "isSimultaneouslyApplicable(IPolicy, IPolicy)";
		logger.entering(sourceClass, Thread.currentThread().getName()+" "+methodName);
		boolean result = false;

		try {

			// Converts both inputs and delegates to the PolicyDefinition overload.
			PolicyDefinition pd1 = SPLPolicyUtilities.getPolicyDefinition(iPolicyOne);
			PolicyDefinition pd2 = SPLPolicyUtilities.getPolicyDefinition(iPolicyTwo);

			result = isSimultaneouslyApplicable(pd1, pd2);

		} catch (SPLException e) {
			logger.severe(
					className + "->" + methodName + ": " + "exception: " + e.toString()
					);
			throw new PolicyAnalysisException(
					className + "->" + methodName + ": " + "exception: " + e.toString()
					);
		}

		logger.exiting(sourceClass, Thread.currentThread().getName()+" "+methodName);
		return result;
	}
	public boolean hasConflictACL(IPolicy iPolicyOne, IPolicy iPolicyTwo)
	throws PolicyAnalysisException {
		final String methodName = "hasConflictACL(IPolicy, IPolicy)";
		logger.entering(sourceClass, Thread.currentThread().getName()+" "+methodName);
		// The policy types are checked before conversion. If either policy is not AUTHORIZATION, a
		// PolicyAnalysisException is thrown outside the try block, with no severe log entry.
		PolicyTypeEnum pTypeOne = iPolicyOne.getType();
		PolicyTypeEnum pTypeTwo = iPolicyTwo.getType();

		if ((pTypeOne != PolicyTypeEnum.AUTHORIZATION)
				|| (pTypeTwo != PolicyTypeEnum.AUTHORIZATION)) {
			throw new PolicyAnalysisException(
					className + "->" + methodName + ": "
					+ "invalid policy type.");
		}
		
		boolean result = false;

		try {
			
			PolicyDefinition pd1 = SPLPolicyUtilities.getPolicyDefinition(iPolicyOne);
			PolicyDefinition pd2 = SPLPolicyUtilities.getPolicyDefinition(iPolicyTwo);

			Integer p1 = SPLPolicyUtilities.getPriorityValue(pd1);
			Integer p2 = SPLPolicyUtilities.getPriorityValue(pd2);

			// Policies with different priorities are never reported as conflicting here.
			if(!p1.equals(p2)) return false;

			if(!isSimultaneouslyApplicable(pd1, pd2)) return false;
			
			String actionOne = getDecisionString(iPolicyOne).replace(" ", "");
			String actionTwo = getDecisionString(iPolicyTwo).replace(" ", "");

			// A conflict means two policies with equal priority that can apply at the same time
			// and whose decision text differs once spaces are removed. "Permit" against "Deny"
			// conflicts; "Permit" against " Permit " does not.
			result = !actionOne.equals(actionTwo);

		} catch (SPLException e) {
			logger.severe(
					className + "->" + methodName + ": " + "exception: " + e.toString()
					);
			throw new PolicyAnalysisException(
					className + "->" + methodName + ": " + "exception: " + e.toString()
					);
		}

		logger.exiting(sourceClass, Thread.currentThread().getName()+" "+methodName);
		return result;
	}
	public boolean hasConflictPatternMatch(IPolicy iPolicyOne, IPolicy iPolicyTwo)
	throws PolicyAnalysisException {
		final String methodName = "hasConflictPatternMatch(IPolicy, IPolicy)";
		logger.entering(sourceClass, Thread.currentThread().getName()+" "+methodName);
		boolean result = false;

		try {

			// Performs the same test as hasConflictACL but without the restriction on policy type.
			PolicyDefinition pd1 = SPLPolicyUtilities.getPolicyDefinition(iPolicyOne);
			PolicyDefinition pd2 = SPLPolicyUtilities.getPolicyDefinition(iPolicyTwo);

			Integer p1 = SPLPolicyUtilities.getPriorityValue(pd1);
			Integer p2 = SPLPolicyUtilities.getPriorityValue(pd2);

			if(!p1.equals(p2)) return false;

			if(!isSimultaneouslyApplicable(pd1, pd2)) return false;
			
			String actionOne = getDecisionString(iPolicyOne).replace(" ", "");
			String actionTwo = getDecisionString(iPolicyTwo).replace(" ", "");

			result = !actionOne.equals(actionTwo);


		} catch (SPLException e) {
			logger.severe(
					className + "->" + methodName + ": " + "exception: " + e.toString()
					);
			throw new PolicyAnalysisException(
					className + "->" + methodName + ": " + "exception: " + e.toString()
					);
		}

		logger.exiting(sourceClass, Thread.currentThread().getName()+" "+methodName);
		return result;
	}
	//TODO to be implemented
	public HyperSpace getIntersection(IPolicy iPolicyOne, IPolicy iPolicyTwo)
	throws PolicyAnalysisException {
		final String methodName = "getIntersection(IPolicy, IPolicy)";
		logger.entering(sourceClass, Thread.currentThread().getName()+" "+methodName);
		throw new PolicyAnalysisException(
				className+"->"+methodName+": "+"unimplemented."
				);
	}
	//TODO to be implemented
	public HyperSpace getUncoveredSpace(IPolicy iPolicy, Collection iPolicies)
	throws PolicyAnalysisException {
		final String methodName = "getUncoveredSpace(IPolicy, Collection)";
		logger.entering(sourceClass, Thread.currentThread().getName()+" "+methodName);
		throw new PolicyAnalysisException(
				className+"->"+methodName+": "+"unimplemented."
				);
	}

	public boolean isCovered(IPolicy iPolicy, Collection iPolicies,
			Collection sensors) throws PolicyAnalysisException {
		// Restricts the coverage check to the given sensors. Each condition is trimmed by
		// CoveragePreprocessing to its branches over those sensors, the trimmed condition is
		// written back into the policy text, and the rebuilt policies go through the ordinary
		// coverage check, which parses them again.
		final String methodName = "isCovered(PolicyDefinition, Collection, Collection)";
		logger.entering(sourceClass, Thread.currentThread().getName()+" "+methodName);
		
		// A null or empty sensor list is rejected before the try block, so it reaches the caller
		// as an IllegalArgumentException rather than a PolicyAnalysisException.
		if(sensors == null || sensors.isEmpty()) throw new IllegalArgumentException(
		className+"->"+methodName+"exception: "+"invalid sensor list.");

		try {
			
			PolicyDefinition pdc = SPLPolicyUtilities.getPolicyDefinition(iPolicy);
			Expression expC = CoveragePreprocessing.trimBranches(pdc.getCondition(), sensors);
			// A null trim result is treated as the policy lacking the listed attributes. This
			// IllegalArgumentException is thrown inside the try block, so the RuntimeException
			// handler rewraps it as a PolicyAnalysisException.
			if(expC == null){
				throw new IllegalArgumentException(
				className+"->"+methodName+"exception: "+"attributes not found in policy : "+iPolicy.getPolicyString());
			}
			String resultPolicy = CoveragePreprocessing.replaceCondition(iPolicy.getPolicyString(), expC.toString());
			// The new SPLPolicy combines the original policy with the rewritten text, so later
			// checks see the trimmed condition.
			IPolicy ipc = new SPLPolicy(iPolicy, resultPolicy);
			
			Vector<IPolicy> policies = new Vector<IPolicy>();
			Iterator it = iPolicies.iterator();
			while(it.hasNext()){
				IPolicy p = (IPolicy)it.next();
				PolicyDefinition pd = SPLPolicyUtilities.getPolicyDefinition(p);
				Expression exp = CoveragePreprocessing.trimBranches(pd.getCondition(), sensors);
				if(exp == null){
					throw new IllegalArgumentException(
					className+"->"+methodName+"exception: "+"attributes not found in policy : "+p.getPolicyString());
				}
				// Each group member is trimmed and rebuilt the same way, so both sides of the
				// coverage test use only the listed sensors.
				resultPolicy = CoveragePreprocessing.replaceCondition(p.getPolicyString(), exp.toString());
				IPolicy ipp = new SPLPolicy(p, resultPolicy);
				policies.add(ipp);
			}
			
			// Delegates to the public overload, which converts the rebuilt policies to definitions
			// again.
			return isCovered(ipc, policies);
			
		} catch (SPLException e) {
			logger.severe(
			className + "->" + methodName + ": " + "exception: " + e.toString()
			);
			throw new PolicyAnalysisException(
			className + "->" + methodName + ": " + "exception: " + e.toString()
			);
		} catch (RuntimeException e){
			logger.severe(
			className + "->" + methodName + ": " + "exception: " + e.toString()
			);
			throw new PolicyAnalysisException(
			className + "->" + methodName + ": " + "exception: " + e.toString()
			);
		}
	}
	
	public HyperSpace getUncoveredSpace(IPolicy iPolicy, Collection iPolicies,
			Collection sensors) throws PolicyAnalysisException {
		final String methodName = "getUncoveredSpace(IPolicy, Collection, Collection)";
		logger.entering(sourceClass, Thread.currentThread().getName()+" "+methodName);
		throw new PolicyAnalysisException(
		className+"->"+methodName+": "+"unimplemented."
		);
	}
}
