/*
 * Immutable holder of a dictionary's name plus the paths of its dictionary, documentation and
 * types resources.
 */
package com.ibm.watson.lw.util.plugin.tools.dictionaries;

public class Dictionary {
	
	private String name;
	private String dic;
	private String documentation;
	private String types;	
	
	public Dictionary( String name, String jar, String documentation, String types) {
		this.name = name;
		// The jar argument is stored as dic and returned by getDic.
		this.dic = jar;
		this.documentation = documentation;
		this.types = types;
	}

	public String getName() {
		return name;
	}

	public String getDic() {
		return dic;
	}
	
	public String getDocumentation() {
		return documentation;
	}
	
	public String getTypes() {
		return types;
	}
}
