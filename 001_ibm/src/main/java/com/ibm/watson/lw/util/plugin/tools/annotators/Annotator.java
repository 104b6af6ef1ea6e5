/*
 * Holds one annotator declared through an extension: its name, descriptor path and documentation
 * path, plus a set of resource paths that the activator fills after construction.
 */
package com.ibm.watson.lw.util.plugin.tools.annotators;

import java.util.HashSet;
import java.util.Set;

public class Annotator {
	private String name;
	private String descriptor;
	private String documentation;
	/**
	 * Because this is a set, a resource path listed twice is stored once.
	 */
	private Set<String> resources = new HashSet<String>();

	public Set<String> getResources() {
		return resources;
	}
	public String getName() {
		return name;
	}
	public String getDescriptor() {
		return descriptor;
	}
	public String getDocumentation() {
		return documentation;
	}
	public Annotator(String name, String descriptor, String documentation) {
		super();
		this.name = name;
		this.descriptor = descriptor;
		this.documentation = documentation;
	}
}
