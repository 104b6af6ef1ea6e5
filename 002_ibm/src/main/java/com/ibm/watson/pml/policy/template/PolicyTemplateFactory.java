package com.ibm.watson.pml.policy.template;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.watson.pml.policy.IPolicy;
import com.ibm.watson.pml.policy.IPolicyFactory;
import com.ibm.watson.pml.policy.IPolicyParser;
import com.ibm.watson.pml.policy.PolicyTypeEnum;

/**
 * Factory for the "Template" format; it builds templates but offers no parser.
 */
public class PolicyTemplateFactory implements IPolicyFactory {

    public PolicyTemplateFactory() {
    }
    
    /**
     * Return the policy format this factory creates or parses
     * @return policy format
     */
	public String getPolicyStringFormat() {
	    return PolicyTemplate.PolicyStringFormat;
	}

	/**
	 * Create a new policy of the factory's type
	 * @param name policy's name
	 * @param type policy's type
	 * @param policyString policy's string that defines its behavior
	 * @param description describes the policy in human readable forms 
	 * @param attrs optional policy attributes that provide metadata about the policy
	 * @return new policy object
	 */
	public IPolicy newPolicy( String name, PolicyTypeEnum type, String policyString, String description, AttributeList attrs ) {
		return new PolicyTemplate( name, type, policyString, description, attrs );
	}

	/**
	 * Return a parser to parse against the policy of this factory
	 * @return policy parser
	 */
	public IPolicyParser newParser() {
		// Templates have no parser, so callers must handle a null result.
		return null;
	}

	/**
	 * Macro replacement is done by the factory of the target format, never by the template
	 * factory.
	 */
	public String replaceAll( String policyString, String macroRef, String[] values, IMacroDeclaration.MacroType type )  {
		throw new RuntimeException( "PolicyTemplates should never be replacing macros" );
	}
}
