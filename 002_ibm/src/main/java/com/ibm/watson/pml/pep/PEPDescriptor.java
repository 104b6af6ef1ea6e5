/*
 * Holds a policy enforcement point's name, policy type, environment, description, attributes,
 * dynamic naming flag and runtime instances, all fixed at construction. The two shorter
 * constructors pass false for dynamic naming and delegate to the full one. The full constructor
 * turns null attributes into an empty list and copies the instances into a new list, so adding or
 * removing in the caller's array or list afterwards does not affect this descriptor.
 */
package com.ibm.watson.pml.pep;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.watson.pml.policy.IInstanceDescriptor;
import com.ibm.watson.pml.policy.PolicyTypeEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The plain description of a policy enforcement point.
 */
public class PEPDescriptor implements IPEPDescriptor
{
	private static final long serialVersionUID = -7353964203180553211L;

	private final String name;
	private final PolicyTypeEnum type;
	private final String environmentName;
	private final String description;
	private final AttributeList attributes;
	private final boolean dynamicNaming;
	private final List<IInstanceDescriptor> runtimeInstances;

	/**
	 * A null instance array gives an empty instance list.
	 */
	public PEPDescriptor(String name, PolicyTypeEnum type, String environmentName, String description,
		AttributeList attributes, IInstanceDescriptor[] runtimeInstances)
	{
		// Arrays.asList throws on a null array, hence the check; the full constructor copies the
		// resulting view, so the list does not stay backed by the caller's array.
		this(name, type, environmentName, description, attributes, false,
			runtimeInstances == null ? null : Arrays.asList(runtimeInstances));
	}

	public PEPDescriptor(String name, PolicyTypeEnum type, String environmentName, String description,
		AttributeList attributes, List<IInstanceDescriptor> runtimeInstances)
	{
		this(name, type, environmentName, description, attributes, false, runtimeInstances);
	}

	public PEPDescriptor(String name, PolicyTypeEnum type, String environmentName, String description,
		AttributeList attributes, boolean dynamicNaming, List<IInstanceDescriptor> runtimeInstances)
	{
		this.name = name;
		this.type = type;
		this.environmentName = environmentName;
		this.description = description;
		// Repositories merge these into the stored attributes, so none given is an empty list.
		this.attributes = attributes == null ? new AttributeList() : attributes;
		this.dynamicNaming = dynamicNaming;
		this.runtimeInstances = runtimeInstances == null ? new ArrayList<IInstanceDescriptor>()
			: new ArrayList<IInstanceDescriptor>(runtimeInstances);
	}

	public String getName()
	{
		return name;
	}

	public PolicyTypeEnum getType()
	{
		return type;
	}

	public String getEnvironmentName()
	{
		return environmentName;
	}

	public String getDescription()
	{
		return description;
	}

	public AttributeList getAttributes()
	{
		return attributes;
	}

	public List<IInstanceDescriptor> getRuntimeInstances()
	{
		// Returns the internal copy, so callers can change the list this descriptor holds.
		return runtimeInstances;
	}

	public boolean usesDynamicInstanceNaming()
	{
		return dynamicNaming;
	}

	public String toString()
	{
		// Instances and attributes appear through their own toString forms.
		return "PEP " + name + " (" + type + ", environment " + environmentName + ", instances " + runtimeInstances
			+ ", attributes " + attributes + ")";
	}

}
