package com.ibm.watson.pml.policy.template;

/**
 * An attribute that template macros refer to: name, alias, description and value constraints.
 */
public class Attribute implements IAttribute
{
	private static final long serialVersionUID = -6447066180929893347L;

	private final String name;
	private final String alias;
	private final String description;
	private final IAttributeConstraints valueConstraints;

	public Attribute(String name, String alias, String description, IAttributeConstraints valueConstraints)
	{
		this.name = name;
		this.alias = alias;
		this.description = description;
		this.valueConstraints = valueConstraints;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * The alias, or the name when none was given: readers and repositories leave out an alias
	 * equal to the name.
	 */
	public String getAlias()
	{
		return alias == null ? name : alias;
	}

	public String getDescription()
	{
		return description;
	}

	public IAttributeConstraints getValueConstraints()
	{
		return valueConstraints;
	}

	public String toString()
	{
		return name + " (alias " + getAlias() + ", " + description + ") " + valueConstraints;
	}

}
