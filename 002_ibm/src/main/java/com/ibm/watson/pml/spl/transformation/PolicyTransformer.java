/*
 * Rewrites an SPL policy text according to a TransformRule that may hold a decision rule and a
 * condition rule, each a match/replace pair that must be both set or both absent. The decision
 * rule is applied as plain text substitution. For the condition rule, each side is wrapped in a
 * minimal policy carrying the original imports and parsed into a boolean expression. The condition
 * is then rewritten through ConditionXform, falling back to a disjunctive coverage from
 * SolutionTreeAlgorithm, and spliced back into the Condition block as text. The rewritten string
 * is wrapped in a new SPLPolicy built from the input policy.
 */
package com.ibm.watson.pml.spl.transformation;

import com.ibm.watson.pml.policy.IPolicy;
import com.ibm.watson.pml.policy.spl.SPLJavaParser;
import com.ibm.watson.pml.policy.spl.SPLPolicy;
import com.ibm.watson.pml.spl.policy.analysis.util.AnalysisLogger;
import com.ibm.watson.pml.spl.policy.analysis.util.PolicyAnalysisException;
import com.ibm.watson.pml.spl.policy.analysis.util.SolutionTreeAlgorithm;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.imperius.spl.core.Expression;
import org.apache.imperius.spl.parser.exceptions.SPLException;
import org.apache.imperius.spl.parser.expressions.BooleanExpression;
import org.apache.imperius.spl.parser.expressions.impl.LogicalOr;
import org.apache.imperius.spl.parser.statements.impl.PolicyDefinition;

/**
 * Transforms a policy with respect to transformation rule
 * 
 *
 */
public class PolicyTransformer implements IPolicyTransformer 
{
	/**
	 * Used both to locate the Condition block in replaceCondition and to build the template in
	 * makePolicy, so both rely on the same spelling.
	 */
	private final static String POLICY_CONDITION = "Condition";
	private final static String POLICY_DECISION  = "Decision";
    
	public static final String className = PolicyTransformer.class.getName();
	private static Logger logger = AnalysisLogger.getSPLLogger().getLogger();
	private static final String sourceClass = "PolicyTransformer";


	public IPolicy transform(IPolicy policy, TransformRule rule)
			throws PolicyTransformException 
	{
		String methodName = "transform(IPolicy, TransformRule)";

		if (policy == null)
		{
			throw new IllegalArgumentException(className + "->" + methodName + ": Invalid argument policy: " + policy);
    	}
		if (rule == null)
		{
			throw new IllegalArgumentException(className + "->" + methodName + ": Invalid argument policy: " + rule);
		}
		
		String policystr = policy.getPolicyString();
		if(policystr == null || policystr.equals(""))
    	{
			throw new IllegalArgumentException(className +"->"+ methodName +": Invalid argument policy: " + policystr);
    	}
		
		String policyMatch = rule.getMatchDecision();
        String policyReplace = rule.getReplaceDecision();
        
        // A half-specified pair is rejected with PolicyTransformException, whereas the null
        // arguments above raise IllegalArgumentException.
        if((policyMatch == null && policyReplace != null) || (policyMatch != null && policyReplace == null))
        	throw new PolicyTransformException(className +"->" + methodName + ": Invalid decision rule: "+rule);
        
        // ps carries the text after the decision step; the condition step below edits ps but
        // parses its input from the original policystr, so decision replacements do not change
        // which condition is parsed.
        String ps = null;
        if(policyMatch != null && policyReplace != null) //transform decision if there is an rule there
        {
			ps = transformDecision(policystr, policyMatch, policyReplace);
        }
        else
        	ps = new String(policystr);
        
        String policyCondMatch = rule.getMatchCondition();
        String policyCondReplace = rule.getReplaceCondition();
        
        if((policyCondMatch == null && policyCondReplace != null) || (policyCondMatch != null && policyCondReplace == null))
        	throw new PolicyTransformException(className +"->" + methodName + ": Invalid condition rule: "+rule);
        
        String psCondition = null;
        
        if(policyCondMatch != null && policyCondReplace != null) //transform condition if there is an rule there
        {
        
        	// The fragments are parsed with the same Import Class lines as the policy itself.
        	String[] imports = getPolicyImports(policystr);
        
        		
        	String policyMatchStr = makePolicy(imports, policyCondMatch);
        	String policyReplaceStr = makePolicy(imports, policyCondReplace);
        	
        	BooleanExpression cond = getPolicyCondition(policystr);
        	BooleanExpression condMatch = getPolicyCondition(policyMatchStr);
        	BooleanExpression condReplace = getPolicyCondition(policyReplaceStr);
        	
        	// A null here means the coverage produced no disjunct at all, which is reported as an
        	// invalid rule.
        	psCondition = transformCondition(cond, condMatch, condReplace);
		
        	if(psCondition == null)
        		throw new PolicyTransformException(className +"->" + methodName + ": Invalid condition rule: "+rule);
		
        	ps = replaceCondition(ps, psCondition);
        }
		
		return new SPLPolicy(policy, ps);
	}

	/**
	 * Replaces condition within a policy at another offset
	 * 
	 * @param ps <p>full spl-policy string
	 * @param psCondition <p>condition string to be replaced in the policy
	 * @return <p>policy string with replaced condition
	 */
	private String replaceCondition(String ps, String psCondition) 
	{
		StringBuffer sb = new StringBuffer(ps);
		
		// This finds the first "Condition" keyword in ps that is followed by '{'. The block taken
		// runs from the first '{' after it to the first '}' after it.
		Matcher m = Pattern.compile("\\b" + POLICY_CONDITION + "\\s*\\{").matcher(ps);
		int offset = m.find() ? m.start() : ps.indexOf(POLICY_CONDITION);
		String s0 = ps.substring(offset);
		
		int start = s0.indexOf('{') + 1;
		int end = s0.indexOf('}');
		
		int ss = 0;
		int ee = 0;
		
		boolean b1 = false;
		boolean b2 = false;
		
		// The body starts at the first non-CR/LF/tab character that follows one of them, or at the
		// first non-whitespace character if that comes earlier. Spaces do not count otherwise.
		// Example: "Condition\r\n{\r\nA > 1\r\n}" has '{' at 11, and the scan gives ss
		// = 14.
		for(int i = start; i <= end; i++)
		{
			char c1 = s0.charAt(i);
			char c2 = s0.charAt(i+1);
			
			b1 = (c1=='\r' || c1 =='\n' || c1 =='\t');
			b2 = (c2=='\r' || c2 =='\n' || c2 =='\t');
			
			if(!b1 && c1 != ' ')
			{
				ss = i;
				break;
			}
			
			if(b1 && !b2)
			{
				ss = i + 1;				
				break;
			}		
		}
		
		// The backward scan from the first '}' skips CR, LF, tab and '}' but not spaces, so
		// trailing spaces stay in the replaced range. In the example above it stops at '1' (index
		// 18) and gives ee = 19, so the range [14, 19) holding "A > 1" is replaced.
		for(int i = end; i > start; i--)
		{
			char c1 = s0.charAt(i);
			
			b1 = (c1=='\r' || c1 =='\n' || c1 =='\t' || c1=='}');
			
			if(!b1)
			{
				ee = i + 1;
				break;
			}		
		}
		start = offset + ss;
		end = offset + ee;
		
		String replaceCondition = psCondition;
		
		sb.replace(start, end, replaceCondition);
		
		return sb.toString();
	}
	
	/**
	 * Constructs a single policy with the given imports and replace condition
	 * 
	 * @param imports <p>imports to be used in policy
	 * @param conditionMatch <p>new condition within the policy
	 * @return <p>spl-policy string 
	 */
	private String makePolicy(String[] imports, String conditionMatch) 
	{
		String methodName = "makeDecisionPolicy(List, String)";
		// Only the Condition body varies; the rest is fixed text, so getPolicyCondition finds
		// exactly one policy definition in the result.
		String s = "Strategy Execute_All_Applicable;\r\n" +
                "Policy\r\n" +
                "{\r\n" +
                "Declaration\r\n" +
                "{\r\n" +
                "}\r\n" +
                POLICY_CONDITION +"\r\n" +
                "{\r\n" +
                "replaceCondition\r\n" +
                "}\r\n" +
                POLICY_DECISION+"\r\n" +
                "{\r\n" +
                "ReturnValues(\"\")\r\n" +
                "}\r\n" +
                "}:1;";
		
		//insert imports
		for(int i = imports.length - 1; i >= 0; --i)
    	{
    		// Prepending from the last import to the first leaves the imports in their original
    		// order, each on its own CRLF-terminated line.
    		String imp = imports[i];
    		s = imp +"\r\n"+s;
    	}
		
		//insert policy match
		s = s.replaceFirst("replaceCondition", Matcher.quoteReplacement(conditionMatch));
		
		return s;
	}

	/**
	 * Extracts all import directives from an input policy string.
	 * 
	 * @param policy <p>policy to be scanned
	 * @return <p>array of importa strings
	 * @throws PolicyTransformException
	 */
	@SuppressWarnings("unchecked")
	private String[] getPolicyImports(String policy) throws PolicyTransformException 
	{
	    // Only lines that begin exactly with "Import Class" are kept, without line terminators, so
	    // an indented import line is skipped. The policy is turned into bytes with the platform
	    // default charset and read back the same way.
	    String methodName = "getPolicyImports(String)";
	    	    
		try
    	{
    		String imports = "Import Class";
    		Vector v = new Vector();
        	
        	BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(policy.getBytes())));
        	
        	String result = null;
        	
        	while((result = br.readLine()) != null )
        	{
        		if(result.startsWith(imports))
        			v.add(result);
        	}
        			
    		return (String [])v.toArray(new String[0]);
    	}
    	catch(IOException e)
    	{
    		throw new PolicyTransformException(className + "->" + methodName + ": " +"error occured when reading rule.");
    	}
	}
	
	/**
	 * Extracts the condition of a complex policy string by calling the
	 * spl-parser.
	 * 
	 * @param policy <p>policy string containing condition
	 * @return <p>booolean condition
	 * @throws PolicyTransformException
	 */
	private BooleanExpression getPolicyCondition(String policy) throws PolicyTransformException 
	{
	    String methodName = "getPolicyCondition(String)";
	    	    
        try
        {
     
            // Any parse failure arrives as SPLException and is rewrapped; the condition of the
            // single policy definition is cast to BooleanExpression.
            SPLJavaParser parser = new SPLJavaParser();
    		
    		org.apache.imperius.spl.parser.statements.impl.SPLPolicy p = (org.apache.imperius.spl.parser.statements.impl.SPLPolicy)parser.parse(policy);
    		
    		ArrayList pl = p.getPolicyList();
    		
    		if(pl.size() == 1)
    		{
    			PolicyDefinition pd = (PolicyDefinition)pl.get(0);
    			
    			BooleanExpression expCondition = (BooleanExpression)pd.getCondition();

    			return expCondition;
    		}
    		else
    		{
	    		throw new PolicyTransformException(className +"->"+ methodName +": policy does not contain exactly one policy");
    		}
        }
        catch(SPLException e)
        {
        	throw new PolicyTransformException(className +"->"+ methodName +": " + e);
        } 
	}
	
	/**
	 * Tries a direct rewrite first. Only if nothing in the condition matched does it expand the
	 * condition into the conjunctions produced by SolutionTreeAlgorithm, rewrite each one that
	 * matches, and join them with Or.
	 */
	@SuppressWarnings("unchecked")
	private String transformCondition(BooleanExpression expCondition, BooleanExpression expRule,
	        BooleanExpression expReplacement) throws PolicyTransformException 
    {
        String methodName = "transformCondition(BooleanExpression expCondition, BooleanExpression, BooleanExpression)";
            
        try
	    {
	    	ConditionXform cXform = new ConditionXform(expRule, expReplacement);
            Expression exp = cXform.findMatchNReplace(expCondition);
            // A null from findMatchNReplace means no replaceLHS or replaceRHS call happened, so
            // expCondition is still unmodified when the solution tree is built from it.
            if(exp != null) // no solution tree necessary
            {
            	return exp.toString();
            }
            else
            {
		        Vector v = new Vector();
	            // For example, with condition (A || B) && C and match A && C, no subtree equals
	            // the match. If the tree yields A && C and B && C, the first becomes the
	            // replacement R and the result reads R || (B && C).
	            SolutionTreeAlgorithm sta = new SolutionTreeAlgorithm(expCondition);
	            Iterator it = sta.iterator();
	            while (it.hasNext())
	            {
	                BooleanExpression disjunct = (BooleanExpression)it.next();
	                cXform = new ConditionXform(expRule, expReplacement);
	     
	                Expression exp1 = cXform.findMatchNReplace(disjunct);
	                if(exp1 != null)
	                {	                	
	                	v.add((BooleanExpression)exp1);
	                }
	                else
	                	v.add(disjunct);
	            }
	            
	            if(v.size() == 0)
	            	return null;
		        
	            // The disjuncts are folded left to right into nested binary Ors: for d0, d1, d2
	            // this gives (d0 || d1) || d2, and a single disjunct is returned as is.
	            Vector v2 = new Vector();
	            BooleanExpression be = (BooleanExpression)v.get(0);
	            for(int i = 1; i < v.size(); i++)
	            {
	            	BooleanExpression be1 = (BooleanExpression)v.get(i);
	            	 v2 = new Vector();
	            	v2.add(be);
	            	v2.add(be1);
	            	be = new LogicalOr(v2, false);
	            }
	            
	            return be.toString();
            } 
        } 
        catch (PolicyAnalysisException e)
        {
            throw new PolicyTransformException(className +"->"+ methodName +": " +e);
        } 
        catch (SPLException e)
        {
            throw new PolicyTransformException(className +"->"+ methodName +": " +e);
        } 
   }

	/**
	 * Replaces decision string with another.
	 * 
	 * @param policy
	 * @param policyMatch
	 * @param policyReplace
	 * @return
	 * @throws PolicyTransformException
	 */
	private String transformDecision(String policy, String policyMatch,
			String policyReplace) throws PolicyTransformException 
	{
		// Every occurrence of policyMatch anywhere in the policy is replaced, not only inside the
		// Decision block, and the method throws if there is none. Matches are searched in the
		// original text, left to right and without overlap, so text produced by a replacement is
		// never searched again.
		String s = new String(policy);
		
		StringBuffer sb = new StringBuffer(policy);
		
		int start0 = s.indexOf(policyMatch);
		if(start0 == -1)
			throw new PolicyTransformException("No match found in decision.");
		
		int end0 = start0 + policyMatch.length();
		
		sb.replace(start0, end0, policyReplace);
		
		// offset between positions in the original policy and in the buffer
		int delta = policyReplace.length() - policyMatch.length();
		
		// s is the original text after the last match; a position found in s is shifted by end0 to
		// an original position and then by delta to a buffer position.
		s = s.substring(end0);
		
		int start1 = 0;
		int end1 = 0;
		
		while(true)
		{
			start1 = s.indexOf(policyMatch);
			
			if(start1 == -1)
				break;
			
			start1 = end0 + start1;
			
			end1 = start1 + policyMatch.length();
						
			// Example: "x ab ab" with match "ab" and replacement "xyz": the first match at 2 gives
			// "x xyz ab" and delta 1. The second match is at original 5 to 7, so buffer 6 to 8 is
			// replaced, giving "x xyz xyz" and delta 2.
			sb.replace(start1 + delta, end1 + delta, policyReplace);
			
			delta += policyReplace.length() - policyMatch.length();
			
			// Cutting by end1 - end0 keeps s aligned, so the next indexOf result plus the new end0
			// is again an original position.
			s = s.substring(end1 - end0);
			
			end0 = end1;
		}
		
		return sb.toString();
	}

}
