package com.ibm.watson.pml.spl.policy.analysis.util;

import com.ibm.watson.pml.policy.IPolicy;
import com.ibm.watson.pml.policy.spl.SPLJavaParser;
import com.ibm.watson.pml.spl.policy.analysis.CombinedAnalyzer;
import com.ibm.watson.pml.spl.policy.analysis.HyperspaceAnalyzer;
import com.ibm.watson.pml.spl.policy.analysis.LinearAnalyzer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;

import org.apache.imperius.spl.core.Expression;
import org.apache.imperius.spl.parser.exceptions.SPLException;
import org.apache.imperius.spl.parser.expression.primary.BasicCollectionExpression;
import org.apache.imperius.spl.parser.expression.primary.PrimaryExpression;
import org.apache.imperius.spl.parser.expressions.BooleanExpression;
import org.apache.imperius.spl.parser.expressions.ConstantExpression;
import org.apache.imperius.spl.parser.expressions.DoubleArgumentExpression;
import org.apache.imperius.spl.parser.expressions.MultipleArgumentExpression;
import org.apache.imperius.spl.parser.expressions.SingleArgumentExpression;
import org.apache.imperius.spl.parser.expressions.TripleArgumentExpression;
import org.apache.imperius.spl.parser.expressions.impl.LogicalNot;
import org.apache.imperius.spl.parser.expressions.impl.Max;
import org.apache.imperius.spl.parser.expressions.impl.Min;
import org.apache.imperius.spl.parser.expressions.impl.Sum;
import org.apache.imperius.spl.parser.statements.impl.ConstantDefinition;
import org.apache.imperius.spl.parser.statements.impl.DeclarationStatement;
import org.apache.imperius.spl.parser.statements.impl.PolicyDefinition;
import org.apache.imperius.spl.parser.statements.impl.SPLPolicy;

/**
 * Utility methods not provided by SPL:
 * <ul>
 * <li>priority-based methods</li>
 * <li>expression types</li>
 * <li>analyzer selector</li>
 * </ul>
 *
 */
public class SPLPolicyUtilities {

	/* Logger. */
	private static Logger logger = AnalysisLogger.getSPLLogger().getLogger();
	
	/* Class name. */
	public final static String className = SPLPolicyUtilities.class.getName();
	
	/* Source class ID. */
	private final static String sourceClass = "SPLPolicyUtilities";

	/**
	 * Wraps the two arguments into the properties that buildSPLPolicies reads. A null or blank
	 * argument is rejected before any file is touched, so buildSPLPolicies never gets a missing
	 * property from this path.
	 */
	public static PolicyDefinition[][] loadPolicies (String policyPath, String policyDocument) 
	throws IOException, SPLException {
		// check input
		if (policyDocument == null || policyDocument.trim().equals("") ||
				policyPath == null || policyPath.trim().equals("")) {
			throw new IllegalArgumentException("policyPath and policyDocument must not be null.");
		}
		
		Properties pafProperties = new Properties();
		pafProperties.setProperty("PolicyPath", policyPath);
		pafProperties.setProperty("PolicyDocuments", policyDocument);
		
		return buildSPLPolicies(pafProperties);
	}

	/**
	 * This method builds an array of policy collection. Each collection, if there is any 
	 * found, contains one or more SPL policies that are found in a policy document with
	 * the same name as specified by the PolicyDocuments property (separated by ';'). Policy
	 * documents should be located in directory specified by the PolicyPath property.
	 * <p>
	 * If a policy document cannot be found or read, an exception will be thrown.
	 * 
	 * @return an array of collections of policy definitions
	 * @throws IOException
	 * @throws SPLException
	 */
	public static PolicyDefinition[][] buildSPLPolicies (Properties pafProperties) 
	throws IOException, SPLException {
		String methodName = "buildSPLPolicies(Properties)";
		logger.entering(
				sourceClass, 
				Thread.currentThread().getName() + " " + methodName);

		PolicyDefinition[][] result = null;

		Vector<PolicyDefinition[]> policies = new Vector<PolicyDefinition[]>();

		// parse required properties
		String policyPath = pafProperties.getProperty("PolicyPath").trim();
		// Names are split on ';' without trimming, so "a.spl; b.spl" looks for a file called "
		// b.spl". An empty segment such as "a.spl;;b.spl" resolves to the directory itself and
		// fails the isFile test. Trailing separators are dropped by split.
		String[] policyNames = pafProperties.getProperty("PolicyDocuments").split("\\;");
		for (int i = 0; i < policyNames.length; i++) {
			String policyName = policyNames[i];
			File policyFile = new File(policyPath, policyName);
			// The first missing or unreadable document aborts the whole load with IOException, and
			// policies already parsed from earlier documents are discarded.
			if (policyFile.isFile() && policyFile.canRead()) {
				String policyString = getSPLPolicy(policyFile.getPath());
				PolicyDefinition[] pd = makeSPLPoliies(policyName, policyString);
				policies.add(pd);
			}
			else {
				String exceptionText = "Policy document: " + policyName + " " +
						"cannot be found at given path: " + policyPath + ".";
				throw new IOException(exceptionText);
			}
		}

		// Copying keeps the order of PolicyDocuments, so result[i] holds the policies of the i-th
		// named document.
		int index = 0;
		result = new PolicyDefinition[policies.size()][];
		Iterator it = policies.iterator();
		while (it.hasNext()) {
			result[index++] = ((PolicyDefinition[]) it.next());
		}

		logger.exiting(
				sourceClass, 
				Thread.currentThread().getName() + " " + methodName);
		return result;
	}
	
	/**
	 * Returns string without modifying character sequences.
	 * 
	 * @param fileName  file name
	 * @return  unmodified string containing policy or rule text
	 * @throws IOException
	 */
	public static String readPolicyOrRuleFromFile(String fileName) throws IOException {
		String policyString = null;		
		policyString = getSPLPolicy(fileName);		
		return policyString;
		
	}

	/**
	 * This method will go to the designated file and retrieve SPL policies inside.
	 * Returns the content in the form of a string with line breaks preserved.
	 * 
	 * @param policyFileName
	 * @return SPL policy string
	 * @throws IOException
	 */
	private static String getSPLPolicy (String policyFileName) throws IOException {
		String methodName = "getSPLPolicy(String)";
		logger.entering(
				sourceClass, 
				Thread.currentThread().getName() + " " + methodName);

		// Each line is re-terminated with the platform line separator. A file without a final
		// newline still gains one, and CRLF files read on a LF platform come back with LF endings.
		BufferedReader input = new BufferedReader(new FileReader(policyFileName));
		StringBuffer contents = new StringBuffer();
		String line = null;
		while ((line = input.readLine()) != null) {
			contents.append(line)
			.append(System.getProperty("line.separator"));
		}
		if (input != null) {
			input.close();
		}

		logger.exiting(
				sourceClass, 
				Thread.currentThread().getName() + " " + methodName);
		return contents.toString();
	}

	/**
	 * This method will invoke SPL parser to parse the policy string given for
	 * SPL policies. Success of the method is solely determined by if an
	 * exception is thrown.
	 * <p>
	 * Note the name of the parsed policy document is not included in the result.
	 * This might be an issue if you have many policy docs. It is good practice
	 * to have one policy document declare a single policy.
	 * 
	 * @param policyDocuName
	 * @param policyString
	 * @return the policies found within a policy string
	 * @throws SPLException
	 */
	public static PolicyDefinition[] makeSPLPoliies (String policyDocuName, String policyString) 
	throws SPLException {
		String methodName = "makeSPLPoliies(String, String)";
		logger.entering(
				sourceClass, 
				Thread.currentThread().getName() + " " + methodName);

		Vector<Object> result = new Vector<Object>();
		SPLJavaParser parser = new SPLJavaParser();
		SPLPolicy p = parser.parse(policyString);
		ArrayList policyList = p.getPolicyList();

		Iterator it = policyList.iterator();
		while(it.hasNext()) {
			result.add(it.next());
		}
		// Order follows the parser's policy list. A document with no policies gives a zero-length
		// array rather than null.
		return (result.toArray(new org.apache.imperius.spl.parser.statements.impl.PolicyDefinition[0]));
	}
	
	/**
	 * Extract the single policy definition contained in a policy, with the
	 * constants of its declaration statement substituted into the condition.
	 * 
	 * @param iPolicy the containing policy
	 * @return the policy definition
	 * @throws SPLException 
	 */
	public static PolicyDefinition getPolicyDefinition(IPolicy iPolicy) throws SPLException{
		
		String methodName = "getPolicyDefinition(IPolicy)";
		logger.entering(
				sourceClass,
				Thread.currentThread().getName() + " " + methodName);
		
		// get the policy string
		PolicyDefinition pd = null;
		try {
			String p = iPolicy.getPolicyString();
			//parse the string
			SPLJavaParser sp = new SPLJavaParser();
			SPLPolicy policy = sp.parse(p);
			ArrayList policyList = policy.getPolicyList();			

			// Exactly one policy is required, so a document declaring two or more is refused here,
			// as is an empty one.
			if(policyList.size() != 1) {		// illegal input
				throw new SPLException(
						className + "->" + methodName + ": " +
						"exception: " + "iPolicy does not contain exactly one policy.");
			} else {
				pd = (PolicyDefinition) policyList.get(0);				
			}
		} catch (SPLException e) {
			// the parse error is passed on to the caller
			throw e;
		}
		// substitute the declared constants into the policy definition
		pd = removeDeclaration(pd);
		
		logger.exiting(
		sourceClass,
		Thread.currentThread().getName() + " " + methodName);
		
		// return the one with declaration substituted
		return pd;				
	}
	
	/**
	 * Return a collection of policy definitions from a 
	 * collection of iPolicies, where no declaration is
	 * allowed.
	 * 
	 * @param iPolicies
	 * @return
	 * @throws SPLException 
	 */
	public static Collection getPolicyDefinition(Collection iPolicies) throws SPLException {
		String methodName = "getPolicyDefinition(Collection)";
		logger.entering(
				sourceClass,
				Thread.currentThread().getName() + " " + methodName);
		
		// Yields one entry per input policy, in the collection's iteration order.
		Vector<PolicyDefinition> pds = new Vector<PolicyDefinition>();
		Iterator it = iPolicies.iterator();
		while(it.hasNext()) {
			IPolicy p = (IPolicy) it.next();
			PolicyDefinition pd = getPolicyDefinition(p);
			pds.add(pd);
		}
		
		logger.exiting(
				sourceClass,
				Thread.currentThread().getName() + " " + methodName);		
		return pds;		
	}	
	
	/**
	 * After parsing, the parser returns the policy definition with declaration statement.
	 * This method replaces every constant of the declaration statement used in the
	 * policy condition with its initial expression, so that the condition no longer
	 * depends on the declaration.
	 * <p>
	 * It is also worth noting that declaration itself might also contain collection.
	 * 
	 * @param pd
	 * @return the given policy with declared constants substituted
	 * @throws SPLException 
	 */
	public static PolicyDefinition removeDeclaration(PolicyDefinition pd) throws SPLException {
		String methodName = "removeDeclaration(PolicyDefinition)";
		logger.entering(
				sourceClass,
				Thread.currentThread().getName() + " " + methodName);
		
		if(pd == null) {
			throw new SPLException(
					className + "->" + methodName + ": " +
					"exception: " + "policy definition passed in is null.");
		}
		
		// Hashtable refuses null keys and values, so a constant without an identifier or initial
		// expression throws NullPointerException when it is put.
		Hashtable<String, Object> delStat = new Hashtable<String, Object>();
		DeclarationStatement ds = pd.getDeclStmt();
		
		// Build the declaration statement hash table, note null pointer is possible
		if(ds != null) {
			ArrayList al = ds.getConstantList();
			Iterator it = al.iterator();
			
			while (it.hasNext()) {
				ConstantDefinition cd = (ConstantDefinition) it.next();
				String key = cd.getIdent();
				// If two constants share an identifier, the later one in the list wins.
				delStat.put(key, cd.getInitExpr());
			}
		}
		logger.exiting(
				sourceClass,
				Thread.currentThread().getName() + " " + methodName);
		
		// now sweep through expression to replace constants with their initial values, if necessary
		//TODO: do not change policy
		if(!delStat.isEmpty())
			replaceDeclaration(delStat, pd.getCondition());

		// The condition is rewritten in place, so this is the same instance that was passed in,
		// not a copy.
		return pd;			
	}

	
	/**
	 * Method called on condition of a policy to remove the constants specified by delcaration statement.
	 * Basically it's a recursive method.
	 * 
	 * @param delStat
	 * @param c
	 * @return if a valid expression to be replaced out then return it, otherwise return null to
	 * 	indicate no substitution is needed.
	 * @throws SPLException 
	 */
	private static Expression replaceDeclaration (
			Hashtable<String, Object> delStat, Expression c) throws SPLException {
		// Contract: a non-null result tells the caller to put it where c was. Null means any
		// change has already been made inside c. Collections and multi-argument nodes return
		// themselves, so the caller re-inserts the same node at the same spot.
		String methodName = "replaceDeclaration(Hashtable<String, ConstantExpression>, Expression)";
		logger.entering(
				sourceClass,
				Thread.currentThread().getName() + " " + methodName);
		
		// collection expression, will contain something other than collection?
		if(c instanceof BasicCollectionExpression) {
			BasicCollectionExpression ace = (BasicCollectionExpression) c;
			List list = ace.getCollectionElements();
			
			for(int i=0; i<list.size(); i++) {
				Expression exp = (Expression) list.get(i);				
				exp = replaceDeclaration(delStat, exp);
				if(exp != null) {
					// Removing and then adding at the same index keeps the list size and element
					// positions, so the loop index stays valid.
					list.remove(i);
					list.add(i, exp);
				}															
			}
			
			// return the collection so that outer frame can replace
			return ace;
		}
		// triple argument expression, LHS and RHS don't go outer frame
		else if(c instanceof TripleArgumentExpression) {
			TripleArgumentExpression tae = (TripleArgumentExpression) c;
			
			Expression lhs = tae.getLHSExpression();
			lhs = replaceDeclaration(delStat, lhs);			
			if(lhs != null)
				tae.replaceLHSExpression(lhs);						
			
			Expression rhs = tae.getRHSExpression();
			rhs = replaceDeclaration(delStat, rhs);
			if(rhs != null)
				tae.replaceRHSExpression(rhs);													
			
			// Both operands were replaced on this node directly, so the caller has nothing to
			// substitute.
			return null;
		}
		// multiple argument expression, do the replacing for all expressions here
		else if(c instanceof MultipleArgumentExpression) {
			MultipleArgumentExpression mae = (MultipleArgumentExpression) c;
			List list = mae.getExpressions();
						
			for(int i=0; i<list.size(); i++) {
				Expression exp = (Expression) list.get(i);
				exp = replaceDeclaration(delStat, exp);
				if(exp != null) {
					list.remove(i);
					list.add(i, exp);
				}													
			}

			return mae;
		}
		else if(c instanceof LogicalNot) {
			SingleArgumentExpression sae = (SingleArgumentExpression) c;
			Expression exp = sae.getExpression();
			
			exp = replaceDeclaration(delStat, exp);
			if(exp != null)
				sae.replaceExpression(exp);
			
			return null;
		}
		// double argument expression, use replace LHS, RHS
		else if(c instanceof DoubleArgumentExpression) {							
			DoubleArgumentExpression dae = (DoubleArgumentExpression) c;			
			
			// replace LHS
			Expression lhs = dae.getLHS();
			Expression constExp = replaceDeclaration(delStat, lhs);			
			if(constExp != null) 
				dae.replaceLHS(constExp);
			
			// replace RHS
			Expression rhs = dae.getRHS();
			constExp = replaceDeclaration(delStat, rhs);
			if(constExp != null) 
				dae.replaceRHS(constExp);
			
			return null;
		}
		// primary expression
		else if(c instanceof PrimaryExpression) {
			PrimaryExpression pe = (PrimaryExpression) c;
			String key = pe.getSensorName();
			
			// return a constant expression if valid
			return (Expression) delStat.get(key);			
		}
		// constant expression, safe to return
		else if(c instanceof ConstantExpression) {			
			return null;
		}
		else if( c instanceof Sum || c instanceof Max || c instanceof Min) {
			org.apache.imperius.spl.parser.expressions.SingleArgumentExpression sae =
				(SingleArgumentExpression) c;
			Expression exp = sae.getExpression();
			// A bare constant reference directly under Sum, Max or Min is replaced here; nested
			// nodes are substituted in place.
			exp = replaceDeclaration(delStat, exp);
			if(exp != null)
				sae.replaceExpression(exp);
			return null;
		}
		else {
			// Any other node type aborts the substitution. Replacements already made in earlier
			// parts of the tree stay in place.
			throw new SPLException("Unsupported expression.");
		}	
	}
	
	/**
	 * For a given policy, return the priority value
	 * 
	 * @param policy
	 * @return policy priority
	 */
	public static Integer getPriorityValue(PolicyDefinition policy) {
		String methodName = "getPriorityValue(PolicyDefinition)";
		logger.entering(
				sourceClass,
				Thread.currentThread().getName() + " " + methodName);
		
		int priority = policy.getPriority();
		
		logger.exiting(
				sourceClass,
				Thread.currentThread().getName() + " " + methodName);
		//TODO: why convert to Integer?
		return new Integer(priority);
	}
	
	/**
	 * Given one policy, get a collection of policies with same or higher priority
	 * than the one passed in from given policy group.
	 * 
	 * @param policy
	 * @param policyGroup
	 * @return
	 */
	public static Collection getPoliciesWithHigherOrEqualPriority(
			PolicyDefinition policy, Collection policyGroup) {		
		String methodName = "getPoliciesWithHigherOrEqualPriority(PolicyDefinition, Collection)";
		logger.entering(
				sourceClass,
				Thread.currentThread().getName() + " " + methodName);

		// put the ones with same or higher priority in another vector
		Vector result = new Vector();

		int priority = policy.getPriority();
		Iterator it = policyGroup.iterator();
		while (it.hasNext()) {
			PolicyDefinition pd = (PolicyDefinition) it.next();
			if (pd != null) {
				int p = pd.getPriority();
				// A larger number counts as higher priority. Ties pass, so the given policy itself
				// is included if it is in the group. Null entries are skipped.
				if (p >= priority)
					result.add(pd);
			}
		}

		logger.exiting(
				sourceClass,
				Thread.currentThread().getName() + " " + methodName);
		return result;
	}
	
	/**
	 * Return true if the expression contains only a single variable, otherwise 
	 * false.
	 * 
	 * @param policy
	 * @param policyGroup
	 * @return
	 * @throws PolicyAnalysisException
	 */
	public static boolean containsOnlySingleVariable(
			PolicyDefinition policy, Collection policyGroup) throws PolicyAnalysisException {
		String methodName = "containsOnlySingleVariable(PolicyDefinition, Collection)";
		logger.entering(
				sourceClass,
				Thread.currentThread().getName() + " " + methodName);

		// check if the property is a single variable one
		BooleanExpression exp = (BooleanExpression) policy.getCondition();
		// Each condition is cast to BooleanExpression, so a non-boolean condition throws
		// ClassCastException. The method returns false at the first condition that fails.
		if(!ExpressionUtilities.isSingleVariableExpression(exp)) {
			return false;
		}

		// check if the collection contains only single variable ones
		Iterator it = policyGroup.iterator();
		while (it.hasNext()) {
			PolicyDefinition pd = (PolicyDefinition) it.next();
			if (pd != null) {
				exp = (BooleanExpression) pd.getCondition();
				if (!ExpressionUtilities.isSingleVariableExpression(exp)) {
					return false;
				}
			}
		}

		return true;
	}
	
	/**
	 * Check if the BooleanExpression contains only single variable expression
	 * in the simple format of &lt;var&gt; &lt;operator&gt; &lt;constant&gt;.
	 * 
	 * @param expOne
	 * @param expTwo
	 * @return
	 * @throws PolicyAnalysisException
	 */
	public static boolean containsOnlySingleVariable(
			BooleanExpression expOne, BooleanExpression expTwo) 
	throws PolicyAnalysisException {
		String methodName = "containsOnlySingleVariable(BooleanExpression, BooleanExpression)";
		logger.entering(
				sourceClass,
				Thread.currentThread().getName() + " " + methodName);

		// check if the expression is one single variable type
		BooleanExpression exp = expOne;

		if(!ExpressionUtilities.isSingleVariableExpression(exp)) {
			return false;
		}

		// check if the second expression is a single variable one
		exp = expTwo;

		if(!ExpressionUtilities.isSingleVariableExpression(exp)) {
			return false;
		}

		return true;
	}
	
	/**
	 * Check if the PolicyDefinition contains only single variable expression
	 * in the simple format of &lt;var&gt; &lt;operator&gt; &lt;constant&gt;.
	 * 
	 * @param policyOne
	 * @param policyTwo
	 * @return
	 * @throws PolicyAnalysisException
	 */
	public static boolean containsOnlySingleVariable(
			PolicyDefinition policyOne, PolicyDefinition policyTwo) 
	throws PolicyAnalysisException {
		String methodName = "containsOnlySingleVariable(PolicyDefinition, PolicyDefinition)";
		logger.entering(
				sourceClass,
				Thread.currentThread().getName() + " " + methodName);

		// check if the expression is one single variable type
		Expression exp = policyOne.getCondition();
		// Unlike the other overloads, the conditions are flattened before the test, so collection
		// expressions are judged in their expanded form.
		BooleanExpression bExp = (BooleanExpression) ExpressionUtilities.flattenCollectionExpressions(exp);

		if(!ExpressionUtilities.isSingleVariableExpression(bExp)) {
			return false;
		}

		// check if the second policy is a single variable one
		exp = policyTwo.getCondition();
		bExp = (BooleanExpression) ExpressionUtilities.flattenCollectionExpressions(exp);

		if(!ExpressionUtilities.isSingleVariableExpression(bExp)) {
			return false;
		}

		logger.exiting(
				sourceClass,
				Thread.currentThread().getName() + " " + methodName);
		return true;			
	}
	
	/**
	 * Return true if the expression contains only linear expression, including:
	 * <dl>
	 * <dt> 1. single variable</dt>
	 * <dd> &lt;var&gt; operator &lt;constant&gt;</dd>
	 * <dt> 2. single collection</dt>
	 * <dd>Contains one and only collection which is a collection of variables
	 * 		and constants and constant operators. An example could be: [x, 1] or [x, y] 
	 * 		but not like ([x, 1] + [x, 1]).</dd>
	 * <dt> 3. multiple simple terms</dt>
	 * <dd>Multiple simple terms connected by LogicalAnd or LogicalOr.</dd>
	 * </dl>
	 * 
	 * @param policy
	 * @param policyGroup
	 * @return
	 * @throws PolicyAnalysisException
	 */
	public static boolean containsOnlyLinearExpression(
			PolicyDefinition policy, Collection policyGroup) throws PolicyAnalysisException {
		String methodName = "containsOnlyLinearExpression(PolicyDefinition, Collection)";
		logger.entering(
				sourceClass,
				Thread.currentThread().getName() + " " + methodName);

		// check if the property is a linear one
		BooleanExpression exp = (BooleanExpression) policy.getCondition();

		if(!ExpressionUtilities.isLinearNumericExpression(exp)) {
			return false;
		}

		// check if each of the collection contains only linear ones
		Iterator it = policyGroup.iterator();
		while (it.hasNext()) {
			PolicyDefinition pd = (PolicyDefinition) it.next();
			exp = (BooleanExpression) pd.getCondition();
			if(!ExpressionUtilities.isLinearNumericExpression(exp)) {
				return false;
			}
		}

		// reached here so each exp is OK
		logger.exiting(
				sourceClass,
				Thread.currentThread().getName() + " " + methodName);
		return true;		
	}
	
	/**
	 * Check if the BooleanExpression contains only linear expression.
	 * 
	 * @param expOne
	 * @param expTwo
	 * @return
	 * @throws PolicyAnalysisException
	 */
	public static boolean containsOnlyLinearExpression(
			BooleanExpression expOne, BooleanExpression expTwo) 
	throws PolicyAnalysisException {
		String methodName = "containsOnlyLinearExpression(BooleanExpression, BooleanExpression)";
		logger.entering(
				sourceClass,
				Thread.currentThread().getName() + " " + methodName);

		if(!ExpressionUtilities.isLinearNumericExpression(expOne)) {
			return false;
		}

		if(!ExpressionUtilities.isLinearNumericExpression(expTwo)) {
			return false;
		}

		logger.exiting(
				sourceClass,
				Thread.currentThread().getName() + " " + methodName);
		return true;
	}
	
	/**
	 * Check if the PolicyDefinition contains linear expression
	 * 
	 * @param policyOne
	 * @param policyTwo
	 * @return
	 * @throws PolicyAnalysisException
	 */
	public static boolean containsOnlyLinearExpression(
			PolicyDefinition policyOne, PolicyDefinition policyTwo) 
	throws PolicyAnalysisException {
		String methodName = "containsOnlyLinearExpression(PolicyDefinition, PolicyDefinition)";
		logger.entering(
				sourceClass,
				Thread.currentThread().getName() + " " + methodName);

		BooleanExpression exp = (BooleanExpression) policyOne.getCondition();
		if(!ExpressionUtilities.isLinearNumericExpression(exp))
			return false;

		exp = (BooleanExpression) policyTwo.getCondition();
		if(!ExpressionUtilities.isLinearNumericExpression(exp))
			return false;

		logger.exiting(
				sourceClass,
				Thread.currentThread().getName() + " " + methodName);
		return true;

	}
	
	/**
	 * Equivalency check of two boolean expressions. The appropriate analyzer will be
	 * selected and invoked. This method will also flatten out collection expressions.
	 * 
	 * @param be1
	 * @param be2
	 * @return
	 * @throws PolicyAnalysisException
	 */
	public static boolean isEqual (BooleanExpression be1, BooleanExpression be2)
	throws PolicyAnalysisException {
		String methodName = "isEqual(BooleanExpression, BooleanExpression)";
		logger.entering(
				sourceClass,
				Thread.currentThread().getName() + " " + methodName);
		
		// Both sides are flattened first so the checks and the analyzer see the same form.
		// Analyzers are tried from the most restrictive case, single variable, through linear,
		// with the combined analyzer taking everything else.
		BooleanExpression beOne = (BooleanExpression) ExpressionUtilities.flattenCollectionExpressions(be1);
		BooleanExpression beTwo = (BooleanExpression) ExpressionUtilities.flattenCollectionExpressions(be2);
		
		if(SPLPolicyUtilities.containsOnlySingleVariable(beOne, beTwo)) {
			HyperspaceAnalyzer analyzer = new HyperspaceAnalyzer();
			return analyzer.isEqual(beOne, beTwo);
		}
		else if(SPLPolicyUtilities.containsOnlyLinearExpression(beOne, beTwo)) {
			LinearAnalyzer analyzer = new LinearAnalyzer();
			return analyzer.isEqual(beOne, beTwo);
		}
		else {
			CombinedAnalyzer analyzer = new CombinedAnalyzer();
			return analyzer.isEqual(beOne, beTwo);
		}
	}
}
