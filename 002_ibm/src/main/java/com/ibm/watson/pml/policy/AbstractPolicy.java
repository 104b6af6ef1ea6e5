package com.ibm.watson.pml.policy;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.watson.pml.util.LibraryInitializer;

import java.io.Serializable;

/**
 * The default Policy implementation.
 *
 */
public abstract class AbstractPolicy implements IPolicy, Serializable {
	
	/**
	 * Fixed so serialized policies stay readable while fields keep their shape.
	 */
	private static final long serialVersionUID = -3981703763520273397L;

    static {
        LibraryInitializer.Initialize();
    }
    
    protected final PolicyTypeEnum type;
	protected String name;
	protected String description;
	protected String policyString;
	protected AttributeList attributes = null;
	
	/**
	 * Transient, so after deserialization the required instances are recomputed on first use.
	 */
	protected transient IInstanceDescriptor[] cachedInstances = null;

	@Override
	/** shallow clone with a copy of the attribute list */
	public Object clone() throws CloneNotSupportedException {		
		// Shallow copy: name, strings and type are shared with the original.
		AbstractPolicy p = (AbstractPolicy)super.clone();
		// getAttributes creates an empty list when none exists, so the clone always gets its own
		// non-null list.
		p.attributes = (AttributeList)getAttributes().clone();
		// The copy gets its own attribute list, so its required instances are recomputed on first use.
		p.cachedInstances = null;
		return p;
	}
	

	/**
	 * A null policyString keeps the source policy's text; the source's attributes are cloned
	 * before the main constructor clones them again.
	 */
	protected AbstractPolicy(IPolicy p, final String policyString) {
		this(p.getName(), p.getType(), 
		        policyString == null ? p.getPolicyString() : policyString,
		        p.getDescription(), (AttributeList)p.getAttributes().clone());
	}
	
	protected AbstractPolicy(final String name, final PolicyTypeEnum type,
			final String policyString, final String description,
			final AttributeList attributes) {
		this.policyString = policyString;
		this.type = type;
		this.name = name;
		this.description = description;
		// A null list stays null here; getAttributes creates it lazily later.
		if(attributes != null)
			this.attributes = (AttributeList)attributes.clone();
	} 
	
	/**
	 * Returns the String representation of this policy in the general form
	 * <code>ClassName{policyName, PolicyType, attributeString}</code>
	 */
	@Override
	public String toString() {
		// The closing brace is always added, e.g. "X{n, AUTHORIZATION, [no attributes]}".
		return this.getClass().getSimpleName() + "{" + getName() + ", " + getType() + ", " + ((attributes == null)?"[no attributes]":getAttributes()) + "}";
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.watson.pml.policy.IPolicy#getPolicyString()
	 */
	public String getPolicyString() {
		return policyString;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.watson.pml.policy.IPolicy#getAttributes()
	 */
	public AttributeList getAttributes() {
		// Lazy creation means this getter mutates the object on first call.
		if (attributes == null) 
			attributes = new AttributeList();
		return attributes;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.watson.pml.policy.IPolicy#getDescription()
	 */
	public String getDescription() {
		return description;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.watson.pml.policy.IPolicy#getType()
	 */
	public PolicyTypeEnum getType() {
		return type;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.watson.pml.policy.IPolicy#getName()
	 */
	public String getName() {
		return name;
	}
	
	/** Implementing classes derive a list of required instances which is 
	 * in turn cached by {@link #getRequiredInstances()}
	 * 
	 * @return array of instances referenced by the policy
	 */
	protected abstract IInstanceDescriptor[] computeRequiredInstances();
	
	/* (non-Javadoc)
	 * @see com.ibm.watson.pml.policy.IPolicy#getRequiredInstances()
	 */
	public IInstanceDescriptor[] getRequiredInstances() {
		// Computed once and then reused; a null result from computeRequiredInstances is recomputed
		// on each call.
		if(cachedInstances == null)
			cachedInstances = computeRequiredInstances();
		
		return cachedInstances;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Null and empty attribute lists both hash to 0, matching eq, which treats them as equal.
		result = prime * result + hashAttributes();
		result = prime * result + ((description == null) ? 0 : description.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime
				* result
				+ ((policyString == null) ? 0 : policyString.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// instanceof, not getClass, so two different subclasses with equal fields compare equal.
		if (!(obj instanceof AbstractPolicy))
			return false;
		AbstractPolicy other = (AbstractPolicy) obj;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (policyString == null) {
			if (other.policyString != null)
				return false;
		} else if (!policyString.equals(other.policyString))
			return false;
		if (type == null) {
			if (other.type != null)
				return false;
		} else if (!type.equals(other.type))
			return false;
		// Compares raw fields rather than getAttributes so equals never creates a list.
		if(!eq(other.attributes))
                return false;
		return true;
	}

	/** test attribute list for equality; a null list equals an empty one
	 * @param otherAttr
	 * @return
	 */
	private boolean eq(AttributeList otherAttr) {
        // A null list is equal to another null list or an empty one.
        if(this.attributes == null) {
            if(otherAttr != null && otherAttr.size() != 0)
                return false;
        } else if(otherAttr == null) {
            if(this.attributes.size() != 0)
                return false;
        } else if(!this.attributes.equals(otherAttr))
            return false;
        
        return true;
    }

	private int hashAttributes() {
	    return (this.attributes == null || this.attributes.size() == 0) ? (int)0 : this.attributes.hashCode();
	}
	
}
