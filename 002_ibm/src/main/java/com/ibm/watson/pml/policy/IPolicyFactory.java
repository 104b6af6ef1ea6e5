package com.ibm.watson.pml.policy;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.watson.pml.policy.template.IMacroDeclaration;

/**
 * A Policy factory creates a policy and a policy parser, and carries 
 * the name of the policy format so that other components can verify compatible formats. 
 * <p> 
 * A Policy Factory knows how to:
 * <ol>
 * <li>create policies</li>
 * <li>create a parser for its format</li>
 * <li>identify its policy format</li>
 * <li>replace macros in a policy string</li>
 * </ol>
 * <p>
 * @see IPolicy
 * @see IPolicyParser
 */
public interface IPolicyFactory {
	
	/** Create a policy of the given type, using a policy string in the implementation 
	 * expected format.
	 * 
	 * @param name    unique name
	 * @param type 	policy type
	 * @param policyString Text of the policy
	 * @param description description string
	 * @param attributes policy attributes
	 * @return a Policy instance
	 */
	public IPolicy newPolicy(String name, PolicyTypeEnum type, String policyString, String description,
			AttributeList attributes);
	
	/** Create the policy parser for this factory's implementation of policy
	 * 
	 * @return
	 */
	public IPolicyParser newParser();
	
	/** Obtain the policy string format this factory creates
	 * 
	 * @return 
	 */
	public String getPolicyStringFormat();  
	
	/**
	 * replaces a single macro in the policy string
	 * 
	 * @param string - policy string
	 * @param macroName - a value of a macro name e.g. "meddev" 
	 * @param string2 - the replacement values
	 * @param macroType - the kind of macro
	 * @return - the modified policystring
	 */
	public String replaceAll(String string, String macroName, String[] string2, IMacroDeclaration.MacroType macroType);

}
