/*
 * Immutable holder of a parsing-rules entry's name plus the paths of its jar, documentation and
 * types resources, read by ImportParsingRulesAction.
 */
package com.ibm.watson.lw.util.plugin.tools.parsingrules;

public class ParsingRules {
	
	private String name;
	private String jar;
	private String documentation;
	private String types;	
	
	public ParsingRules( String name, String jar, String documentation, String types) {
		this.name = name;
		this.jar = jar;
		this.documentation = documentation;
		this.types = types;
	}

	public String getName() {
		return name;
	}

	public String getJar() {
		return jar;
	}
	
	public String getDocumentation() {
		return documentation;
	}
	
	public String getTypes() {
		return types;
	}
}
