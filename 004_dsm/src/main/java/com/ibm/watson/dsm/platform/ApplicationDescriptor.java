/*
 * Identifies one application instance by a namespace and an instance ID, and carries a
 * hierarchical classification. Every constructor funnels into the three-argument one. That
 * constructor fills in a random UUID when no instance ID is given, and the shared unclassified
 * name when no classification is given. Equality, hashing and the string form use only namespace
 * and instance ID, so two descriptors that differ only in classification are equal.
 */
package com.ibm.watson.dsm.platform;

import com.ibm.watson.dsm.util.HierarchicalName;

import java.util.UUID;

@SuppressWarnings("serial")
public class ApplicationDescriptor implements IApplicationDescriptor {
	
	/**
	 * Shared default classification built from an empty name; every descriptor created without a
	 * classification refers to this one instance.
	 */
	private static HierarchicalName Unclassified = new HierarchicalName("");
	private static final long serialVersionUID = -5025444560558546538L;

	private String namespace, instanceID;
	private HierarchicalName classification = Unclassified;
	
	public ApplicationDescriptor(String name) {
		this(name, null, null);
	}
	
	public ApplicationDescriptor(String name, HierarchicalName classification) {
		this(name, null, classification);	
	}
	
	public ApplicationDescriptor(String name, String instanceID) {
		this (name, instanceID, null);
	}

	public ApplicationDescriptor(String name, String instanceID, HierarchicalName classification) {
		this.namespace = name;

		// A null ID becomes a fresh random UUID string, so two descriptors built from the same
		// name without an ID are not equal.
		if (instanceID == null) {
			instanceID = UUID.randomUUID().toString();
		}
		
		this.instanceID = instanceID;
		
		if (classification == null) {
			classification = Unclassified;
		}

		this.classification = classification;
	}
	
	@Override
	public String getApplicationNamespace() {
		return namespace;
	}

	@Override
	public String getInstanceID() {
		return instanceID;
	}
	
	@Override
	public String toString() {
		final String s = getApplicationNamespace() + "/" + getInstanceID(); 
		return s;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Classification is left out here, matching equals, so equal descriptors always hash
		// alike.
		result = prime * result + ((instanceID == null) ? 0 : instanceID.hashCode());
		result = prime * result + ((namespace == null) ? 0 : namespace.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ApplicationDescriptor other = (ApplicationDescriptor) obj;
		if (instanceID == null) {
			if (other.instanceID != null)
				return false;
		} else if (!instanceID.equals(other.instanceID))
			return false;
		if (namespace == null) {
			if (other.namespace != null)
				return false;
		} else if (!namespace.equals(other.namespace))
			return false;
		return true;
	}

	@Override
	public HierarchicalName getClassification() {
		return classification;
	}

}
