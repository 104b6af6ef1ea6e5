package com.ibm.watson.pml.policy;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.watson.pml.pdp.IEvaluationResult;
import com.ibm.watson.pml.pdp.PolicyEvaluationException;
import com.ibm.watson.pml.util.INamedItem;

import java.io.Serializable;
import java.util.Map;

/**
 * a Policy represents a single policy artifact from a policy peristent system.
 * <p>
 * A Policy is composed of the pieces in table 1
 * <p>
 * <table border="1">
 * <tr><td>
 * <b> Policy </b>
 * <td><p>    </p>
 * </tr><tr>
 * <td><b> name </b>
 * <td><p> a name uniquely identifying the policy </p>
 * </tr><tr>
 * <td><b> policyString </b>
 * <td><p> a string encoding of the policy, usually something with rich semantics, 
 * like a PML, CIM=SPL, KEIEI or ODRM encoded policy.</p>
 * </tr><tr>
 * <td><b> policyStringFormat 
 * <td><p> a constant declare that declares the format of the policyString,
 * like a PML, CIM=SPL, KEIEI or ODRM encoded policy.</p>
 * </tr><tr>
 * <td><b> description </b>
 * <td><p> text describing the policy </p>
 * </tr><tr>
 * <td><b> type </b>
 * <td><p> the Policy type: Authorization, Obligation, Deployment or Unspecified </p>
 * </tr><tr>
 * <td><b> attributes </b>
 * <td><p> An {@link AttributeList} of Attribute-Name Attribute-Value pairs</p>
 * </tr><tr>
 * <td><b> requiredInstances </b>
 * <td><p> List of instances which need to be passed to the policy attribute evaluator</p>
 * </table>
 *
 */
public interface IPolicy extends Serializable, Cloneable, INamedItem{
	         
    /**
     * Returns the (possibly empty) AttributeList of label-value pairs of this policy.
     * 
     * @return policy attributes
     */
    public AttributeList getAttributes();
	
	/** Optional policy description.
	 * 
	 * @return policy description
	 */
	public String getDescription();
	
	/** The text representation of the policy.
	 * <p>
	 * A policy type, defined using a policy language that generates "real" policies.
	 * For example, CIMSPL or KOPI policies.
	 * 
	 * @return the policy text
	 */
	public String getPolicyString();
	
	/** The string representation of policyString.  The format is defined by
	 * the policy factory that create this type, which is constant across all Policies
	 * constructed by the factory.
	 * <p>
	 * PMLPolicy - <i>"PML-1.0"</i> <br>
	 * CIM-SPL   - <i>"CIM-SPL"</i> by example <br>
	 * 
	 * @return the format string
	 */
	public String getPolicyStringFormat();
		
	/** The policy type.  Note: this is not mixed in with the generic attributes for 
	 * policies that explicity declare this.
	 * @return
	 */
	public PolicyTypeEnum getType();
	
	/** Returns a Policy priority, which is used to
	 * evaluate a set of policies.
	 * 
	 * @return
	 */
	public int getPriority();
	
	/** List of instances which must be available to the PolicyEvaluator before we conclude that the
	 * policy is deployed (and thus ready for evaluation)
	 * 
	 * @return array of instance keys
	 */
	public IInstanceDescriptor[] getRequiredInstances();
	
	/** Evaluate the policy given the set of instances.
	 * 
	 * @param instMap - map from name to instance; the Policy will
	 *    get the subset it needs 
	 * 
	 * @return Policy evaluation result.
	 * @throws PolicyEvaluationException 
	 */
	public IEvaluationResult evaluate(Map instMap) throws PolicyEvaluationException;
	
	/** Return true if the policy is deployable through a PolicyEvaluator.
	 * 
	 * @return whether this Policy can be evaluated by a Policy Evaluator
	 */
	public boolean isDeployable();
	
	/**
	 * Make a full copy
	 * 
	 * @return clone
	 * @throws CloneNotSupportedException
	 */
	public Object clone() throws CloneNotSupportedException;
}
