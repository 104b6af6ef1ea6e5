/*
 * Creates CIM-SPL policies and parsers for the CIM-SPL format and expands template macros,
 * choosing for each macro type a joiner and optional enclosing pair that ExpressionUtility applies
 * to the policy text.
 */
package com.ibm.watson.pml.policy.spl;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.watson.pml.policy.IPolicy;
import com.ibm.watson.pml.policy.IPolicyFactory;
import com.ibm.watson.pml.policy.IPolicyParser;
import com.ibm.watson.pml.policy.PolicyTypeEnum;
import com.ibm.watson.pml.policy.template.ExpressionUtility;
import com.ibm.watson.pml.policy.template.IMacroDeclaration;

public class SPLPolicyFactory implements IPolicyFactory
{

	public SPLPolicyFactory()
	{
	}

	@Override
	public String getPolicyStringFormat()
	{
		return SPLPolicy.PolicyFormatName;
	}

	@Override
	public IPolicy newPolicy(String name, PolicyTypeEnum type, String policyString, String description,
			AttributeList attrs)
	{
		return new SPLPolicy(name, type, policyString, description, attrs);
	}

	@Override
	public IPolicyParser newParser()
	{
		return new SPLPolicyParser();
	}
	
	@Override
	public String replaceAll(String policyString, String macroRef, String[] values, IMacroDeclaration.MacroType type)
	{
    	String[] enclosure = null;
    	String joiner;
		// Singleton values are joined by a space; ANDed and ORed lists use && or || and are
		// wrapped in parentheses so the group binds as one operand; ADDed lists use + without
		// brackets.
		if ( type == IMacroDeclaration.MacroType.Singleton )
			joiner = " ";
		else if ( type == IMacroDeclaration.MacroType.MultipleANDed )
		{
			joiner = " && ";
			enclosure = new String[]{ "(", ")" };
		} else if ( type == IMacroDeclaration.MacroType.MultipleORed )
		{
			joiner = " || ";
			enclosure = new String[]{ "(", ")" };
		}
		else if ( type == IMacroDeclaration.MacroType.MultipleADDed )
		{
			joiner = " + ";
			enclosure = null;
		}
		else if ( type == IMacroDeclaration.MacroType.MultipleList )
		{
			// For MultipleList the joiner is ", " and the enclosing pair is "[" and "]".
			joiner = ", ";
			enclosure = new String[]{ "[", "]" };			
		} else
		{
			// Any other type, including null, falls through to this exception.
			throw new RuntimeException("Unexpected MacroType");
		}
		return ExpressionUtility.replaceAll(policyString, macroRef, values, joiner, enclosure);
	}
	
	


}
