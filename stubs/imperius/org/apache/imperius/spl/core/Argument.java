// Stand-in for Apache Imperius (org.apache.imperius.spl.core.Argument): one evaluated argument of a
// method call made by an actuator.
package org.apache.imperius.spl.core;

public class Argument
{
	private final TypeInfo type;
	private final boolean isArray;
	private final String referenceTypeName;
	private final Object value;

	public Argument(Object value)
	{
		this.value = value;
		this.isArray = value != null && value.getClass().isArray();
		Class c = value == null ? Object.class : isArray ? value.getClass().getComponentType() : value.getClass();
		this.type = TypeInfo.of(c);
		this.referenceTypeName = c.getName();
	}

	public TypeInfo getType()
	{
		return type;
	}

	public boolean getIsArray()
	{
		return isArray;
	}

	public String getReferenceTypeName()
	{
		return referenceTypeName;
	}

	public Object getValue()
	{
		return value;
	}
}
