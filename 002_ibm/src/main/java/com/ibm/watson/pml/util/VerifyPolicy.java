package com.ibm.watson.pml.util;

import com.ibm.watson.pml.policy.IInstanceDescriptor;
import com.ibm.watson.pml.policy.IPolicy;
import com.ibm.watson.pml.policy.IPolicyFactory;
import com.ibm.watson.pml.policy.PolicyFactoryRegistry;

/**
 * Checks a policy without evaluating it: its format must have a registered factory, its policy
 * string must parse with that factory's parser, and the classes of its required instances must
 * load.
 */
public class VerifyPolicy
{

	/**
	 * @param verbose also print the outcome to standard output
	 * @return null when the policy passes, else the reason it does not
	 */
	public static String verifyPolicy(IPolicy policy, boolean verbose)
	{
		String error = check(policy);
		if (verbose)
			System.out.println("Policy " + policy.getName() + (error == null ? ": ok" : ": " + error));
		return error;
	}

	private static String check(IPolicy policy)
	{
		IPolicyFactory factory = PolicyFactoryRegistry.getGlobalFactory(policy.getPolicyStringFormat());
		if (factory == null)
			return "No policy factory for format " + policy.getPolicyStringFormat();
		try
		{
			factory.newParser().parse(policy.getPolicyString());
		}
		catch (Exception e)
		{
			return "Policy does not parse: " + e.getMessage();
		}
		IInstanceDescriptor[] instances = policy.getRequiredInstances();
		for (int i = 0; instances != null && i < instances.length; i++)
		{
			try
			{
				instances[i].getInstanceClass();
			}
			catch (ClassNotFoundException e)
			{
				return "Class " + instances[i].getClassName() + " of instance " + instances[i].getInstanceName()
					+ " not found";
			}
		}
		return null;
	}

}
