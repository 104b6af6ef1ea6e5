package com.ibm.watson.pml.policy.template;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.arena.common.attrs.StringAttribute;
import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.policy.IPolicy;
import com.ibm.watson.pml.policy.IPolicyFactory;
import com.ibm.watson.pml.policy.PolicyFactoryRegistry;
import com.ibm.watson.pml.policy.template.IAttributeConstraints.AttributeValueType;
import com.ibm.watson.pml.policy.template.IMacroDeclaration.MacroType;
import com.ibm.watson.pml.policy.template.repository.IAttributeRepository;
import com.ibm.watson.pml.repository.IRepositoryEntryID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;

/**
 * Static helpers that fill template macros, map values to and from aliases, and build the
 * resulting policy.
 */
class TemplateUtility {
    public static final String POLICY_PHRASE_ATTR = "policy-phrase";
    public static final String TARGET_POLICY_FORMAT_ATTR = "policy-format";
    static final String TEMPLATE_ATTRIBUTE_PREFIX_ATTRIBUTE = "template";
    static final String TEMPLATE_NAME_ATTRIBUTE = "template.name";
    
	/**
	 * Returns an IPolicyTemplate where one given macro was subsituted by the given value.
	 * @param template - the template to modify
	 * @param attrRep - attribute repository
	 * @param macro - the macro to replace
	 * @param substitution - the new value(s) of the macro. May be a String, a Collection<String>, or a String[]
	 * @return An IPolicyTemplate where one given macro was subsituted by the given value.
	 * @throws PMLException if an error occurs
	 */
	static IPolicyTemplate doPartialSubstitution ( IPolicyTemplate template, IAttributeRepository attrRep, IMacroDeclaration macro, Object substitution )  
	throws PMLException {
		Properties subValues = new Properties();
		subValues.put ( macro.getMacroName(), substitution );
		// Only the one given macro is replaced; every other macro reference stays in the string,
		// so the result is still a template.
		IPolicy policy = TemplateUtility.createPolicy( template, new IMacroDeclaration[]{macro}, attrRep, subValues );
		// The factory is looked up by the template's own format, not its target format, so the
		// copy has the same template class.
		IPolicyFactory fact = getFactory( template );
		if ( fact == null )
			throw new PMLException( "Could not find factory for template class with format " + template.getPolicyStringFormat() );
		AttributeList newAttributes = new AttributeList();
		newAttributes.addAll( policy.getAttributes() );
		IPolicy created = fact.newPolicy( policy.getName(), policy.getType(), policy.getPolicyString(), policy.getDescription(), newAttributes );
		if ( !(created instanceof IPolicyTemplate ) )
			throw new PMLException( "Policy factory for format " + fact.getPolicyStringFormat() + " did not produce an instance of IPolicyTemplate" );
		IPolicyTemplate newTemplate = (IPolicyTemplate)created;
		// The substituted description becomes the new phrase, so later substitutions still see the
		// remaining macros.
		newTemplate.setPolicyPhrase( policy.getDescription() );
		// The target format is carried over, because the new attribute list may lack it.
		newTemplate.setTargetPolicyStringFormat( template.getTargetPolicyStringFormat() );
		return newTemplate;
	}
	
	/**
	 * Appends combinations of the given values to the result list, where a combination
	 * of several values is an ArrayList containing them.
	 * @param comboDest - result list
	 * @param values - list of values to combine
	 */
	static void getAllValueCombinations ( ArrayList<Object> values, ArrayList<Object> comboDest ) {
		int size = values.size();
		// Recursion ends at one value. An empty list adds nothing and returns at once.
		if ( size == 1 ) {
			comboDest.addAll ( values );
			return;
		}
		for ( int i = 0; i < size; i++ ) {
			Object heldOut = values.get ( i );
			// The clone is shallow, so only the list is copied and the elements stay shared.
			ArrayList<Object> rest = (ArrayList<Object>)values.clone();
			rest.remove( i );
			getAllValueCombinations( rest, comboDest );
			ArrayList<Object> newCombos = new ArrayList<Object>();
			// Each value held out is combined with every entry already in comboDest, including
			// results from earlier loop passes. So results can repeat and grow fast; for values
			// [a,b] the result is a, [a,b], b, [a,b], [b,a].
			for ( Object value : comboDest ) {
				Object newCombination = combineValues( value, heldOut );
				newCombos.add( newCombination );
			}
			comboDest.addAll( newCombos );
		}
	}
	
	/**
	 * Creates a Collection of the given values
	 * @param value - macro substitution value
	 * @param addEnd - further macro substitution value
	 * @return value as an ArrayList<Object>
	 */
	static ArrayList<Object> combineValues ( Object value, Object addEnd ) {
		ArrayList<Object> combined = new ArrayList<Object>();
		// A value that is already a list is flattened in, so combinations stay one level deep.
		if ( value instanceof ArrayList<?> ) {
			ArrayList<?> list = (ArrayList<?>)value;
			combined.addAll ( list );
		} else {
			combined.add( value );
		}
		combined.add( addEnd );
		return combined;
	}
	
	/**
	 * Return an array of substitution values
	 * @param attr attribute specification to produce substitution values
	 * @return array of values
	 */
	static ArrayList<Object> getSubstitutionValues ( IAttribute attr ) throws PMLException {
		IAttributeConstraints constraints = attr.getValueConstraints();
		Properties values = constraints.getValueConstraints();
		// Without an alias table, sample values of the attribute's type are used instead.
		if ( values == null )
			return getExampleValues( attr );
		// The table's values, the aliased forms, are returned, not its keys; order follows the
		// Properties hash order.
		Iterator<Object> iter = values.values().iterator();
		ArrayList<Object> objList = new ArrayList<Object>();
		while ( iter.hasNext() ) {
			Object value = iter.next();
			objList.add( value );
		}
		return objList;
	}
	
	/**
	 * Return example substitution values for the given attribute specification
	 * @param attr attribute specification
	 * @return array of example substitution values
	 */
	static ArrayList<Object> getExampleValues ( IAttribute attr ) throws PMLException {
		IAttributeConstraints.AttributeValueType attrType = attr.getValueConstraints().getType();
		Object[] values = null;
		// String samples keep their double quotes so they can go into policy text as literals.
		if ( attrType.equals( IAttributeConstraints.AttributeValueType.String ) ) {
			values = new Object[] {	"\"1234\"", "\"abc\"", "\"abc def\"", "\"123 456\"" };
		} else if ( attrType.equals( IAttributeConstraints.AttributeValueType.Float ) ) {
			values = new Object[] {	"1234", "1.234", "0.32", "1.3E14" };
		} else if ( attrType.equals( IAttributeConstraints.AttributeValueType.Integer ) ) {
			values = new Object[] {	"0", "-1", "23" };
		} else if ( attrType.equals( IAttributeConstraints.AttributeValueType.Date ) ) {
			values = new Object[] {	"January 31, 2010" };
		} else if ( attrType.equals( IAttributeConstraints.AttributeValueType.Time ) ) {
			values = new Object[] {	"00:00:01", "23:14:25" };
		}
		if ( values == null )
			throw new PMLException( "Could not create samplel substitution values for unknown attribute type:" + attrType.name() );
		ArrayList<Object> list = new ArrayList<Object>();
		for ( Object value : values )
			list.add( value);
		return list;
	}

	/**
	 * Replace macro references in the `template' with the provided substitution values.
	 * @param template - template to operate on
	 * @param macros - a <name,macro> mapping of macro declarations to use
	 * @param values - substitution values for macro declarations in name,value pairs
	 * @param policyFactory - factory that provides policy syntax knowledge to apply macro substitution; may be null
	 * @return resultant string
	 */
	static String replaceMacroValues ( String template, MacroMap macros, 
			Properties values, IPolicyFactory policyFactory )
	throws PMLException
	{
		// With no values the template comes back unchanged, even if macros are declared.
		if ( values == null || values.isEmpty() )
			return template;
		
		Iterator<String> iter = macros.keySet().iterator();
		while ( iter.hasNext() ) {
			String name = iter.next();
			IMacroDeclaration macro = (IMacroDeclaration)macros.get( name );
			Object macroValue = values.get( name );
			// A macro without a value is skipped, leaving its reference in place; createPolicy
			// later detects this.
			if ( macroValue == null )
				continue;
			template = replaceMacroValue( template, macro, macroValue, policyFactory );
		}
		return template;
	}
	
	/**
	 * Replace macro references in the `template' with the provided substitution values.
	 * @param template - template to operate on
	 * @param macro - the macro declaration to use
	 * @param macroValue - substitution value for macro
	 * @param policyFactory - factory that provides policy syntax knowledge to apply macro substitution; may be null
	 * @return resultant string
	 */
	static String replaceMacroValue ( String template, IMacroDeclaration macro, Object macroValue, IPolicyFactory policyFactory )
	throws PMLException
	{
		String name = macro.getMacroName();
		try {
			MacroType type = macro.getMacroType();
			String[] substitutions = macroSubstitutionToStrings( macroValue );
			if ( policyFactory != null ) {
				String macroRef = macro.getReferenceString();
				template = policyFactory.replaceAll( template, macroRef, substitutions, type );
			} else {
				String substitution = getReadableSubstitution( substitutions, type );
				template = MacroFormatUtility.replaceAll( macro, template, substitution );
			}
		} catch ( Exception e ) {
			throw new PMLException( "Replacing macro " + name + " with values", e );
		}
		return template;
	}
	
	/**
	 * Create a human readable substitution string from the macro's substitution value
	 * @param values - macro substitution values
	 * @param type - macro type
	 * @return macro substitution string
	 * @throws PMLException if something goes wrong
	 */
	static String getReadableSubstitution ( String[] values, MacroType type )
	throws PMLException {
		if ( values == null ) 
			throw new PMLException( "Substitution values not a 1) String, 2) Collection or 3) String[]" );
		// A non-multiple type needs exactly one value; a list of two fails with a
		// RuntimeException, not a PMLException.
		if ( !type.isMultiple() ){
			if ( values.length != 1 )
				throw new RuntimeException ( "Unexpected macro type for single substitution value" );
			return values[0];
		}
		// Singleton is only reached if it counts as multiple; its values are joined with spaces.
		if ( type == MacroType.Singleton  )
			return ExpressionUtility.concatenate( values, " " );
		if ( type == MacroType.MultipleANDed )
			return ExpressionUtility.concatenate( values,  " and " );
		if ( type == MacroType.MultipleORed )
			return ExpressionUtility.concatenate( values, " or " );
		if ( type == MacroType.MultipleADDed )
			return ExpressionUtility.concatenate( values, " plus " );
		if ( type == MacroType.MultipleList )
			return ExpressionUtility.concatenate( values, ", " );
		throw new PMLException ( "Unexpected MacroReferenceType" );
	}

	/**
	 * Converts a macro substitution value to its String form.
	 * @param object - substituion value. May be a String, a Collection<String>, or a String[]
	 * @return String[] containing the value
	 * @throws PMLException if the object type does not match any of the supported types
	 */
	static String[] macroSubstitutionToStrings( Object object ) throws PMLException{
		if ( object instanceof String )
			return new String[] { (String)object };
		String[] values = null;
		if ( object instanceof Collection ) {
			Collection collection = (Collection)object;
			// The array is sized before iterating, so the collection must not change during the
			// copy.
			values = new String[ collection.size() ];
			Iterator iter = collection.iterator();
			int i = 0;
			while ( iter.hasNext() ) {
				Object o = iter.next();
				if ( !(o instanceof String ) )
					throw new PMLException( "Collection contains other than a String type" );
				values[i] = (String)o;
				i++;
			}
			return values;
		}
		if ( object instanceof String[] ) {
			// The caller's array is returned as is, so later changes to it show through.
			values = (String[])object;
			return values;
		}
		// A null object reaches here and throws NullPointerException from getClass.
		throw new PMLException( "Unsupported type " + object.getClass().getName() );
	}
	
	/**
	 * Create a policy by using macro replacment and attribute substitution
	 * @param template - policy template
	 * @param m - macro declarations to use
	 * @param attrRep - attribute repository
	 * @param values - values with which to replace macro references in the template
	 * @return the created policy
	 * @throws PMLException if something goes wrong 
	 */
	public static IPolicy createPolicy( IPolicyTemplate template, IMacroDeclaration[] m, IAttributeRepository attrRep, Properties values ) 
	throws PMLException {
		String policyString = template.getPolicyString();
		if ( policyString == null )
			throw new RuntimeException ( "policyString specification not set" );

		// determine factory that produces policy type
		IPolicyFactory factory = getTargetPolicyFactory( template );
		String newPolicyString = null;
		String description = null;
		Properties dealiasedValues = null;
		
		if ( m != null ) {
		// substitute macros
			MacroMap macros = new MacroMap(m);
			// substitute values that are aliases by their aliased value
			dealiasedValues = attrRep == null ? values : dealiasValues( macros, values, attrRep );
	
			newPolicyString = TemplateUtility.replaceMacroValues( policyString, macros, dealiasedValues, factory );
	
			// create description
			// get aliases if we can find one for the given values
			Properties aliasedMacroValues = attrRep == null ? values : getMacroValueAliases( macros, attrRep, dealiasedValues );
			description = template.getPolicyPhrase( aliasedMacroValues );
		} else { // no macros
			newPolicyString = policyString;
			description = template.getPolicyPhrase( null );
		}
		// create attributes
		AttributeList policyAttrs = createAttributes( template, dealiasedValues );
		// create policy with the determined factory
		return factory.newPolicy( template.getName(), template.getType(), newPolicyString, description, policyAttrs );
	}
	
	static IPolicyFactory getTargetPolicyFactory( IPolicyTemplate template ) throws PMLException {
		String policyFormat = template.getTargetPolicyStringFormat();
	    IPolicyFactory f = PolicyFactoryRegistry.getGlobalFactory( policyFormat );
	    if ( f == null )
	        throw new PMLException( "Could not find policy factory for format " + policyFormat );
	    return f;
	}
	
	static IPolicyFactory getFactory( IPolicy template ) throws PMLException {
		String policyFormat = template.getPolicyStringFormat();
	    IPolicyFactory f = PolicyFactoryRegistry.getGlobalFactory( policyFormat );
	    if ( f == null )
	        throw new PMLException( "Could not find policy factory for format " + policyFormat );
	    return f;
	}
	
	/**
	 * Maps the value in the way defined by the AttributeSpecification's values table converting options (aliases) into their aliased form
	 * @param value to alias
	 * @param attribute specification holding the mapping definition
	 * @return value in aliased form
	 */
	static Object dealias ( Object value, IAttribute attribute ) throws PMLException {
		if ( value instanceof String[] ) {
			String[] strings = (String[])value;
			for ( int i = 0; i < strings.length; i++ ) {
				// The caller's array is changed in place.
				strings[i] = (String)dealias( strings[i], attribute );
			}
			return strings;
		}
		if ( value instanceof Collection ) {
		    // Collections become a HashSet, which drops duplicates and loses their order.
		    Collection<String> newColl = new HashSet<String>();
		    Collection<String> coll = (Collection<String>)value;
		    Iterator<String> iter = coll.iterator();
		    while ( iter.hasNext() ) {
		        Object o =  iter.next();
		        if ( !(o instanceof String) )
		            throw new PMLException( "Unexpected substitution type in Collection" );
		        String s = (String)o;
		        s = (String)dealias( s, attribute );
		        newColl.add( s );
		    }
		    return newColl;
		}
		if ( value instanceof String )
			return dealiasString( (String)value, attribute );
		throw new PMLException( "Unexpected substitution type" );
	}
	
	static Object dealiasString ( String value, IAttribute attribute ) {
		IAttributeConstraints con = attribute.getValueConstraints();
		// Only string attributes have alias tables; other values pass through untouched.
		if ( con.getType() == IAttributeConstraints.AttributeValueType.String ) {
			Properties values = con.getValueConstraints();
			if ( values != null ) {
				// The value is looked up as an alias key; if it is not a key it is kept as given.
				String t = values.getProperty( (String)value );
				if ( t != null )
					value = t;
			}
		}
		return value;
	}
	
	/**
	 * Maps the values in the way defined by the AttributeSpecification's values table converting options (aliases) into their aliased form
	 * @param macros macro declarations to work on
	 * @param values values to alias in name,value pairs
	 * @param attrRep repository of attribute specifications
	 * @return Dealiased values in name,value pairs
	 */
	static Properties dealiasValues( MacroMap macros, Properties values, IAttributeRepository attrRep )
	throws PMLException {
		Properties newProperties = new Properties();
		Iterator iter = values.keySet().iterator();
		while ( iter.hasNext() ) {
			Object key = iter.next();
			String macroName = (String)key;
			Object value = values.get( key );
			IMacroDeclaration macro = (IMacroDeclaration)macros.get(macroName);
			// Values for undeclared names are copied unchanged.
			if ( macro != null ) {
				IRepositoryEntryID[] ids = attrRep.getByName( macro.getReferencedAttribute() );
				if ( ids != null ) {
					// Only the first match by name is used, even if there are several.
					IAttribute attribute = (IAttribute)attrRep.get(ids[0]);
					value = dealias( value, attribute );
				}
			}
			newProperties.put( key, value );
		}
		return newProperties;
	}
	
	/**
	 * Return aliases suitable for the given values. If aliases do not exist for any value, null is returned
	 * @param macros macro declarations to work on
	 * @param attrRep the attribute specification repository 
	 * @param macroName name of the macro that references the attribute specification holding the values mapping (aliases).
	 * @param value values which to  alias
	 * @return String[] containing the aliases or null if an alias can't be found for one of the values
	 * @throws PMLException if the referenced attribute is undefined or has multiple definitions
	 */
	static String[] getAlias ( MacroMap macros, IAttributeRepository attrRep, String macroName, Object value ) throws PMLException {
		IMacroDeclaration macro = (IMacroDeclaration)macros.get(macroName);
		if ( macro == null )
			return null;
		String[] valuesToBeInserted = macroSubstitutionToStrings( value );
		if ( valuesToBeInserted == null )
			return null;
		String name = macro.getReferencedAttribute();
		IRepositoryEntryID[] ids = attrRep.getByName( name );
		// Unlike dealiasValues, more than one definition counts as an error here.
		if ( ids == null || ids.length != 1 )
			throw new PMLException( "Macro declaration for macro " + macro.getMacroName() + " references undefined attribute named " + name + " or has multiple definitions" );
		IAttribute spec = attrRep.get(ids[0]);
		IAttributeConstraints valuesSpec = spec.getValueConstraints();
	
		// string attributes may contain aliased values
		if ( valuesSpec.getType() != AttributeValueType.String ) 
			return valuesToBeInserted;
		Properties possibles = valuesSpec.getValueConstraints();
		if ( possibles == null )
			return valuesToBeInserted; // attribute has no transcription
		String[] aliases = new String[valuesToBeInserted.length];
		for ( int i = 0; i < valuesToBeInserted.length; i++ ) {
			// try to find a transcription key (alias) for the value
			String soughtValue = valuesToBeInserted[i];
			// A reverse lookup, scanning every key per value; if several aliases map to one value,
			// the first found in hash order wins.
			Iterator iter = possibles.keySet().iterator();
			while ( iter.hasNext() ) {
				String alias = (String)iter.next();
				String aliasedValue = (String)possibles.getProperty(alias);
				if ( aliasedValue != null ) {
					if ( aliasedValue.equals( soughtValue ) ){
						aliases[i] = alias; 
						break;
					}
				}
			}
			// One value without an alias drops the aliases for the whole macro.
			if ( aliases[i] == null )
				return null;
		}
		return aliases;
	}
	
	/**
	 * Creates a AttributeList from an array of macro substitution values
	 * @param template policy template containing attributes
	 * @param values values to alias in name,value pairs
	 * @return a AttributeList
	 */
	protected static AttributeList createAttributes ( IPolicyTemplate template, Properties values )
	throws PMLException {
		// Macro values are added first, so mergeAttributes settles any clash with the template's
		// attributes.
		AttributeList policyAttrs = macroValuesToAttributes(values);
		// add a reference to the template
		StringAttribute sa = new StringAttribute( TemplateUtility.TEMPLATE_NAME_ATTRIBUTE, template.getName() );
		policyAttrs.add( sa );
		// copy template's own attributes to policy
		AttributeList templateAttrs = template.getAttributes();
		if ( templateAttrs != null ) {
			policyAttrs.mergeAttributes( templateAttrs );
			// remove template specific attributes from the policy
			policyAttrs.removeAttribute( TemplateUtility.POLICY_PHRASE_ATTR );
			policyAttrs.removeAttribute( TemplateUtility.TARGET_POLICY_FORMAT_ATTR );
		}
		return policyAttrs;
	}
	
	/**
	 * Creates attributes representing the macro values
	 * @param values macro values in name,value pairs
	 * @return A AttributeList containing macro attributes
	 */
	static AttributeList macroValuesToAttributes( Properties values ) throws PMLException {
		AttributeList attrs = new AttributeList();
		if ( values == null || values.size() <= 0 )
			return attrs;
		
		Iterator iter = values.keySet().iterator();
		while ( iter.hasNext() ) {
			String key = (String)iter.next();
			Object objects = values.get(key);
			String[] strVals = macroSubstitutionToStrings( objects );
			
			// One attribute per value, indexed from 0; values {"x","y"} for macro m give
			// template.macro.m.value.0 and template.macro.m.value.1.
			String baseName = "template.macro." + key + ".value." ;
			for ( int i = 0; i < strVals.length; i++ ) {
				String attrName = baseName + i;
				StringAttribute sa = new StringAttribute( attrName, strVals[i] );
				attrs.add( sa );
			}
		}
		return attrs;
	}
	
	/**
	 * Returns Properties object where the values are aliased were possible. 
	 * @param macros macro declarations to work on
	 * @param attrRep the attribute specification repository
	 * @param values the values to be inserted into a template
	 * @return aliased values
	 * @throws PMLException if an error occurs
	 */
	static Properties getMacroValueAliases( MacroMap macros, IAttributeRepository attrRep, Properties values ) throws PMLException {
		Properties aliasedValues = new Properties();
		Iterator iter = values.keySet().iterator();
		while ( iter.hasNext() ) {
			String macroName = (String)iter.next();
			Object value = values.get( macroName );
			String[] valueAliases = getAlias( macros, attrRep, macroName, value );
			// do not put an alias for a value if an alias does not exist
			if ( valueAliases != null )
				aliasedValues.put( macroName, valueAliases );
		}
		return aliasedValues;
	}
}
