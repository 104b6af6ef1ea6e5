package com.ibm.watson.pml.policy.template;

/**
 * Represents macro declaration in an {@link IPolicyTemplate}. A macro has a
 * name that can then be reference.
 * 
 */
public interface IMacroDeclaration
{
    /**
     * Get the macro name.
     * 
     * @return the macroName
     */
    public String getMacroName();


    /**
     * Get the referenced attribute.
     * 
     * @return the attrName
     */
    public String getReferencedAttribute();


    /**
     * Full declaration text, including any type qualifier and attribute name.
     */
    public String getDeclarationString();


    /**
     * Short form used to refer to an already declared macro.
     */
    public String getReferenceString();


    /**
     * @return the type
     */
    public MacroType getMacroType();


    public enum MacroType {
        /**
         * This is a macro reference that represents a single value.
         */
        Singleton,
        /**
         * This is a multiple macro where one of the values is used in the
         * matched clause and the indefinite articles apply.
         */
        MultipleORed,
        /**
         * This is a multiple macro where all of the values is used in the
         * matched clause and the definite articles apply.
         */
        MultipleANDed,
        /**
         * This is a multiple macro where the values form a list specification
         * and is matching mechanism is undefined.
         */
        MultipleList,
        /**
         * This is a multiple macro where all of the values are added
         * (aggregate) and the single indefinite articles apply.
         */
        MultipleADDed;

        /**
         * Keywords written after ':' in a declaration to mark a multiple macro.
         */
        public static final String AND = "AND";
        public static final String ADD = "ADD";
        public static final String OR = "OR";
        public static final String LIST = "LIST";


        /**
         * Check if this type stands for multiple values.
         * 
         * @return <code><b>true</b></code> for every type but Singleton.
         */
        public boolean isMultiple()
        {
            return (this != Singleton);
        }


        /**
         * Get the macro declaration string for an enumerator field.
         * 
         * @return a string used as a macro declaration in a {@link Template}.
         */
        public String macroDeclString()
        {
            // Singleton has no keyword and yields null.
            if (isMultiple()) {
                switch (this) {
                case MultipleORed:
                    return OR;
                case MultipleANDed:
                    return AND;
                case MultipleList:
                    return LIST;
                case MultipleADDed:
                    return ADD;
                }
            }
            return null;
        }


        /**
         * @return the multiple type named in the given qualifier, or null if
         *         none is named
         */
        public static MacroType getType(String typeQualifier)
        {
            // The check is a substring test in this order. A qualifier containing both AND and OR
            // therefore gives MultipleANDed. A null qualifier throws NullPointerException.
            if (typeQualifier.contains(MacroType.AND))
                return MacroType.MultipleANDed;
            if (typeQualifier.contains(MacroType.OR))
                return MacroType.MultipleORed;
            if (typeQualifier.contains(MacroType.LIST))
                return MacroType.MultipleList;
            if (typeQualifier.contains(MacroType.ADD))
                return MacroType.MultipleADDed;
            return null;
        }
    };

}
