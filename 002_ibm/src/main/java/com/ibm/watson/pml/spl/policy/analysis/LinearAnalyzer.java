/*
 * Answers analysis questions about SPL policies whose conditions
 * SPLPolicyUtilities.containsOnlyLinearExpression accepts: whether one condition implies another,
 * whether two policies can apply at once, whether a group covers or dominates a policy, and
 * whether two overlapping policies conflict. Most public methods turn their IPolicy arguments into
 * PolicyDefinition objects through SPLPolicyUtilities and pass them to private overloads. Those
 * overloads build one BooleanExpression from LogicalAnd, LogicalOr and ExpressionUtilities.negate.
 * They split it with SolutionTreeAlgorithm and ask LinearNumericEquationSolver about each piece in
 * turn. Conflict checks first require equal priorities and overlapping conditions, then compare
 * the text of each Decision block, optionally asking a meta policy for the verdict.
 */
package com.ibm.watson.pml.spl.policy.analysis;

import com.ibm.watson.pml.policy.IPolicy;
import com.ibm.watson.pml.policy.PolicyTypeEnum;
import com.ibm.watson.pml.policy.spl.SPLPolicy;
import com.ibm.watson.pml.spl.analysis.hyperspace.range.HyperSpace;
import com.ibm.watson.pml.spl.analysis.linearequation.LinearNumericEquationSolver;
import com.ibm.watson.pml.spl.policy.analysis.util.AnalysisLogger;
import com.ibm.watson.pml.spl.policy.analysis.util.CoveragePreprocessing;
import com.ibm.watson.pml.spl.policy.analysis.util.ExpressionUtilities;
import com.ibm.watson.pml.spl.policy.analysis.util.PolicyAnalysisException;
import com.ibm.watson.pml.spl.policy.analysis.util.SPLPolicyUtilities;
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

/**
 * Has no instance fields; each call builds its own vectors and expressions from its arguments, and
 * the logger and constants are static.
 */
public class LinearAnalyzer implements PolicyAnalyzer {
  /**
   * Prefixed to each logged and thrown message in this class, followed by the method name, so a
   * failure names the method that raised it.
   */
  public static final String className = LinearAnalyzer.class.getName();
  /**
   * One logger obtained from AnalysisLogger's SPL logger and shared by every instance of the
   * class.
   */
  private static Logger logger = AnalysisLogger.getSPLLogger().getLogger();
  /**
   * Used only as the source-class argument of logger.entering and logger.exiting; the severe
   * messages and exception texts use className instead.
   */
  private final static String sourceClass = "LinearRatifier";
  /**
   * Marker that getDecisionString looks for in the raw policy text; String.indexOf is
   * case-sensitive and finds only the first occurrence.
   */
  private static final String DECISION = "Decision";

  /**
   * Runs equallityChecker in both directions, so true requires each condition to pass the check
   * against the other. For example, with x > 5 and x > 3, the first direction can pass, but the
   * second pairs x > 3 with not x > 5, which x = 4 satisfies, so the result is false.
   */
  public boolean isEqual(BooleanExpression beOne, BooleanExpression beTwo)
      throws PolicyAnalysisException {

    final String methodName = "isEqual(BooleanExpression, BooleanExpression)";
    logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);

    boolean result1 = equallityChecker(beOne, beTwo);
    boolean result2 = equallityChecker(beTwo, beOne);
    if (result1 && result2)
      return true;
    return false;
  }

  /**
   * Returns true when no piece of beOne combined with the negation of beTwo has an intersection,
   * that is, when no assignment found by the solver satisfies beOne while breaking beTwo.
   */
  private boolean equallityChecker(BooleanExpression beOne, BooleanExpression beTwo)
      throws PolicyAnalysisException {
    final String methodName = "equallityChecker(BooleanExpression, BooleanExpression)";
    logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);

    boolean result = false;
    try {
      // The check covers both expressions, and a rejection is thrown before any combined
      // expression is built or handed to the solver.
      if (!SPLPolicyUtilities.containsOnlyLinearExpression(beOne, beTwo)) {
        logger.severe(className + "->" + methodName + ": " + "not a linear numeric expression");
        throw new PolicyAnalysisException(
            className + "->" + methodName + ": " + "not a linear numeric expression");
      }
      // Conjoining beOne with the negated beTwo gives an expression that holds exactly where beOne
      // holds and beTwo does not, so any solution disproves the implication.
      BooleanExpression negatedExp = ExpressionUtilities.negate(beTwo);
      Vector<BooleanExpression> v = new Vector<BooleanExpression>();
      v.add(beOne);
      v.add(negatedExp);
      BooleanExpression totalExp = new LogicalAnd(v, false);
      SolutionTreeAlgorithm sta = new SolutionTreeAlgorithm(totalExp);
      // SolutionTreeAlgorithm yields BooleanExpression pieces of the conjunction; the first piece
      // for which hasIntersection reports true ends the method with false, and the rest are not
      // examined.
      for (Iterator it = sta.iterator(); it.hasNext();) {
        BooleanExpression disjunct = (BooleanExpression) it.next();
        result |= hasIntersection(disjunct);
        if (result) { return false; }
      }
    } catch (SPLException e) {
      logger.severe(className + "->" + methodName + ": " + "exception: " + e.toString());
      throw new PolicyAnalysisException(
          className + "->" + methodName + ": " + "exception: " + e.toString());
    } catch (RuntimeException e) {
      logger.severe(className + "->" + methodName + ": " + "exception: " + e.toString());
      throw new PolicyAnalysisException(
          className + "->" + methodName + ": " + "exception: " + e.toString());
    }

    // Reached only when no piece reported an intersection, so result is still false and true is
    // returned; an iterator with no pieces also ends here and yields true.
    return !result;
  }

  /**
   * Returns true when the checked policy's condition has no piece lying outside the union of the
   * group's conditions, found by testing the condition together with the negated union.
   */
  private boolean isCovered(PolicyDefinition policyToBeChecked, Collection policyGroup)
      throws PolicyAnalysisException {
    final String methodName = "isCovered(PolicyDefinition, Collection)";
    logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);

    boolean result = false;
    try {
      if (!SPLPolicyUtilities.containsOnlyLinearExpression(policyToBeChecked, policyGroup)) {
        logger.severe(className + "->" + methodName + ": " + "not a linear numeric expression");
        throw new PolicyAnalysisException(
            className + "->" + methodName + ": " + "not a linear numeric expression");
      }
      // Conditions are flattened by ExpressionUtilities before use, and the result is cast to
      // BooleanExpression, so a non-boolean result raises ClassCastException, which the
      // RuntimeException handler rewraps.
      BooleanExpression be = (BooleanExpression) ExpressionUtilities.flattenCollectionExpressions(policyToBeChecked.getCondition());

      Vector<BooleanExpression> v = new Vector<BooleanExpression>();
      for (Iterator it = policyGroup.iterator(); it.hasNext();) {
        PolicyDefinition pd = (PolicyDefinition) it.next();
        // Null entries add no condition to the union; a group holding only nulls leaves v empty.
        if (pd == null) continue;
        BooleanExpression be1 = (BooleanExpression) ExpressionUtilities.flattenCollectionExpressions(pd.getCondition());
        v.add(be1);
      }
      // A single condition is used as it is, two become one LogicalOr, and more are nested to the
      // left; with four conditions c0..c3 the result is ((c0 OR c1) OR c2) OR c3. An empty v takes
      // the last branch, where v.get(0) throws ArrayIndexOutOfBoundsException and the
      // RuntimeException handler turns it into a PolicyAnalysisException.
      BooleanExpression combinedExp = null;
      if (v.size() == 1)
        combinedExp = v.get(0);
      else if (v.size() == 2) {
        combinedExp = new LogicalOr(v, false);
      } else {
        Vector<BooleanExpression> v1 = new Vector<BooleanExpression>();
        v1.add(v.get(0));
        v1.add(v.get(1));
        combinedExp = new LogicalOr(v1, false);
        for (int i = 2; i < v.size(); i++) {
          v1.clear();
          v1.add(combinedExp);
          v1.add(v.get(i));
          combinedExp = new LogicalOr(v1, false);
        }
      }

      // v is reused and now holds the checked condition followed by the negated union, giving the
      // expression "condition and not (any group condition)".
      BooleanExpression negatedExp = ExpressionUtilities.negate(combinedExp);
      v.clear();
      v.add(be);
      v.add(negatedExp);
      BooleanExpression totalExp = new LogicalAnd(v, false);
      SolutionTreeAlgorithm sta = new SolutionTreeAlgorithm(totalExp);
      // Any piece with an intersection marks a point where the policy applies but no group policy
      // does, so the method returns false at once.
      for (Iterator it = sta.iterator(); it.hasNext();) {
        BooleanExpression disjunct = (BooleanExpression) it.next();
        result |= hasIntersection(disjunct);
        if (result) { return false; }
      }

    } catch (SPLException e) {
      logger.severe(className + "->" + methodName + ": " + "exception: " + e.toString());
      throw new PolicyAnalysisException(
          className + "->" + methodName + ": " + "exception: " + e.toString());
    } catch (RuntimeException e) {
      logger.severe(className + "->" + methodName + ": " + "exception: " + e.toString());
      throw new PolicyAnalysisException(
          className + "->" + methodName + ": " + "exception: " + e.toString());
    }

    // Reached only when every piece reported no intersection, so the group is taken to cover the
    // policy and true is returned.
    return !result;
  }

  /**
   * Dominance is coverage restricted to group members that SPLPolicyUtilities ranks with higher or
   * equal priority than the checked policy.
   */
  private boolean isDominated(PolicyDefinition policyToBeChecked, Collection policyGroup)
      throws PolicyAnalysisException {
    final String methodName = "isDominated(PolicyDefinition, Collection)";
    logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);
    
    try {
      Collection policies =
          SPLPolicyUtilities.getPoliciesWithHigherOrEqualPriority(policyToBeChecked, policyGroup);
      // With no such policy there is nothing to dominate, so the method returns false before
      // isCovered, whose empty-group path would throw.
      if (policies.isEmpty()) { return false; }
      return isCovered(policyToBeChecked, policies);
    } catch (RuntimeException e) {
      logger.severe(className + "->" + methodName + ": " + "exception: " + e.toString());
      throw new PolicyAnalysisException(
          className + "->" + methodName + ": " + "exception: " + e.toString());
    }
  }

  /**
   * True as soon as one piece of the conjunction of both flattened conditions has an intersection;
   * false when no piece does, including when the iterator yields no pieces.
   */
  private boolean isSimultaneouslyApplicable(PolicyDefinition policyOne, PolicyDefinition policyTwo)
      throws PolicyAnalysisException {
    final String methodName = "isSimultaneouslyApplicable(PolicyDefinition, PolicyDefinition)";
    logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);

    try {
      if (!SPLPolicyUtilities.containsOnlyLinearExpression(policyOne, policyTwo)) {
        logger.severe(className + "->" + methodName + ": " + "not a linear numeric expression");
        throw new PolicyAnalysisException(
            className + "->" + methodName + ": " + "not a linear numeric expression");
      }
      BooleanExpression be1 = (BooleanExpression) ExpressionUtilities.flattenCollectionExpressions(policyOne.getCondition());
      BooleanExpression be2 = (BooleanExpression) ExpressionUtilities.flattenCollectionExpressions(policyTwo.getCondition());
      Vector<BooleanExpression> v = new Vector<BooleanExpression>();
      v.add(be1);
      v.add(be2);
      BooleanExpression be = new LogicalAnd(v, false);
      SolutionTreeAlgorithm sta = new SolutionTreeAlgorithm(be);
      for (Iterator it = sta.iterator(); it.hasNext();) {
        BooleanExpression disjunct = (BooleanExpression) it.next();
        if (hasIntersection(disjunct)) { return true; }
      }
    } catch (SPLException e) {
      logger.severe(className + "->" + methodName + ": " + "exception: " + e.toString());
      throw new PolicyAnalysisException(
          className + "->" + methodName + ": " + "exception: " + e.toString());
    } catch (RuntimeException e) {
      logger.severe(className + "->" + methodName + ": " + "exception: " + e.toString());
      throw new PolicyAnalysisException(
          className + "->" + methodName + ": " + "exception: " + e.toString());
    }

    return false;
  }

  /**
   * Keeps the group's iteration order and skips null entries. Each remaining policy is tested on
   * its own with isSimultaneouslyApplicable, which repeats the linear check for every pair. If the
   * checked policy is itself in the group, it is returned too whenever its own condition has an
   * intersection.
   */
  private Collection getSimultaneouslyApplicablePolicies(PolicyDefinition policyToBeChecked,
      Collection policyGroup) throws PolicyAnalysisException {
    final String methodName = "getSimultaneouslyApplicablePolicies(PolicyDefinition, Collection";
    logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);

    try {
      Vector<PolicyDefinition> result = new Vector<PolicyDefinition>();
      for (Iterator it = policyGroup.iterator(); it.hasNext();) {
        PolicyDefinition policy = (PolicyDefinition) it.next();
        if (policy == null) continue;
        if (isSimultaneouslyApplicable(policyToBeChecked, policy)) {
          result.add(policy);
        }
      }
      return result;
    } catch (RuntimeException e) {
      logger.severe(className + "->" + methodName + ": " + "exception: " + e.toString());
      throw new PolicyAnalysisException(
          className + "->" + methodName + ": " + "exception: " + e.toString());
    }
  }

  /**
   * Adds an entry log record around the static solver call; the solver's answer is returned
   * unchanged.
   */
  private boolean hasIntersection(BooleanExpression disjunct) throws PolicyAnalysisException {
    final String methodName = "hasIntersection(BooleanExpression)";
    logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);

    return LinearNumericEquationSolver.hasIntersection(disjunct);
  }

  /**
   * The returned collection holds the PolicyDefinition objects produced from iPolicies, not the
   * IPolicy objects passed in. SPLException is logged and rewrapped as PolicyAnalysisException.
   */
  @Override
  public Collection getSimultaneouslyApplicablePolicies(IPolicy iPolicy, Collection iPolicies)
      throws PolicyAnalysisException {
    final String methodName = "getSimultaneouslyApplicablePolicies(IPolicy, Collection)";
    logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);

    Collection result = null;
    try {
      PolicyDefinition pd = SPLPolicyUtilities.getPolicyDefinition(iPolicy);
      Collection pds = SPLPolicyUtilities.getPolicyDefinition(iPolicies);
      result = getSimultaneouslyApplicablePolicies(pd, pds);
    } catch (SPLException e) {
      logger.severe(className + "->" + methodName + ": " + "exception: " + e.toString());
      throw new PolicyAnalysisException(
          className + "->" + methodName + ": " + "exception: " + e.toString());
    }
    logger.exiting(sourceClass, Thread.currentThread().getName() + " " + methodName);
    return result;
  }

  /**
   * Chooses between two policies by the single string a meta policy returns: it must match one of
   * the two names, ignoring case, or the meta policy is reported as invalid.
   */
  @Override
  public IPolicy resolveConflict(IPolicy iPolicyOne, IPolicy iPolicyTwo, IPolicy metaPolicy)
      throws PolicyAnalysisException {
    final String methodName = "resolveConflict(IPolicy, IPolicy, IPolicy)";
    logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);
    IPolicy result = null;
    try {
      String pOneName = iPolicyOne.getName();
      String pTwoName = iPolicyTwo.getName();
      // Blank or null names are rejected before the meta policy is parsed; trim is used only for
      // this test, and the later comparison uses the names untrimmed.
      if (pOneName == null || pOneName.trim().equals("")) { throw new PolicyAnalysisException(
          className + "->" + methodName + ": " + "invalid argument iPolicyOne."); }
      if (pTwoName == null || pTwoName.trim().equals("")) { throw new PolicyAnalysisException(
          className + "->" + methodName + ": " + "invalid argument iPolicyTwo."); }
      PolicyDefinition meta = SPLPolicyUtilities.getPolicyDefinition(metaPolicy);
      // validates the meta policy's declared actions
      getActions(meta);
      // The decision must be an ExtrinsicMethodInvokeAction whose expression is a ReturnValues
      // holding exactly one StringConstant; each other shape throws the same invalid meta policy
      // message.
      ActionBlock ab = meta.getDecision();
      if (!(ab instanceof ExtrinsicMethodInvokeAction)) { throw new PolicyAnalysisException(
          className + "->" + methodName + ": " + "invalid meta policy."); }
      ExtrinsicMethodInvokeAction emia = (ExtrinsicMethodInvokeAction) ab;
      Expression exp = emia.getActionExpression();
      if (!(exp instanceof ReturnValues)) { throw new PolicyAnalysisException(
          className + "->" + methodName + ": " + "invalid meta policy."); }
      ReturnValues rv = (ReturnValues) exp;
      Iterator it = rv.getSubexpressions();
      if (!it.hasNext()) { throw new PolicyAnalysisException(
          className + "->" + methodName + ": " + "invalid meta policy."); }
      // A non-string first return value is reported as an invalid meta policy.
      Object first = it.next();
      if (!(first instanceof StringConstant)) { throw new PolicyAnalysisException(
          className + "->" + methodName + ": " + "invalid meta policy."); }
      StringConstant answer = (StringConstant) first;
      // A second return value is rejected as well, so an ambiguous answer never reaches the name
      // comparison.
      if (it.hasNext()) { throw new PolicyAnalysisException(
          className + "->" + methodName + ": " + "invalid meta policy."); }
      String s = (String) answer.evaluate();
      if (s == null) { throw new PolicyAnalysisException(
          className + "->" + methodName + ": " + "invalid meta policy."); }
      // NOTE: '==' should NOT be used
      if (s.equalsIgnoreCase(pOneName)) {
        result = iPolicyOne;
      } else if (s.equalsIgnoreCase(pTwoName)) {
        result = iPolicyTwo;
      } else { throw new PolicyAnalysisException(
          className + "->" + methodName + ": " + "invalid meta policy."); }
    } catch (SPLException e) {
      throw new PolicyAnalysisException(
          className + "->" + methodName + ": " + "invalid meta policy.");
    }
    logger.exiting(sourceClass, Thread.currentThread().getName() + " " + methodName);
    return result;
  }

  /**
   * Checks three conditions in order: equal priorities, overlapping conditions, then the meta
   * policy's verdict on the two decisions; failing either of the first two returns false without
   * reading the meta policy.
   */
  @Override
  public boolean hasConflictMeta(IPolicy iPolicyOne, IPolicy iPolicyTwo, IPolicy metaPolicy)
      throws PolicyAnalysisException {
    final String methodName = "hasConflict(IPolicy, IPolicy, IPolicy)";
    logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);

    boolean result = false;
    try {
      PolicyDefinition pd1 = SPLPolicyUtilities.getPolicyDefinition(iPolicyOne);
      PolicyDefinition pd2 = SPLPolicyUtilities.getPolicyDefinition(iPolicyTwo);
      Integer p1 = SPLPolicyUtilities.getPriorityValue(pd1);
      Integer p2 = SPLPolicyUtilities.getPriorityValue(pd2);
      // Integer.equals compares the numeric values, so two separately created Integer objects with
      // the same priority still count as equal.
      if (!p1.equals(p2)) return false;
      if (!isSimultaneouslyApplicable(pd1, pd2)) { return false; }

      result = hasConflictInActions(iPolicyOne, iPolicyTwo, metaPolicy);
    } catch (SPLException e) {
      logger.severe(className + "->" + methodName + ": " + "exception: " + e.toString());
      throw new PolicyAnalysisException(
          className + "->" + methodName + ": " + "exception: " + e.toString());
    }
    logger.exiting(sourceClass, Thread.currentThread().getName() + " " + methodName);
    return result;
  }

  /**
   * Decides conflict from the two policies' decision texts and the meta policy. Identical
   * decisions never conflict. When both decisions are among the two actions the meta policy
   * declares, its returned string decides. Otherwise the result stays false. For example, with
   * declared actions "allow" and "deny", decisions "allow" and "deny" consult the meta policy,
   * while "allow" and "log" return false.
   */
  private boolean hasConflictInActions(IPolicy iPolicyOne, IPolicy iPolicyTwo, IPolicy metaPolicy)
      throws PolicyAnalysisException {
    final String methodName = "hasConflictInActions(IPolicy, IPolicy, IPolicy)";

    boolean result = false;
    try {
      PolicyDefinition meta = SPLPolicyUtilities.getPolicyDefinition(metaPolicy);
      String[] actions = getActions(meta);
      String actionOne = getDecisionString(iPolicyOne);
      // replaceAll with a single space removes each space, so "Allow ( )" and "Allow()" compare
      // equal; getDecisionString has already removed tabs and line breaks.
      actionOne = actionOne.replaceAll(" ", "");
      String actionTwo = getDecisionString(iPolicyTwo);
      actionTwo = actionTwo.replaceAll(" ", "");
      if (actionOne.equals(actionTwo)) {
        result = false;
      } else if ((actionOne.equals(actions[0]) || actionOne.equals(actions[1])) &&
          (actionTwo.equals(actions[0]) || actionTwo.equals(actions[1]))) {
        ActionBlock ab = meta.getDecision();
        if (!(ab instanceof ExtrinsicMethodInvokeAction)) { throw new PolicyAnalysisException(
            className + "->" + methodName + ": " + "invalid meta policy."); }
        ExtrinsicMethodInvokeAction emia = (ExtrinsicMethodInvokeAction) ab;
        Expression exp = emia.getActionExpression();
        if (!(exp instanceof ReturnValues)) { throw new PolicyAnalysisException(
            className + "->" + methodName + ": " + "invalid meta policy."); }
        ReturnValues rv = (ReturnValues) exp;
        Iterator it = rv.getSubexpressions();
        if (!it.hasNext()) { throw new PolicyAnalysisException(
            className + "->" + methodName + ": " + "invalid meta policy."); }
        Object first = it.next();
        if (!(first instanceof StringConstant)) { throw new PolicyAnalysisException(
            className + "->" + methodName + ": " + "invalid meta policy."); }
        StringConstant answer = (StringConstant) first;
        if (it.hasNext()) { throw new PolicyAnalysisException(
            className + "->" + methodName + ": " + "invalid meta policy."); }
        String s = (String) answer.evaluate();
        if (s == null) { throw new PolicyAnalysisException(
            className + "->" + methodName + ": " + "invalid meta policy."); }
        // NOTE: '==' should NOT be used
        if (s.equalsIgnoreCase("true")) {
          result = true;
        } else if (s.equalsIgnoreCase("false")) {
          result = false;
        } else { throw new PolicyAnalysisException(
            className + "->" + methodName + ": " + "invalid meta policy."); }
      }
    } catch (SPLException e) {
      throw new PolicyAnalysisException(
          className + "->" + methodName + ": " + "invalid meta policy.");
    }

    return result;
  }

  /**
   * Accepts a meta policy only if it declares exactly two constants, its flattened condition is a
   * LogicalAnd that evaluates to true, and both constants are initialised with StringConstant
   * values. Returns those two strings with their spaces removed.
   */
  private String[] getActions(PolicyDefinition meta) throws PolicyAnalysisException {
    final String methodName = "getActions(PolicyDefinition)";

    List constants = meta.getDeclStmt().getConstantList();
    if (constants.size() != 2) { throw new PolicyAnalysisException(
        className + "->" + methodName + ": " + "invalid meta policy."); }
    // The condition is evaluated with no instance data, so it must be true from constants alone; a
    // false result or an SPLException both give invalid meta policy.
    BooleanExpression be = (BooleanExpression) ExpressionUtilities.flattenCollectionExpressions(meta.getCondition());
    if (!(be instanceof LogicalAnd)) { throw new PolicyAnalysisException(
        className + "->" + methodName + ": " + "invalid meta policy."); }
    try {
      if (!((Boolean) be.evaluate()).booleanValue()) { throw new PolicyAnalysisException(
          className + "->" + methodName + ": " + "invalid meta policy."); }
    } catch (SPLException e1) {
      throw new PolicyAnalysisException(
          className + "->" + methodName + ": " + "invalid meta policy.");
    }
    try {
      ConstantDefinition cd1 = (ConstantDefinition) constants.get(0);
      ConstantDefinition cd2 = (ConstantDefinition) constants.get(1);
      Expression exp1 = cd1.getInitExpr();
      Expression exp2 = cd2.getInitExpr();
      if (!(exp1 instanceof StringConstant) || !(exp2 instanceof StringConstant)) { throw new PolicyAnalysisException(
          className + "->" + methodName + ": " + "invalid meta policy."); }
      String[] result = new String[2];
      // Spaces are stripped here in the same way callers strip decision strings, so the equality
      // tests in hasConflictInActions compare like with like.
      result[0] = ((String) exp1.evaluate()).replaceAll(" ", "");
      result[1] = ((String) exp2.evaluate()).replaceAll(" ", "");
      return result;
    } catch (SPLException e) {
      throw new PolicyAnalysisException(
          className + "->" + methodName + ": " + "invalid meta policy.");
    }
  }

  /**
   * Extracts the text between the first "{" and the first "}" after the first "Decision" in the
   * raw policy string, then drops carriage returns, line feeds and tabs and trims the result. For
   * example, "Decision {\n\tAllow ( )\n}" gives "Allow ( )". If "Decision" is absent, indexOf
   * returns -1 and substring throws StringIndexOutOfBoundsException.
   */
  private String getDecisionString(IPolicy policy) {
    String p = new String(policy.getPolicyString());
    p = p.substring(p.indexOf(DECISION));
    int start = p.indexOf("{");
    start = start + 1;
    // The first "}" ends the block, so nested braces cut it short: "Decision { A { } }" gives "A
    // {". If no "{" is present, start becomes 0 and the text begins at the marker itself.
    int end = p.indexOf("}");
    p = p.substring(start, end);
    p = p.replaceAll("\r", "");
    p = p.replaceAll("\n", "");
    p = p.replaceAll("\t", "");
    return p.trim();
  }

  /**
   * pd has the static type PolicyDefinition, so this call resolves to the private PolicyDefinition
   * overload and does not recurse into this method.
   */
  @Override
  public boolean isCovered(IPolicy iPolicy, Collection iPolicies) throws PolicyAnalysisException {
    final String methodName = "isCovered(IPolicy, Collection)";
    logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);

    boolean result = false;
    try {
      PolicyDefinition pd = SPLPolicyUtilities.getPolicyDefinition(iPolicy);
      Collection pds = SPLPolicyUtilities.getPolicyDefinition(iPolicies);
      result = isCovered(pd, pds);
    } catch (SPLException e) {
      logger.severe(className + "->" + methodName + ": " + "exception: " + e.toString());
      throw new PolicyAnalysisException(
          className + "->" + methodName + ": " + "exception: " + e.toString());
    }
    logger.exiting(sourceClass, Thread.currentThread().getName() + " " + methodName);
    return result;
  }

  /**
   * Converts the arguments and delegates to the private overload, which returns false for an empty
   * higher-or-equal-priority group before any coverage test.
   */
  @Override
  public boolean isDominated(IPolicy iPolicy, Collection iPolicies) throws PolicyAnalysisException {
    final String methodName = "isDominated(IPolicy, Collection)";
    logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);

    boolean result = false;
    try {
      PolicyDefinition pd = SPLPolicyUtilities.getPolicyDefinition(iPolicy);
      Collection pds = SPLPolicyUtilities.getPolicyDefinition(iPolicies);
      result = isDominated(pd, pds);
    } catch (SPLException e) {
      logger.severe(className + "->" + methodName + ": " + "exception: " + e.toString());
      throw new PolicyAnalysisException(
          className + "->" + methodName + ": " + "exception: " + e.toString());
    }
    logger.exiting(sourceClass, Thread.currentThread().getName() + " " + methodName);
    return result;
  }

  /**
   * Converts both policies and delegates; a PolicyAnalysisException from the private overload,
   * including a failed linear check, reaches the caller.
   */
  @Override
  public boolean isSimultaneouslyApplicable(IPolicy iPolicyOne, IPolicy iPolicyTwo)
      throws PolicyAnalysisException {
    final String methodName = "isSimultaneouslyApplicable(IPolicy, IPolicy)";
    logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);
    boolean result = false;
    try {
      PolicyDefinition pd1 = SPLPolicyUtilities.getPolicyDefinition(iPolicyOne);
      PolicyDefinition pd2 = SPLPolicyUtilities.getPolicyDefinition(iPolicyTwo);
      result = isSimultaneouslyApplicable(pd1, pd2);
    } catch (SPLException e) {
      logger.severe(className + "->" + methodName + ": " + "exception: " + e.toString());
      throw new PolicyAnalysisException(
          className + "->" + methodName + ": " + "exception: " + e.toString());
    }
    logger.exiting(sourceClass, Thread.currentThread().getName() + " " + methodName);
    return result;
  }

  /**
   * Both policies must report type AUTHORIZATION; this test sits outside the try, so its exception
   * is thrown directly without a severe log record.
   */
  @Override
  public boolean hasConflictACL(IPolicy iPolicyOne, IPolicy iPolicyTwo)
      throws PolicyAnalysisException {
    final String methodName = "hasConflictACL(IPolicy, IPolicy)";
    logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);

    PolicyTypeEnum pTypeOne = iPolicyOne.getType();
    PolicyTypeEnum pTypeTwo = iPolicyTwo.getType();
    if (pTypeOne != PolicyTypeEnum.AUTHORIZATION || pTypeTwo != PolicyTypeEnum.AUTHORIZATION)
      throw new PolicyAnalysisException(
          className + "->" + methodName + ": " + "invalid policy type.");

    boolean result = false;
    try {
      PolicyDefinition pd1 = SPLPolicyUtilities.getPolicyDefinition(iPolicyOne);
      PolicyDefinition pd2 = SPLPolicyUtilities.getPolicyDefinition(iPolicyTwo);
      Integer p1 = SPLPolicyUtilities.getPriorityValue(pd1);
      Integer p2 = SPLPolicyUtilities.getPriorityValue(pd2);
      // Different priorities or non-overlapping conditions mean no conflict, and the decision
      // texts are not read.
      if (!p1.equals(p2)) return false;
      if (!isSimultaneouslyApplicable(pd1, pd2)) { return false; }

      String actionOne = getDecisionString(iPolicyOne);
      actionOne = actionOne.replace(" ", "");
      String actionTwo = getDecisionString(iPolicyTwo);
      actionTwo = actionTwo.replace(" ", "");
      // Conflict means the decision texts differ once spaces are removed; String.replace treats
      // the space literally, with the same result as replaceAll above.
      result = !actionOne.equals(actionTwo);
    } catch (SPLException e) {
      logger.severe(className + "->" + methodName + ": " + "exception: " + e.toString());
      throw new PolicyAnalysisException(
          className + "->" + methodName + ": " + "exception: " + e.toString());
    }
    logger.exiting(sourceClass, Thread.currentThread().getName() + " " + methodName);
    return result;
  }

  /**
   * Uses the same priority, overlap and decision-text tests as hasConflictACL but accepts policies
   * of any type.
   */
  @Override
  public boolean hasConflictPatternMatch(IPolicy iPolicyOne, IPolicy iPolicyTwo)
      throws PolicyAnalysisException {
    final String methodName = "hasConflictPatternMatch(IPolicy, IPolicy)";
    logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);

    boolean result = false;
    try {
      PolicyDefinition pd1 = SPLPolicyUtilities.getPolicyDefinition(iPolicyOne);
      PolicyDefinition pd2 = SPLPolicyUtilities.getPolicyDefinition(iPolicyTwo);
      Integer p1 = SPLPolicyUtilities.getPriorityValue(pd1);
      Integer p2 = SPLPolicyUtilities.getPriorityValue(pd2);
      if (!p1.equals(p2)) return false;
      if (!isSimultaneouslyApplicable(pd1, pd2)) { return false; }

      // If the policies are the same the operation should
      // be the same, so comparing text should suffice
      String actionOne = getDecisionString(iPolicyOne);
      actionOne = actionOne.replace(" ", "");
      String actionTwo = getDecisionString(iPolicyTwo);
      actionTwo = actionTwo.replace(" ", "");
      result = !actionOne.equals(actionTwo);
    } catch (SPLException e) {
      logger.severe(className + "->" + methodName + ": " + "exception: " + e.toString());
      throw new PolicyAnalysisException(
          className + "->" + methodName + ": " + "exception: " + e.toString());
    }
    logger.exiting(sourceClass, Thread.currentThread().getName() + " " + methodName);
    return result;
  }

  @Override
  public HyperSpace getIntersection(IPolicy iPolicyOne, IPolicy iPolicyTwo)
      throws PolicyAnalysisException {
    final String methodName = "getIntersection(IPolicy, IPolicy)";
    logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);
    throw new PolicyAnalysisException(
        className + "->" + methodName + ": " + "unimplemented.");
  }

  @Override
  public HyperSpace getUncoveredSpace(IPolicy iPolicy, Collection iPolicies)
      throws PolicyAnalysisException {
    final String methodName = "getUncoveredSpace(IPolicy, Collection)";
    logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);
    throw new PolicyAnalysisException(
        className + "->" + methodName + ": " + "unimplemented.");
  }

  /**
   * Coverage is checked only over the given sensors: each condition is trimmed with
   * CoveragePreprocessing.trimBranches, written back into a copy of the policy text, and the
   * rebuilt policies are passed to isCovered(IPolicy, Collection).
   */
  @Override
  public boolean isCovered(IPolicy iPolicy, Collection iPolicies, Collection sensors)
      throws PolicyAnalysisException {
    final String methodName = "isCovered(PolicyDefinition, Collection, Collection)";
    logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);

    // This test is outside the try, so a null or empty sensor list reaches the caller as
    // IllegalArgumentException, while the attribute errors below are caught by the
    // RuntimeException handler and rewrapped as PolicyAnalysisException.
    if (sensors == null || sensors.isEmpty()) { throw new IllegalArgumentException(
        className + "->" + methodName + "exception: "
            + "invalid sensor list."); }
    try {

      PolicyDefinition pdc = SPLPolicyUtilities.getPolicyDefinition(iPolicy);
      // A null result from trimBranches is reported as attributes not found, with the full policy
      // text in the message.
      Expression expC = CoveragePreprocessing.trimBranches(pdc.getCondition(), sensors);
      if (expC == null)
        throw new IllegalArgumentException(className + "->" + methodName +
            "exception: " + "attributes not found in policy : " + iPolicy.getPolicyString());
      String resultPolicy = CoveragePreprocessing.replaceCondition(iPolicy.getPolicyString(),
          expC.toString());
      // The new SPLPolicy is built from the original policy and the rewritten text, so the parse
      // done later by isCovered sees only the trimmed condition.
      IPolicy ipc = new SPLPolicy(iPolicy, resultPolicy);

      Vector<IPolicy> policies = new Vector<IPolicy>();

      // Each group policy is rewritten the same way; one policy whose condition trims to null
      // aborts the whole check.
      for (Iterator it = iPolicies.iterator(); it.hasNext();) {
        IPolicy p = (IPolicy) it.next();
        PolicyDefinition pd = SPLPolicyUtilities.getPolicyDefinition(p);
        Expression exp = CoveragePreprocessing.trimBranches(pd.getCondition(), sensors);
        if (exp == null)
          throw new IllegalArgumentException(className + "->" + methodName +
              "exception: " + "attributes not found in policy : " + p.getPolicyString());
        resultPolicy = CoveragePreprocessing.replaceCondition(p.getPolicyString(), exp.toString());
        IPolicy ipp = new SPLPolicy(p, resultPolicy);
        policies.add(ipp);
      }

      // Both static types are IPolicy and Collection, so this calls the two-argument public
      // isCovered, which parses the rewritten texts again.
      return isCovered(ipc, policies);

    } catch (SPLException e) {
      logger.severe(className + "->" + methodName + ": " + "exception: " + e.toString());
      throw new PolicyAnalysisException(
          className + "->" + methodName + ": " + "exception: " + e.toString());
    } catch (RuntimeException e) {
      logger.severe(className + "->" + methodName + ": " + "exception: " + e.toString());
      throw new PolicyAnalysisException(
          className + "->" + methodName + ": " + "exception: " + e.toString());
    }
  }

  @Override
  public HyperSpace getUncoveredSpace(IPolicy iPolicy, Collection iPolicies, Collection sensors)
      throws PolicyAnalysisException {
    final String methodName = "getUncoveredSpace(IPolicy, Collection, Collection)";
    logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);
    throw new PolicyAnalysisException(
        className + "->" + methodName + ": " + "unimplemented.");
  }

}
