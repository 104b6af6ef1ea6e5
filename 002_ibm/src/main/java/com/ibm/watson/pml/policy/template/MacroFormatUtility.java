package com.ibm.watson.pml.policy.template;

import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The utility class provides the means for writing out macro declarations
 * and references and for finding the macro declarations in a text.
 * 
 */
public class MacroFormatUtility
{
    /**
     * Every macro string starts with BEGIN_MACRO and ends with END_MACRO.
     */
    public static final String BEGIN_MACRO = "${";
    public static final String END_MACRO = "}";
    private static final String macroRegex;

    static {

        // start
        macroRegex = Pattern.quote(BEGIN_MACRO) +

                // name
                "([A-Za-z_0-9]+)" +

                // type qualifier
                "([:(" + IMacroDeclaration.MacroType.AND +
                "|" +
                IMacroDeclaration.MacroType.OR +
                "|" +
                IMacroDeclaration.MacroType.LIST +
                "|" +
                IMacroDeclaration.MacroType.ADD +
                ")]*)" +
                "(|([A-Za-z_0-9]+))*" +

                // end
                Pattern.quote(END_MACRO);

    }
    /**
     * Matches "${" name, then a run of characters from the qualifier class, then an optional word,
     * then "}". The qualifier group is a character class (":", "(", "|", ")" and the letters of
     * the keywords), not a keyword alternation; getType then picks the type by substring.
     */
    private static final Pattern macroPattern = Pattern.compile(macroRegex);
    private static final int DECLARATIONS_ONLY = 0;


    /**
     * Get the macro declarations found in the given input String.
     *
     * @param input
     * @return the macro declarations, or null if none are found
     */
    public static IMacroDeclaration[] getMacroDeclarations(String input)
    {
        Collection c = getMacros(input, DECLARATIONS_ONLY);
        if (c == null)
            return null;

        IMacroDeclaration[] m = new IMacroDeclaration[c.size()];
        c.toArray(m);
        return m;
    }


    /**
     * @param input
     * @return the macro declarations found, or null if none are found
     */
    private static Collection getMacros(String input, int flag)
    {
        Collection macros = new ArrayList();
        Collection macroNames = new ArrayList();

        Matcher matcher;
        String macroName;
        String typeQualifier;
        String attributeName;
        synchronized (macroPattern) {
            matcher = macroPattern.matcher(input);

            while (matcher.find()) {
                macroName = matcher.groupCount() >= 1 ? matcher.group(1) : null;

                if (macroName != null) {
                    IMacroDeclaration.MacroType macroType = IMacroDeclaration.MacroType.Singleton;
                    typeQualifier = matcher.groupCount() >= 2 ? matcher.group(2) : null;
                    if (typeQualifier != null && typeQualifier.length() > 0) {
                        // A qualifier naming no known keyword leaves the macro a Singleton.
                        macroType = IMacroDeclaration.MacroType.getType(typeQualifier);
                        if (macroType == null)
                            macroType = IMacroDeclaration.MacroType.Singleton;
                    }

                    attributeName = matcher.groupCount() >= 4 ? matcher.group(4) : null;

                    if (flag == DECLARATIONS_ONLY) {
                        // Without an explicit attribute, the macro refers to the attribute of its
                        // own name.
                        if (attributeName == null)
                            attributeName = macroName;

                        // add it if it is not already in the list
                        if (!macroNames.contains(macroName)) {
                            macros.add(new MacroDeclaration(macroName, macroType, attributeName));
                            macroNames.add(macroName);
                        }
                    }
                    else
                        throw new RuntimeException("oops");

                }
            }
        }

        // If no macro is found, null is returned rather than an empty collection.
        if (macros.size() == 0)
            return null;
        else
            return macros;

    }


    /**
     * Get the references string used in updating the policy text of the given template.
     *
     * @param macroDecl
     * @return the reference string of the macro
     */
    public static String getReferenceString(IMacroDeclaration macroDecl)
    {
        // For example, macro "price" gives "${price}".
        return BEGIN_MACRO + macroDecl.getMacroName() + END_MACRO;
    }


    /**
     * Get a string representation of the macro declaration in the given macro object.
     *
     * @param decl
     * @return the string representation of the macro declaration
     */
    public static String getDeclarationString(IMacroDeclaration decl)
    {
        // For example, a MultipleORed macro "price" on attribute "cost" gives "${price:OR|cost}",
        // and a Singleton "price" on "price" gives "${price}".
        String name = decl.getMacroName();
        StringBuilder sb = new StringBuilder(BEGIN_MACRO);
        sb.append(name);
        IMacroDeclaration.MacroType type = decl.getMacroType();
        if (type.isMultiple()) {
            sb.append(':');
            String spec = type.macroDeclString();
            if (spec == null)
                throw new RuntimeException("Unknown reference type" + type);

            sb.append(spec);
        }

        String attributeName = decl.getReferencedAttribute();
        // the attribute is only written when it differs from the macro name
        if (attributeName != null && !attributeName.equals(name)) {
            sb.append('|');
            sb.append(attributeName);
        }

        sb.append(END_MACRO);
        return sb.toString();
    }


    /**
     * Replace any matched reference to the provided macro decl in the provided input template with provided substitution.
     *
     * @param macro
     * @param template
     * @param substitution
     * @return the template with the declaration and references replaced
     */
    public static String replaceAll(IMacroDeclaration macro, String template, String substitution)
    {
        // Both strings are matched literally, and the substitution is inserted literally too.
        String ref = macro.getDeclarationString();
        ref = Pattern.quote(ref);
        template = template.replaceAll(ref, Matcher.quoteReplacement(substitution));
        ref = macro.getReferenceString();
        ref = Pattern.quote(ref);
        return template.replaceAll(ref, Matcher.quoteReplacement(substitution));
    }
}
