package com.ibm.watson.pml.policy.template;

import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.policy.template.repository.IAttributeRepository;
import com.ibm.watson.pml.repository.IRepositoryEntryID;

import java.util.regex.Pattern;

/**
 * An abstract translator that walks the policy text of a template and hands
 * the plain text and each macro reference it contains to the abstract add
 * methods, resolving each macro's attribute through the attribute repository.
 * 
 */
public abstract class AbstractMacroReferenceTranslator
{
    /**
     * Repository the macros' attribute names are resolved against, by name.
     */
    IAttributeRepository attributeRep;


    public AbstractMacroReferenceTranslator(IAttributeRepository attributes) throws PMLException
    {
        attributeRep = attributes;
    }


    /**
     * Called once per generateInteractor call, before any text or macro is passed on, even when
     * the template declares no macros.
     */
    protected abstract void initGeneration(IPolicyTemplate template);


    /**
     * Receives the plain text before each macro and the tail after the last one. Either part may
     * be an empty string.
     */
    protected abstract void addText(IPolicyTemplate p, String text);


    /**
     * Called for a macro whose attribute has type String.
     */
    protected abstract void addStringMacroTranslation(IPolicyTemplate p, IMacroDeclaration macro, IAttribute attr);


    /**
     * Called for a macro whose attribute has type Integer.
     */
    protected abstract void addIntegerMacroTranslation(IPolicyTemplate p, IMacroDeclaration macro, IAttribute attr);


    /**
     * Called for a macro whose attribute has type Float.
     */
    protected abstract void addFloatMacroTranslation(IPolicyTemplate p, IMacroDeclaration macro, IAttribute attr);


    /**
     * Pass the macro to the translation method matching the value type of
     * the referenced attribute.
     * 
     * @param p
     *            the template being translated
     * @param macro
     *            the macro declaration
     * @param attr
     *            the attribute referenced by the macro
     * @throws PMLException
     */
    protected void addMacro(IPolicyTemplate p, IMacroDeclaration macro, IAttribute attr) throws PMLException
    {
        // Dispatch is decided by the attribute's constraint type only. Date and Time reach the
        // exception below.
        IAttributeConstraints constraints = attr.getValueConstraints();
        IAttributeConstraints.AttributeValueType type = constraints.getType();
        if (type == IAttributeConstraints.AttributeValueType.String) {
            addStringMacroTranslation(p, macro, attr);
        }
        else if (type == IAttributeConstraints.AttributeValueType.Integer) {
            addIntegerMacroTranslation(p, macro, attr);
        }
        else if (type == IAttributeConstraints.AttributeValueType.Float) {
            addFloatMacroTranslation(p, macro, attr);
        }
        else {
            throw new RuntimeException("Attribute type " + type + " not supported");
        }
    }


    /**
     * Only the first entry returned for the name is used. A null result counts as not found.
     */
    private IAttribute getAttribute(String name) throws PMLException
    {
        IRepositoryEntryID[] ids = attributeRep.getByName(name);
        if (ids == null) {
            throw new PMLException("Attibute with name " + name + " not found in repository.");
        }
        IAttribute attr = attributeRep.get(ids[0]);
        return attr;
    }


    /**
     * Walk the given macroed text of the template, passing the text between
     * macro references to {@link #addText} and each referenced macro to
     * {@link #addMacro}. Nothing beyond initialization is done if the template
     * declares no macros.
     * 
     * @param template
     *            the template being translated
     * @param macroedText
     *            the policy text containing the macro references
     * @throws PMLException
     *             if a referenced attribute is not in the repository
     */
    public void generateInteractor(IPolicyTemplate template, String macroedText) throws PMLException
    {
        initGeneration(template);

        IMacroDeclaration macros[] = template.getMacroDeclarations();
        if (macros == null)
            return;

        // walk the text, replacing each macro found with bits and pieces
        IMacroDeclaration macRef;
        MacroMatch lastMatch;
        int index, lastIndex = 0;
        String macroMatch;
        String text;
        // Each pass takes the earliest declaration or reference string of any macro still in the
        // text and strips it out. The loop ends when no macro string is left.
        while ((lastMatch = getFirstMacroRef(template, macroedText, macros)) != null) {
            macRef = lastMatch.macro;
            macroMatch = lastMatch.macroReferenceString;
            // This is the same earliest position getFirstMacroRef found, because both look for the
            // first occurrence.
            index = macroedText.indexOf(macroMatch);
            if (index < 0)
                throw new RuntimeException("Unexpected missing match of macro reference in string");

            String attrName = macRef.getReferencedAttribute();
            IAttribute attribute = getAttribute(attrName);
            // The text before the macro starts at lastIndex. That is where the previously removed
            // macro string sat, so the text after it has shifted left to that spot.
            text = macroedText.substring(lastIndex, index);
            addText(template, text);
            addMacro(template, macRef, attribute);
            lastIndex = index;
            // The string is quoted so that "$" and "{" in the macro string are matched literally
            // by replaceFirst.
            String quoted = Pattern.quote(macroMatch);
            macroedText = macroedText.replaceFirst(quoted, "");
        }

        // and the tail
        addText(template, macroedText.substring(lastIndex));
    }


    /**
     * Pairs a macro with the exact string (declaration or reference) that was found in the text.
     */
    private static class MacroMatch
    {
        IMacroDeclaration macro;
        String macroReferenceString;


        MacroMatch(IMacroDeclaration mac, String matchString)
        {
            macro = mac;
            macroReferenceString = matchString;
        }
    }


    /**
     * Returns the macro whose declaration or reference string occurs earliest in the phrase, or
     * null if none occurs. On a tie the first match wins, in array order, with a macro's
     * declaration string checked before its reference string.
     */
    private MacroMatch getFirstMacroRef(IPolicyTemplate template, String phrase, IMacroDeclaration macros[])
    {
        int lowestIndex = Integer.MAX_VALUE;
        int refIndex = -1;
        String earliestStringMatch = null;
        String refs[] = new String[2];
        for (int i = 0; i < macros.length; i++) {
            refs[0] = macros[i].getDeclarationString();
            refs[1] = macros[i].getReferenceString();
            for (int j = 0; j < 2; j++) {
                String macroRef = refs[j];
                int index = phrase.indexOf(macroRef);
                if (index >= 0 && index < lowestIndex) {
                    lowestIndex = index;
                    earliestStringMatch = macroRef;
                    refIndex = i;
                }
            }
        }

        if (earliestStringMatch != null)
            return new MacroMatch(macros[refIndex], earliestStringMatch);
        else
            return null;
    }


}
