package com.ibm.watson.pml.policy;

/**
 * Names an instance by its alias and the class it must have.
 */
public class InstanceDescriptor implements IInstanceDescriptor
{
	private static final long serialVersionUID = 4533306451694108734L;

	private final String instanceName;
	private final String className;
	private transient Class instanceClass;

	public InstanceDescriptor(String instanceName, String className)
	{
		this.instanceName = instanceName;
		this.className = className;
	}

	public InstanceDescriptor(String instanceName, Class instanceClass)
	{
		this(instanceName, instanceClass.getName());
		this.instanceClass = instanceClass;
	}

	/**
	 * Loads the class by name on first use.
	 */
	public Class getInstanceClass() throws ClassNotFoundException
	{
		if (instanceClass == null)
			instanceClass = Class.forName(className);
		return instanceClass;
	}

	public String getClassName()
	{
		return className;
	}

	public String getInstanceName()
	{
		return instanceName;
	}

	public String toString()
	{
		return instanceName + ":" + className;
	}

}
