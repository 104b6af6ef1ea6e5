/*
 * Holds a macro's name, type and referenced attribute as fixed fields, and hands formatting of its
 * declaration and reference text to MacroFormatUtility, which receives this object; toString gives
 * the declaration text.
 */
package com.ibm.watson.pml.policy.template;

/**
 * A macro declared in a template: its name, its type and the attribute it refers to.
 */
public class MacroDeclaration implements IMacroDeclaration
{
	private final String macroName;
	private final MacroType macroType;
	private final String referencedAttribute;

	public MacroDeclaration(String macroName, MacroType macroType, String referencedAttribute)
	{
		this.macroName = macroName;
		this.macroType = macroType;
		this.referencedAttribute = referencedAttribute;
	}

	public String getMacroName()
	{
		return macroName;
	}

	public MacroType getMacroType()
	{
		return macroType;
	}

	public String getReferencedAttribute()
	{
		return referencedAttribute;
	}

	public String getDeclarationString()
	{
		// The text comes entirely from MacroFormatUtility, so changing that format changes
		// toString too.
		return MacroFormatUtility.getDeclarationString(this);
	}

	public String getReferenceString()
	{
		return MacroFormatUtility.getReferenceString(this);
	}

	public String toString()
	{
		return getDeclarationString();
	}

}
