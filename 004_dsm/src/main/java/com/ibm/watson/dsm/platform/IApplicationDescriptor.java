package com.ibm.watson.dsm.platform;

import com.ibm.watson.dsm.util.HierarchicalName;

import java.io.Serializable;

/**
 * Identifies one running application instance; implementations travel between peers, hence
 * Serializable.
 */
public interface IApplicationDescriptor extends Serializable {

	/*
	 * The namespace in which this application has disambiguated its data names. This namespace is usually exposed to its peers.
	 */
	public String getApplicationNamespace();
	
	public HierarchicalName getClassification();

	public String getInstanceID();
}
