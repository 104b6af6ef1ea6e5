package com.ibm.watson.pml.policy.template;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.arena.common.attrs.StringAttribute;
import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.pdp.IEvaluationResult;
import com.ibm.watson.pml.pdp.PolicyEvaluationException;
import com.ibm.watson.pml.policy.AbstractPolicy;
import com.ibm.watson.pml.policy.IInstanceDescriptor;
import com.ibm.watson.pml.policy.IPolicy;
import com.ibm.watson.pml.policy.PolicyTypeEnum;
import com.ibm.watson.pml.policy.template.repository.IAttributeRepository;
import com.ibm.watson.pml.util.LibraryInitializer;

import java.util.Map;
import java.util.Properties;

public class PolicyTemplate extends AbstractPolicy implements IPolicyTemplate {

    static {
		LibraryInitializer.Initialize();
	}
	private static final long serialVersionUID = 5245312292924357792L;
	/**
	 * policy string format before macros are replaced
	 */
	public static final String PolicyStringFormat = "Template";
	
	/**
	 * Constructor.
	 */
	public PolicyTemplate ( String name, PolicyTypeEnum type, String policyTemplate, String description, AttributeList attributes ) {
		super ( name, type, policyTemplate, description, attributes );
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.watson.pml.policy.template.IPolicyTemplate#createPolicy(com.ibm.watson.pml.policy.template.repository.IAttributeRepository, java.util.Properties)
	 */
	public IPolicy createPolicy( IAttributeRepository attrRep, Properties values ) throws PMLException {
		IPolicy policy = TemplateUtility.createPolicy( this, getMacroDeclarations(), attrRep, values );
		// The description is checked as well as the policy string, so a macro left unreplaced in
		// either one fails the whole substitution.
		String newPolicyString = policy.getPolicyString() + " " + policy.getDescription(); // description may contain as well macros
		// Any macro declaration still found after substitution means a value was missing, so the
		// policy is rejected rather than returned half-filled.
		if ( MacroFormatUtility.getMacroDeclarations( newPolicyString ) != null )
			throw new PMLException( "Incomplete macro substitution" );
		return policy;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.watson.pml.policy.template.IPolicyTemplate#getMacroDeclarations()
	 */
	public IMacroDeclaration[] getMacroDeclarations() {
		// Macros are declared in the policy phrase attribute, so this throws a RuntimeException
		// when the template has no phrase.
		return MacroFormatUtility.getMacroDeclarations( getPolicyPhrase(null) );
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals( Object obj ) {
		if ( this == obj )
			return true;
		
		// The superclass comparison runs first; this class adds only the type check and compares
		// no fields of its own.
		if ( !super.equals( obj ) )
			return false;

		if ( !(obj instanceof PolicyTemplate) )
			return false;
		
		return true;
	}

	/* (non-Javadoc)
	 * @see com.ibm.watson.pml.policy.template.IPolicyTemplate#getPolicyPhrase(java.util.Properties)
	 */
	public String getPolicyPhrase( Properties substitutionValues ) {
		String phrase = getPolicyPhraseFromAttributes();
		// A null map returns the raw phrase with its macro references intact, which
		// getMacroDeclarations relies on to find them.
		if ( substitutionValues == null )
			return phrase;
		try {
			IMacroDeclaration[] declarations = getMacroDeclarations();
			MacroMap map = new MacroMap(declarations);
			// No factory is passed, so values are joined into readable text rather than policy
			// syntax.
			return TemplateUtility.replaceMacroValues( phrase, map, substitutionValues, null );
		}catch ( PMLException e ) {
			// fall back to the unsubstituted phrase
			return phrase;
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.watson.pml.policy.IPolicy#getPolicyStringFormat()
	 */
	public String getPolicyStringFormat() {
		return PolicyTemplate.PolicyStringFormat;
	}

	/**
	 * Return the policy's targeted priority. Since a template policy is not deployable, return the arbitrary value 0
	 * @return 0
	 */
	public int getPriority() {
		// Templates are not deployable, so the priority is never used; 0 has no meaning.
		return 0;
	}

	/**
	 * Unsupported type of evaluation. Always throws an exception
	 * @param instances - instances to evaluate the policy on
	 * @return policy evaluation result
	 */
	public IEvaluationResult evaluate ( Map instances ) throws PolicyEvaluationException {
		// A template must first be turned into a concrete policy with createPolicy before it can
		// be evaluated.
		throw new PolicyEvaluationException ( "Unexpected evaluation of a policy template", PolicyEvaluationException.Reason.RUNTIME_ERROR );
	}
	
	/**
	 * Unsupported. Always returns null
	 * @return null
	 */
	protected IInstanceDescriptor[] computeRequiredInstances() {
		return null;
	}
	/* (non-Javadoc)
	 * @see com.ibm.watson.pml.policy.template.IPolicyTemplate#getTargetPolicyStringFormat()
	 */
	public String getTargetPolicyStringFormat() {
		String format = null;
		AttributeList attrs = getAttributes();
		if ( attrs != null ) {
			StringAttribute  sa = (StringAttribute)attrs.getAttribute( TemplateUtility.TARGET_POLICY_FORMAT_ATTR );
			if ( sa != null )
				format = sa.getValue();
		}
		// A template without a policy-format string attribute cannot say which factory builds its
		// policies, so this fails hard.
		if ( format == null )
			throw new RuntimeException( "Can't determine target policy format from policy template attributes" );
		return format;
	}
	/* (non-Javadoc)
	 * @see com.ibm.watson.pml.policy.template.IPolicyTemplate#setTargetPolicyStringFormat(java.lang.String)
	 */
	public void setTargetPolicyStringFormat( String format ) {
		// getAttributes must not return null here, since add is called on it directly.
		AttributeList attrs = getAttributes();
		StringAttribute sa = new StringAttribute( TemplateUtility.TARGET_POLICY_FORMAT_ATTR, format ); 
		attrs.add( sa );
	}

	/**
	 * Return the policy phrase that explains the function of the policy in human readable form
	 * @return the describing policy phrase
	 */
	protected String getPolicyPhraseFromAttributes() {
		String phrase = null;
		AttributeList attrs = getAttributes();
		if ( attrs != null ) {
			StringAttribute attr = (StringAttribute)attrs.getAttribute(TemplateUtility.POLICY_PHRASE_ATTR);
			if ( attr != null )
				phrase = attr.getValue();
		}
		// A missing phrase is treated as a broken template, not as an empty phrase.
		if ( phrase == null )
			throw new RuntimeException ( "Can't determine policy phrase from policy template attributes" );
		return phrase;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.watson.pml.policy.template.IPolicyTemplate#setPolicyPhrase(java.lang.String)
	 */
	public void setPolicyPhrase ( String phrase ) {
		// getAttributes must not return null here, since add is called on it directly.
		AttributeList attrs = getAttributes();
		StringAttribute attr = new StringAttribute(TemplateUtility.POLICY_PHRASE_ATTR, phrase);
		attrs.add( attr );
	}

	/**
	 * Policy templates are not deployable. Always return false.
	 * @return false
	 */
	public boolean isDeployable() {
	    return false;
	}
}
