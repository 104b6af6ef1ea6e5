package com.ibm.watson.pml.spl.transformation;

import com.ibm.watson.pml.policy.IPolicy;

/**
 * Interface for policy transformation
 * 
 *
 */
public interface IPolicyTransformer 
{
	/**
	 * transforms the policy based on the rule.
	 * 
	 * @param policy <p>policy to be transformed
	 * @param rule <p>rule to be used for tranformation
	 * @return <p>transformed policy
	 * @throws PolicyTransformException
	 */
	public IPolicy transform(IPolicy policy, TransformRule rule) throws PolicyTransformException;
}
