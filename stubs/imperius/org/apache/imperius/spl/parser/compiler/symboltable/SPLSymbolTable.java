// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.compiler.symboltable.SPLSymbolTable):
// the names a policy can refer to: imported class aliases and declared constants, and, while a
// policy is evaluated, the instances, data collector and actuator bound to this thread.
package org.apache.imperius.spl.parser.compiler.symboltable;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.imperius.spl.core.Actuator;
import org.apache.imperius.spl.core.DataCollector;
import org.apache.imperius.spl.core.Expression;
import org.apache.imperius.spl.parser.exceptions.SPLException;

public class SPLSymbolTable
{
	private int symbolTableType;
	private SPLSymbolTable parent;
	private final Map<String, String> imports = new LinkedHashMap<String, String>();
	private final Map<String, Expression> constants = new HashMap<String, Expression>();
	private final ThreadLocal<Object[]> binding = new ThreadLocal<Object[]>();

	public SPLSymbolTable()
	{
	}

	public SPLSymbolTable(SPLSymbolTable parent)
	{
		this.parent = parent;
	}

	public void setSymbolTableType(int type)
	{
		this.symbolTableType = type;
	}

	public void addImport(String alias, String className) throws SPLException
	{
		if (imports.containsKey(alias))
			throw new SPLException("alias " + alias + " is imported twice");
		imports.put(alias, className);
	}

	public void addConstant(String name, Expression init) throws SPLException
	{
		if (constants.containsKey(name) || getClassName(name) != null)
			throw new SPLException("name " + name + " is declared twice");
		constants.put(name, init);
	}

	public Expression getConstant(String name)
	{
		Expression e = constants.get(name);
		return e == null && parent != null ? parent.getConstant(name) : e;
	}

	/** The class imported under alias, or null. */
	public String getClassName(String alias)
	{
		String c = imports.get(alias);
		return c == null && parent != null ? parent.getClassName(alias) : c;
	}

	public boolean isDefined(String name)
	{
		return getConstant(name) != null || getClassName(name) != null;
	}

	/** Binds the instances (alias to object) and the collector and actuator for this thread. */
	public void bind(Map instances, DataCollector dataCollector, Actuator actuator)
	{
		if (instances == null)
			binding.remove();
		else
			binding.set(new Object[] { instances, dataCollector, actuator });
	}

	private Object[] bound() throws SPLException
	{
		Object[] b = binding.get();
		if (b == null && parent != null)
			return parent.bound();
		if (b == null)
			throw new SPLException("no instances are given to evaluate against");
		return b;
	}

	public Object getInstance(String alias) throws SPLException
	{
		Map m = (Map) bound()[0];
		if (!m.containsKey(alias))
			throw new SPLException("no instance given for " + alias);
		return m.get(alias);
	}

	public DataCollector getDataCollector() throws SPLException
	{
		return (DataCollector) bound()[1];
	}

	public Actuator getActuator() throws SPLException
	{
		return (Actuator) bound()[2];
	}
}
