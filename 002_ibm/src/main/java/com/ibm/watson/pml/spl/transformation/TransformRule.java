package com.ibm.watson.pml.spl.transformation;

import com.ibm.watson.pml.spl.policy.analysis.util.AnalysisLogger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Logger;

public class TransformRule 
{
	private static final String TRANSFORMATION_RULE = "TransformationRule";
	private static final String CONDITION_RULE = "ConditionRule";
	private static final String DECISION_RULE = "DecisionRule";
	private static final String MATCH_CONDITION = "matchCondition";
	private static final String REPLACE_CONDITION = "replaceCondition";
	private static final String MATCH_DECISION = "matchDecision";
	private static final String REPLACE_DECISION = "replaceDecision";
	public static final String className = TransformRule.class.getName();
	private static Logger logger = AnalysisLogger.getSPLLogger().getLogger();
	private static final String sourceClass = "TransformRule";
	
	private String rule;
	
	/**
	 * Constructor
	 * 
	 * @param rule - text of the matching and replace rules
	 * 
	 * @throws IllegalArgumentException - rule invalid
	 */
	public TransformRule(String rule){
		final String methodName = "TransformRule(String)";
		
		if(rule == null || rule.equals("")){
			throw new IllegalArgumentException(className+"->"+methodName+": Invalid argument rule: "+rule);
		}
		this.rule=rule;
		
		if(!validateRule(rule)){
			throw new IllegalArgumentException(className+"->"+methodName+": Invalid rule: "+rule);
		}
		
	}
	
	/**
	 * Get match condition
	 * 
	 * @return matchCondition - null if it can not be found
	 * 
	 * @throws PolicyTransformException
	 */
	public String getMatchCondition() throws PolicyTransformException{
		return getRuleField(rule,MATCH_CONDITION);
	}
	
	/**
	 * Get replace condition
	 * 
	 * @return replaceCondition - null if it can not be found
	 * 
	 * @throws PolicyTransformException
	 */
	public String getReplaceCondition() throws PolicyTransformException{
		return getRuleField(rule,REPLACE_CONDITION);
	}
	
	/**
	 * Get match decision
	 * 
	 * @return matchDecision - null if it can not be found
	 * 
	 * @throws PolicyTransformException
	 */
	public String getMatchDecision() throws PolicyTransformException{
		return getRuleField(rule,MATCH_DECISION);
	}
	
	/**
	 * Get replace decision
	 * 
	 * @return replaceDecision - null if it can not be found
	 * 
	 * @throws PolicyTransformException
	 */
	public String getReplaceDecision() throws PolicyTransformException{
		return getRuleField(rule,REPLACE_DECISION);
	}
	
	/**
	 * Validate the transformation rule. The rule should look like below
	 * TransformationRule {
	 *	     ConditionRule {
	 *	          matchCondition    =    ...    ;
	 *	          replaceCondition    =    ...    ;
	 *	       }
	 *	     DecisionRule {
	 *	          matchDecision    =    ...    ;
	 *	          replaceDecision    =    ...    ;
	 *	       }
	 *      }
	 *      
	 * At least one of ConditionRule and DecisionRule must exist. Each block
	 * must contain its match field followed by its replace field.
	 * 
	 * ConditionRule may exist only once.
	 * DecisionRule may exist only once.
	 * If both ConditionRule and DecisionRule exist, ConditionRule first then DecisionRule.
	 *  
	 * @param rule - the text of the transformation rule
	 * 
	 * @return true if the rule is valid
	 */
	private boolean validateRule(String rule){
		final String methodName = "validateRule(String)";
		
		try{
		
			String s = new String(rule);
			
			//check "TransformationRule"
			int offset=checkStrangeChar(s,TRANSFORMATION_RULE);
			// Each step cuts s just past what it matched, so later checks see only the remaining
			// text and need no absolute positions.
			s = s.substring(offset+TRANSFORMATION_RULE.length());
			//check {
			offset=checkStrangeChar(s,"{");
			s = s.substring(offset+1);
			// Only the presence of the block name is tested here; validateBlock then checks its
			// layout. A DecisionRule placed before a ConditionRule makes the ConditionRule check
			// fail on the leading text.
			if(s.indexOf(CONDITION_RULE)==-1)
			{
				if(s.indexOf(DECISION_RULE)==-1)
				{
					//Without a ConditionRule we must have a DecisionRule.
					return false;
				}
				else
				{
					//There can at most one decision rule.
					offset=validateBlock(s,DECISION_RULE, MATCH_DECISION, REPLACE_DECISION);
					s = s.substring(offset);
				}
			}
			else
			{
				offset=validateBlock(s,CONDITION_RULE, MATCH_CONDITION, REPLACE_CONDITION);
				// validateBlock returns the count of characters it consumed, up to and including
				// the block's closing brace, so s then begins just after that block.
				s = s.substring(offset);
				
				if(s.indexOf(DECISION_RULE)!=-1)
				{
					offset=validateBlock(s,DECISION_RULE, MATCH_DECISION, REPLACE_DECISION);
					s = s.substring(offset);
				}
			}
		
			//Check }
			offset=checkStrangeChar(s,"}");
			// This keeps the closing brace as the first character; the next step drops it so only
			// trailing text is left to check.
			s = s.substring(offset);
			if(s.length()>0)
				s = s.substring(1);

			//Any characters appear after the above block should be 
			//'\r','\n','\t' or spaces.
			char c;
			// Only CR, LF, tab and space may follow the outer closing brace; any other character
			// makes the rule invalid.
			for(int i=0;i<s.length();i++)
			{
				c=s.charAt(i);
				if(c == (char)13 || c == (char)10 || c == (char)9 || c == (char)32)
					continue;
				else
					return false;
			}
			
			return true;
			
				
		}catch(Exception e){
			return false;
		}
		
	}
	
	/**
	 * Check if any strange character in a certain part of the rule text
	 * 
	 * @param s - the rule text
	 * @param token - the start point to perform the check with any character in
	 * 				it is not matched as strange characters such as (char)13, (char)10, 
	 * 				(char)9 or (char)32
	 * 
	 * @return offset from where we can find the token. All the characters before 
	 * 		   offset is not strange.
	 */
	private int checkStrangeChar(String s, String token){
		final String methodName = "checkStrangeChar(String, String, int)";
		
		// An absent token and a token preceded by anything other than CR, LF, tab or space both
		// raise IllegalArgumentException, so callers only see the returned offset on success.
		int offset=s.indexOf(token);
		if(offset==-1)
			throw new IllegalArgumentException(className+"->"+methodName+
				": invalide rule.");
		char c;
		for(int i=0;i<offset;i++)
		{
			c=s.charAt(i);
			if(c == (char)13 || c == (char)10 || c == (char)9 || c == (char)32)
				continue;
			else
				throw new IllegalArgumentException(className+"->"+methodName+
				": invalide rule.");
		}
		
		return offset;
	}
	
	
	/**
	 *  Validate a certain block of the rule text. The block should look like below
	 *  [block name]{
	 *  	matchingPattern = .....;
	 *  	replaceMent = .....;
	 *  }
	 *  
	 *  @param s - the string of the rule text
	 *  @param name - block name
	 *  @param match - matchingPattern pattern
	 *  @param replace - replace name
	 *  
	 *  @return offset - the length of the validated string
	 */
	private int validateBlock(String s, String name, String 
		match, String replace)
	{
		final String methodName = "validateBlock(String, String, String, String)";
		int offset,shift=0;
		try{
			offset=checkStrangeChar(s,name);
			s = s.substring(offset+name.length());
			shift+=(offset+name.length());
			
			offset=checkStrangeChar(s,"{");
			s = s.substring(offset+1);
			shift+=(offset+1);

			offset=checkStrangeChar(s,match);
			s = s.substring(offset+match.length());
			shift+=(offset+match.length());
			
			offset=checkStrangeChar(s,"=");
			s = s.substring(offset+1);
			shift+=(offset+1);
			
			// The field value is not checked; everything up to the first ';' is accepted, so a
			// value that itself holds ';' ends the field early.
			offset=s.indexOf(";");
			if(offset==-1)
				throw new IllegalArgumentException(className+"->"+methodName+
				": invalide rule.");
			s = s.substring(offset+1);
			shift+=(offset+1);

			offset=checkStrangeChar(s,replace);
			s = s.substring(offset+replace.length());
			shift+=(offset+replace.length());
			
			offset=checkStrangeChar(s,"=");
			s = s.substring(offset+1);
			shift+=(offset+1);
			
			offset=s.indexOf(";");
			if(offset==-1)
				throw new IllegalArgumentException(className+"->"+methodName+
				": invalide rule.");
			s = s.substring(offset+1);
			shift+=(offset+1);
			
			offset=checkStrangeChar(s,"}");
			// The "+1" counts the closing brace itself. Example: with s = "  }" the offset is 2
			// and shift grows by 3.
			shift+=(offset+1);
			
			return shift;
		}
		catch(IllegalArgumentException e)
		{
			throw new IllegalArgumentException(className+"->"+methodName+
			": invalide rule.");
		}
	}
	
	/**
	 * Extract match/replace field from the rule text
	 * 
	 * @param rule - text of the transformation rule
	 * @param field - MATCH_CONDITION, REPLACE_CONDITION, MATCH_DECISION, 
	 * 				  REPLACE_DECISION indicating which field is requested.
	 * 
	 * @return value of the match/replace field if success, null if the field does
	 * 		   not exist in the rule
	 */
    private String getRuleField(String rule, String field) throws PolicyTransformException
    {
    	final String methodName = "getRuleField(String, String)";
		
    	rule = new String(rule).trim();
    	field = new String(field).trim();
    	try{
			// The lines are joined back into one text, so a field may share a line with other
			// fields or braces and its value may run over several lines.
			BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(rule.getBytes())));
			
			String result = null;
			StringBuilder text = new StringBuilder();
			while((result = br.readLine())!=null)
			{
				text.append(result).append('\n');
			}
			result = text.toString();
			// The first occurrence of the field name that follows '{' or ';', with only
			// whitespace between, is taken as the field.
			int start = findField(result, field);
			if(start!=-1)
			{
				// The value is the text between the next '=' and the following ';', trimmed.
				// Example: "matchCondition = a==b ;" gives "a==b".
				int eq = result.indexOf('=', start+field.length());
				int end = (eq==-1) ? -1 : result.indexOf(';', eq+1);
				if(end!=-1)
					return result.substring(eq+1,end).trim();
			}
    	}catch(IOException ioe){
    		throw new PolicyTransformException(className+"->"+methodName+": "+
    			"error occured when reading rule.");
    	}
		return null;
    }

	private static int findField(String text, String field){
		int from = 0, pos;
		while((pos = text.indexOf(field, from))!=-1)
		{
			int i = pos-1;
			while(i>=0 && Character.isWhitespace(text.charAt(i)))
				i--;
			if(i<0 || text.charAt(i)=='{' || text.charAt(i)==';')
				return pos;
			from = pos+1;
		}
		return -1;
	}
}
