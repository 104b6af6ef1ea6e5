/*
 * Validates a policy template by substituting every candidate value for each macro, one macro at a
 * time, and then checking each fully substituted policy. validateTemplate opens the repository
 * connection if needed and starts validateTemplateInternal. That method takes the first remaining
 * macro, looks up its attribute, gets the attribute's substitution values and recurses on each
 * partially substituted template. When no macros remain, validatePolicy runs a Groovy-only brace
 * check, then VerifyPolicy, then evaluates the policy against the given instances or against dummy
 * instances built by reflection. A shared ValidationStatus holds the macro bindings of the current
 * path, and the first error found ends the whole search.
 */
package com.ibm.watson.pml.policy.template;

import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.pdp.PolicyEvaluationException;
import com.ibm.watson.pml.policy.IInstanceDescriptor;
import com.ibm.watson.pml.policy.IPolicy;
import com.ibm.watson.pml.policy.template.repository.IAttributeRepository;
import com.ibm.watson.pml.util.VerifyPolicy;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TemplateValidation {
	
	/**
	 * Describes one failed check; only the message is always set, and the cause, template and
	 * policy may each be null depending on the constructor used.
	 */
	public static class ValidationError {
		private final String msg;
		private final IPolicy failedPolicy;
		private final IPolicyTemplate failedTemplate;
		private final Throwable throwable;
		ValidationError(String msg, Throwable e, IPolicyTemplate failedTemplate, IPolicy failedPolicy){
			this.msg=msg;
			this.throwable=e;
			this.failedTemplate = failedTemplate;
			this.failedPolicy = failedPolicy;
		}
		/**
		 * The message comes from the throwable, so it is null when the throwable carries no
		 * message.
		 */
		ValidationError(Throwable e, IPolicyTemplate failedTemplate, IPolicy failedPolicy){this(e.getMessage(), e, failedTemplate, failedPolicy);}
		public ValidationError(String msg, IPolicyTemplate failedTemplate, IPolicy failedPolicy){this(msg, null, failedTemplate, failedPolicy);}
		ValidationError(Throwable e, IPolicyTemplate failedTemplate){this(e.getMessage(), e, failedTemplate, null);}
		public ValidationError(String msg, IPolicyTemplate failedTemplate){this(msg, null, failedTemplate, null);}
		public ValidationError(String msg, Throwable e, IPolicyTemplate failedTemplate){this(msg, e, failedTemplate, null);}
		/**
		 * Builds a multi-line report in which the policy, template and throwable sections appear
		 * only when non-null; an error built from just a message and a template has two sections.
		 */
		public String toString(){
			String s = "Validation error: " +this.msg;
			if (failedPolicy!=null) {s += "\nparsing policy\n" + failedPolicy.getPolicyString();}
			if (failedTemplate!=null) {s += "\nFrom Template:\n" + failedTemplate.getPolicyString();}
			if (throwable!=null) {s+= "\nThrowable: "+throwable.getLocalizedMessage();}
			return s;
		}
		public String getErrorMessage(){return msg;}
		public IPolicy getFailedPolicy(){return failedPolicy;}
		public IPolicyTemplate getFailedTemplate(){return this.failedTemplate;}
		public Throwable getThrowable(){return this.throwable;}		
	}
	
	/**
	 * Holds the macro-name-to-value bindings along the current recursion path;
	 * validateTemplateInternal adds a binding before descending and removes it after that branch
	 * passes.
	 */
	private static class ValidationStatus {
		IPolicyTemplate template;		
		Map<String, Object> subValues = new HashMap<String, Object>();
		public ValidationStatus(IPolicyTemplate template){
			this.template=template;
		}
		/**
		 * Keyed by macro name, so a second macro with the same name replaces the earlier value.
		 */
		public void addSubstitutionValue(IMacroDeclaration macro, Object value){ subValues.put(macro.getMacroName(), value);}
		public void removeSubstitutionValue(IMacroDeclaration macro){ subValues.remove(macro.getMacroName());}
	}
	
	/**
	 * A validation check for Policy Templates, intended to validate the following.
	 *  (a) Any referenced macros are defined in the attribute repository.
	 *  (b) Applying the template to specific macro values still results in syntactically valid policies.
	 *  (c) The policies evaluate successfully when evaluated on specific data values.
	 * 
	 * @param template The template to test
	 * @param attrRep The attribute repository to use for attribute lookup and data value collection
	 * @param instances an instance container with which to evaluate all the resulting policies.
	 * 			If non-null, each resulting policy will be evaluated with these instances.
	 * 			If null, a set of dummy instances will be created based on the evaluation requirements of each 
	 * 			resulting policy, for each evaluation.  This can help catch run-time issues, particularly 
	 * 			null values in policy data, if you're using dummy instances with null values.
	 * @return null if all policies created successfully and are valid.  A ValidationError otherwise.
	 * @throws PMLException if connecting to or disconnecting from the repository fails.
	 */
	public static ValidationError validateTemplate(IPolicyTemplate template, IAttributeRepository attrRep, Map instances) throws PMLException{
		// Remembers the prior state so that only a connection opened here is closed afterwards.
		boolean wasConnected = attrRep.isConnected();
		if (!wasConnected){ attrRep.connect();}
		ValidationStatus status = new ValidationStatus(template);
		ValidationError err = validateTemplateInternal(template, attrRep, instances, status);
		if (!wasConnected) {attrRep.disconnect();}
		return err;
	}

	/**
	 * Depth-first recursion: each level consumes macros[0] of a template whose earlier macros are
	 * already substituted, so the depth equals the macro count; two macros with 3 and 2 values
	 * give 3*2=6 leaf policies.
	 */
	static ValidationError validateTemplateInternal(IPolicyTemplate template, IAttributeRepository attrRep, Map evaluationValues, ValidationStatus status){
		IMacroDeclaration[] macros = template.getMacroDeclarations();
		// Base case: a null or empty macro array means the template is fully substituted and can
		// become a concrete policy.
		if (macros==null || macros.length==0){
			IPolicy policy = null;
			try{
				policy = template.createPolicy(attrRep, null);
			} catch (Exception e){
				return new ValidationError(e, null, policy);
			}
			return validatePolicy(policy, evaluationValues, status);
		}
		IMacroDeclaration macro = macros[0];
		
		IAttribute attr;
		try {
			// Besides lookup failures, this also catches the exception the repository throws when
			// more than one attribute has the referenced name.
			attr = attrRep.get(macro);
		} catch (PMLException e){
			return new ValidationError("Could not find attribute named '"+macro.getMacroName()+"' in attribute repository.", e, template);
		}
		if (attr==null){
			String msg = "Macro "+macro.getMacroName()+" references undefined attribute "+macro.getDeclarationString();
			return new ValidationError(msg, template); 
		}
		
		ArrayList subValues;
		try {
			subValues = TemplateUtility.getSubstitutionValues(attr);
		} catch (PMLException e) {
			return new ValidationError("Could not get substitutions values for attribute '"+attr.getName()+"'.", e, template);
		}
		// Non-singleton macros are tried with every combination from getAllValueCombinations
		// instead of with the single values.
		if (macro.getMacroType()!= IMacroDeclaration.MacroType.Singleton){
			ArrayList allCombinations = new ArrayList();
			TemplateUtility.getAllValueCombinations(subValues,allCombinations);
			subValues=allCombinations;
		}

		// Stops at the first failing value, so later values are not tried; if there are no values,
		// nothing below this macro is checked and null results.
		for (Iterator iter = subValues.iterator(); iter.hasNext(); ){
			Object value = iter.next();
			IPolicyTemplate newTemplate;
			try{
				newTemplate = TemplateUtility.doPartialSubstitution(template, attrRep, macro, value);
			} catch (PMLException e) {
				return new ValidationError("Could not substitute value '"+value+"' for macro '"+macro+"' in template\n"+template.getPolicyString(), e, template);
			}
			// The binding is recorded before recursing so that SpecializedPolicyValidation at the
			// leaf can search for this macro's name.
			status.addSubstitutionValue(macro, value);
			ValidationError errMsg = validateTemplateInternal(newTemplate, attrRep, evaluationValues, status);
			if (errMsg!=null){ return errMsg;}
			status.removeSubstitutionValue(macro);
		}
		return null;
	}

	/**
	 * Runs the checks in a fixed order (brace check, VerifyPolicy, evaluation), and each later
	 * stage runs only if the earlier ones return no message.
	 */
	private static ValidationError validatePolicy(IPolicy policy ,Map instances, ValidationStatus status){
		String msg = null;
		try{
			msg = SpecializedPolicyValidation(policy, status);
			if (msg==null){msg = VerifyPolicy.verifyPolicy(policy, false);}
		} catch (Throwable e){
			return new ValidationError(e, null, policy);
		}
		if (msg!=null){return new ValidationError(msg, null, policy);}
		
		// With no caller-supplied instances, a fresh set of dummy instances is built for each
		// policy from that policy's required instances.
		if (instances ==null){
			try{
				IInstanceDescriptor[] requiredInstances = policy.getRequiredInstances();
				if (requiredInstances==null){return new ValidationError("Unexpectedly could not get required instances", null, policy);}
				instances = createInstances(requiredInstances, status);	
			} catch (PolicyEvaluationException e) {
				return new ValidationError(e.getMessage(), e, null, policy);
			}
			
		}
		// createInstances always returns a map or throws, so evaluation runs in both branches.
		if (instances != null){
			try{
				policy.evaluate(instances);
			} catch(Throwable e){
				return new ValidationError(e, null, policy);
			} 
		}
		return null;		
	}
	
	/**
	 * Maps each required instance name to a newly constructed object of its class; a class that
	 * cannot be loaded or constructed aborts with a RUNTIME_ERROR, and a repeated name keeps the
	 * later object.
	 */
	private static Map createInstances(IInstanceDescriptor[] requiredInstances, ValidationStatus status) throws PolicyEvaluationException {
		Map<String,Object> map = new HashMap<String,Object>();
		IInstanceDescriptor[] descriptors = requiredInstances;
		for (IInstanceDescriptor instance : descriptors){
			String name = instance.getInstanceName();
			Class clazz;
			try{
				clazz = instance.getInstanceClass();
			}catch (ClassNotFoundException e){
				throw new PolicyEvaluationException("Could not generate instance map for test evaluation. Failed creating instance of "+instance.getClassName(), PolicyEvaluationException.Reason.RUNTIME_ERROR);				
			}
			Object o = makeInstance(clazz, null);
			if (o==null){throw new PolicyEvaluationException("Could not generate instance map  for test evaluation. Failed creating instance of "+clazz.getName(), PolicyEvaluationException.Reason.RUNTIME_ERROR);}
			map.put(name, o);
		}
		return map;
	}
	
	/**
	 * Tries in turn a constructor taking conArgs' exact class, the no-arg constructor, each public
	 * constructor with recursively built arguments, and finally a primitive default; it returns
	 * null if all of these fail.
	 */
	private static Object makeInstance(Class clazz, Object conArgs){
		if (conArgs != null){
			try{
				Constructor con = clazz.getConstructor(conArgs.getClass());
				return con.newInstance(conArgs);
			} catch (Exception e){ }
		} 
		// Any exception from the no-arg attempt, including one thrown by the constructor itself,
		// is swallowed so the next strategy is tried.
		try{ return clazz.newInstance(); }
		catch (Exception e){}
		

		// try each public constructor with recursively generated arguments
		
		Constructor[] cons = clazz.getConstructors();
		for (Constructor c : cons){
			Class[] argTypes = c.getParameterTypes();
			Object[] args = new Object[argTypes.length];
			// A parameter that cannot be built sets args to null, which ends the loop and skips
			// this constructor; a (int, long) constructor gets 0 and 0L through the primitive
			// branch.
			for (int i=0; args!=null && i<args.length; i++){
				args[i] = makeInstance(argTypes[i], null);
				if (args[i]==null){args = null;}
			}
			if (args!=null){try{ return c.newInstance(args);} catch (Exception e){}}
		}
		// Primitives have no constructors, so numeric types and char get zero and boolean gets
		// false.
		if (clazz.isPrimitive()){
			if (clazz.equals(int.class)){return 0;}
			if (clazz.equals(long.class)){return (long)0;}
			if (clazz.equals(boolean.class)){return false;}
			if (clazz.equals(double.class)){return (double)0;}
			if (clazz.equals(float.class)){return (float)0;}
			if (clazz.equals(short.class)){return (short)0;}
			if (clazz.equals(byte.class)){return (byte)0;}
			if (clazz.equals(char.class)){return (char)0;}
		}
		return null;
	}
	
	/**
	 * For Groovy policies, returns a message naming the first active macro whose name still
	 * appears inside braces, with optional spaces or tabs, such as "{ X }" for macro X. The match
	 * is not anchored, so a remaining "${X}" would also match.
	 */
	private static String SpecializedPolicyValidation(IPolicy policy, ValidationStatus status) {
		// Other policy formats skip this check.
		if (! policy.getPolicyStringFormat().equals("Groovy")){ return null;}
		if (!("${".contains("{") && "}".contains("}"))){
			return null;
		}
		Matcher m;
		for (Iterator<String> iter = status.subValues.keySet().iterator(); iter.hasNext(); ){
			String macro = iter.next();
			String macroClosurePattern = "\\{[ \\t]*"+macro+"[ \\t]*\\}";
			Pattern pattern = Pattern.compile(macroClosurePattern);
			m = pattern.matcher(policy.getPolicyString());

			if (m.find()){return "Macro "+macro+" reference error.  Missing $.";}			
		}
		return null;
	}
	
	
}
