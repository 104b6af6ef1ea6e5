package com.ibm.watson.pml.policy.template;

import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.policy.IPolicy;
import com.ibm.watson.pml.policy.template.repository.IAttributeRepository;

import java.util.Properties;

/**
 * An <code>IPolicyTemplate</code> represents a prototype of a policy from
 * which an {@link IPolicy} can be created by supplying values for the macros
 * declared in its policy phrase.
 * 
 */
public interface IPolicyTemplate extends IPolicy
{

    /**
     * Get the text of the policy phrase of this template.
     * 
     * @param contextID
     *            the context properties for the phrase
     * @return the policy phrase
     */
    public String getPolicyPhrase(Properties contextID);


    /**
     * Set the text of the policy phrase of this template.
     * 
     * @param phrase
     */
    public void setPolicyPhrase(String phrase);


    /**
     * Get the format of the policy string created from this template.
     *
     * @return the target policy string format
     */
    public String getTargetPolicyStringFormat();


    /**
     * @param format
     *            the target policy string format
     */
    public void setTargetPolicyStringFormat(String format);


    /**
     * Create a new instance of a policy from this policy template by performing
     * the macro substitution.
     * 
     * @param attributeRep
     *            the attribute repository from which to retrieve the attributes
     *            referenced by the macros
     * @param properties
     *            properties if any given for this policy creation request
     * @return the created policy
     * @throws PMLException
     */
    IPolicy createPolicy(IAttributeRepository attributeRep, Properties properties) throws PMLException;


    /**
     * Get the array of {@link IMacroDeclaration} declared in this template.
     * 
     * @return the macros declared in this template
     */
    public IMacroDeclaration[] getMacroDeclarations();

}
