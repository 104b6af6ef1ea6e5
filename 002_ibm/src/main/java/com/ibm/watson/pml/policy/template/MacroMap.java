/*
 * Indexes macro declarations by their macro name so substitution code can look each one up by
 * name.
 */
package com.ibm.watson.pml.policy.template;

import java.util.HashMap;

class MacroMap extends HashMap<String, IMacroDeclaration> {
	
    private static final long serialVersionUID = 1575265833736803964L;
    
    public MacroMap( IMacroDeclaration[] macros ) {
        // A null array gives an empty map; a repeated name keeps the last declaration.
        if (macros != null) {
            for (int i = 0; i < macros.length; i++)
                put(macros[i].getMacroName(), macros[i]);
        }
    }
}
