/*
 * Represents a policy written as a Groovy script. computeRequiredInstances compiles the script
 * through a custom class loader whose extra class-generation step walks the syntax tree with
 * MyVisitor. That walk collects each getInstance(name, Class) call that has a constant string and
 * a class literal, and each pair becomes an instance descriptor. evaluate parses the script once
 * and caches it in policyScript. It then binds a fresh GroovyPolicyData under the name data, runs
 * the script and reads back the result the script set on that object, treating no result as true.
 */
package com.ibm.watson.pml.policy.groovy;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.watson.pml.pdp.IEvaluationResult;
import com.ibm.watson.pml.pdp.PolicyEvaluationException;
import com.ibm.watson.pml.policy.AbstractPolicy;
import com.ibm.watson.pml.policy.IInstanceDescriptor;
import com.ibm.watson.pml.policy.IPolicy;
import com.ibm.watson.pml.policy.InstanceDescriptor;
import com.ibm.watson.pml.policy.PolicyTypeEnum;
import com.ibm.watson.pml.util.PMLLogger;

import groovy.lang.Binding;
import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.security.CodeSource;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.codehaus.groovy.ast.ClassCodeVisitorSupport;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.expr.ArgumentListExpression;
import org.codehaus.groovy.ast.expr.ClassExpression;
import org.codehaus.groovy.ast.expr.ConstantExpression;
import org.codehaus.groovy.ast.expr.Expression;
import org.codehaus.groovy.ast.expr.MethodCallExpression;
import org.codehaus.groovy.classgen.GeneratorContext;
import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.Phases;
import org.codehaus.groovy.control.SourceUnit;

public class GroovyPolicy extends AbstractPolicy implements IPolicy
{

	public static String copyright = "WPML groovy policy support. Copyright Example Systems 2009. "
			+ "Copyrights also by...\n"
			+"  Groovy at http://groovy.codehaus.org/\n"
	+ "  Copyright (c) 2000-2005 INRIA, France Telecom. All rights reserved.\n"
	+ "  Copyright (c) 1999-2001 The Apache Software Foundation. All rights reserved.\n"
	+ "  Copyright 2006 Sun Microsystems, Inc. All rights reserved. Use is subject to license terms.\n";

	/**
	 * Prints the notice when the class is first initialized; any Throwable from printing is caught
	 * so class initialization itself does not fail.
	 */
	static
	{
		try
		{
			System.out.println( copyright );
		} catch (Throwable t)
		{
			t.printStackTrace();
		}
	}
	
	private static final long serialVersionUID = -59805568858337206L;
	public static final String PolicyFormatName = "Groovy";

	/**
	 * Compiled script, built on the first evaluate call and reused by later ones; being transient,
	 * a deserialized policy parses its text again on its next evaluation.
	 */
	protected transient Script policyScript = null;
	
	
	private GroovyPolicy(IPolicy p, String policyString) {
		super(p, policyString);
	}

	public GroovyPolicy(String name, PolicyTypeEnum type, String policyString, 
			String description, AttributeList attrs) {
		super(name, type, policyString, description, attrs);
	}
	

	/**
	 * Collects getInstance calls found in the syntax tree; requiredInstances maps instance name to
	 * fully qualified class name, so a name seen twice keeps the class from the last call visited.
	 */
	class MyVisitor extends ClassCodeVisitorSupport
	{
		HashMap<String,String> requiredInstances = new HashMap<String,String>();
		SourceUnit source;
		/* (non-Javadoc)
		 * @see org.codehaus.groovy.ast.ClassCodeVisitorSupport#visitMethodCallExpression(org.codehaus.groovy.ast.expr.MethodCallExpression)
		 */
		@Override
		public void visitMethodCallExpression(MethodCallExpression method)
		{
			// Only calls whose method name is a literal constant are checked; a method name
			// computed at run time cannot be matched here.
			Expression exp = method.getMethod();
			if (exp instanceof ConstantExpression)
			{
				ConstantExpression cexp = (ConstantExpression) exp;
				String t = cexp.getText();
				if (t.equals(GroovyPolicyData.getInstance_METHOD))
				{
					handleGetInstanceMethod(t,method);
				}
			}
			// Calling the superclass keeps the walk going into the call's receiver and arguments,
			// so getInstance calls nested inside other calls are found too.
			super.visitMethodCallExpression(method);
		}
		
		
		private void handleGetInstanceMethod(String methodName,
				MethodCallExpression method)
		{
			
			ArgumentListExpression args = (ArgumentListExpression) method.getArguments();
			// A call with other than two arguments is only logged and skipped; compilation carries
			// on.
			if (args.getExpressions().size() != 2)
			{
				PMLLogger.logger.warning("Method " + methodName + " does not have the required number of parameters");
			}
			else
			{
				Expression arg0 = args.getExpression(0);
				Expression arg1 = args.getExpression(1);
				
				// Each check skips the call with a warning: the first argument must be a string
				// literal and the second a class literal, e.g. getInstance("disk", java.io.File)
				// records disk -> java.io.File, while a variable as the name is skipped.
				if (!(arg0 instanceof ConstantExpression))
				{
					PMLLogger.logger.warning("1st argument to method " + methodName + " is not a constant value");					
				}
				else if (!arg0.getType().getName().equals("java.lang.String"))
				{
					PMLLogger.logger.warning("1st argument to method " + methodName + " is not a String value");					
				}
				else if (!(arg1 instanceof ClassExpression))
				{
					PMLLogger.logger.warning("2nd argument to method " + methodName + " is not a constant Class value or is not in the class path.");					
				}
				else
				{
					ConstantExpression nameExp = (ConstantExpression) arg0;
					String name = nameExp.getText();
					ClassExpression clz = (ClassExpression)arg1;
					// For a class expression, getType gives the referenced class, so this is its
					// fully qualified name.
					String className = clz.getType().getName();
					requiredInstances.put(name,className);
					PMLLogger.logger.finer("Saw instance  " + className + ":" + name);
				}
			}
		}
		
		/**
		 * This is a little naughty since this is protected in ClassCodeVisitorSupport
		 * @return the source unit currently being visited
		 */
		public SourceUnit getSourceUnit()
		{
			// Holds the unit set by CustomSourceOperation for the class being visited, and null
			// outside its call.
			return source;
		}
		
		
	}
	/**
	 * Runs the visitor over each compiled class node and gives it
	 * access to the sourceUnit while doing so.
	 */
	class CustomSourceOperation
	extends org.codehaus.groovy.control.CompilationUnit.PrimaryClassNodeOperation
	{

		MyVisitor visitor;
		
		
		CustomSourceOperation(MyVisitor v)
		{
			this.visitor = v;
		}
		
		/**
		 * Runs for each primary class node produced from the source; the previous unit is restored
		 * afterwards so the visitor is left as it was found.
		 */
		public void call(SourceUnit source, GeneratorContext context,
				ClassNode classNode) throws CompilationFailedException
		{
			SourceUnit oldSource = visitor.source;
			visitor.source = source;
			classNode.visitContents(visitor);
			visitor.source = oldSource;
		}
	}

	class MyClassLoader extends GroovyClassLoader
	{
		MyVisitor visitor;
		MyClassLoader(MyVisitor v)
		{
			visitor = v;
		}
		
		/* 
		 * Override so we can stick in our custom operation
		 *  
		 */
		@Override
		protected CompilationUnit createCompilationUnit(
				CompilerConfiguration config, CodeSource source)
		{
			CompilationUnit cu = super.createCompilationUnit(config, source);
			// Added at CLASS_GENERATION, so the visitor sees the tree after the earlier compile
			// phases, such as class-name resolution, have run.
			cu.addPhaseOperation(new CustomSourceOperation(visitor), Phases.CLASS_GENERATION);
			return cu;
		}
		
	}
	/* (non-Javadoc)
	 * @see com.ibm.watson.pml.policy.AbstractPolicy#computeRequiredInstances()
	 */
	@Override
	protected IInstanceDescriptor[] computeRequiredInstances()
	{
		/*
		 * This horrible Groovy reflection hack works like this:
		 * First we configure visitor that will collect up where users are calling 'getInstance()'
		 * Then we configure a classloader that installs this visitor as a compilation step.
		 * Last we parse the policy using the user defined classloader.
		 */
		MyVisitor visitor = new MyVisitor();
		// A fresh visitor and loader per call, so instances found by earlier parses never mix into
		// this result.
		MyClassLoader myCL = new MyClassLoader(visitor);
		try
		{
			// The script is compiled here only to drive the visitor; the returned class is
			// discarded.
			myCL.parseClass(getPolicyString());
		}
		catch (Exception e)
		{
			PMLLogger.logger.warning("Could not parse policy: " + this + "\n" 
					+ e.getLocalizedMessage() );
			// A script that fails to compile returns null, the same value as a script with no
			// getInstance calls.
			return null;
		}
		if (visitor.requiredInstances.size() == 0)
		{
			PMLLogger.logger.fine("Did not find any parsable instances in policy: " + this);
			return null;
		}
		ArrayList<IInstanceDescriptor> instances = new ArrayList<IInstanceDescriptor>(5);
		// Each map entry becomes one descriptor, in HashMap iteration order rather than script
		// order.
		Iterator<String> iter = visitor.requiredInstances.keySet().iterator();
		while(iter.hasNext())
		{
			String name = iter.next();
			String className = visitor.requiredInstances.get(name);
			IInstanceDescriptor id = new InstanceDescriptor(name,className);
			instances.add(id);
		}
		IInstanceDescriptor[] ida = new IInstanceDescriptor[instances.size()];		
		instances.toArray(ida);
		return ida;
	}
	
	/* 
	 * We assume that if the class property result is null the result was TRUE
	 * (non-Javadoc)
	 * @see com.ibm.watson.pml.policy.IPolicy#evaluate(java.util.Map)
	 */
	@Override
	public IEvaluationResult evaluate(Map instances) throws PolicyEvaluationException
	{
		// New bindings on every call: the script sees only the variable data, through which it
		// calls getInstance and setResult.
		Map bindings = new HashMap();
		GroovyPolicyData pd = new GroovyPolicyData(instances);
		bindings.put("data", pd);
		GroovyShell shell = new GroovyShell();
		// Parsed only on the first call; later calls reuse the same Script object and just replace
		// its binding.
		if (policyScript == null)
			policyScript = shell.parse(this.getPolicyString());
		policyScript.setBinding(new Binding(bindings));
		policyScript.run();
		
		// A script that never calls setResult leaves the result null, which is taken as true.
		IEvaluationResult result = pd.getResult();
		if(result == null)
			result = new GroovyEvaluationResult(true);
		
		// release the instance data held by the binding
		policyScript.setBinding(null);
		
		return result;
	}

	/* (non-Javadoc)
	 * @see com.ibm.watson.pml.policy.IPolicy#getPolicyStringFormat()
	 */
	@Override
	public String getPolicyStringFormat()
	{
		return PolicyFormatName;
	}

	/* (non-Javadoc)
	 * @see com.ibm.watson.pml.policy.IPolicy#getPriority()
	 */
	@Override
	public int getPriority()
	{
		// Groovy policies carry no priority, so each one reports 0.
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.ibm.watson.pml.policy.IPolicy#isDeployable()
	 */
	@Override
	public boolean isDeployable()
	{
		return true;
	}


}
