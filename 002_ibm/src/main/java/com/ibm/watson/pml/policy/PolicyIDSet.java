package com.ibm.watson.pml.policy;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.watson.pml.repository.IRepositoryEntryID;
import com.ibm.watson.pml.util.NamedSet;

import java.util.Set;

/**
 * Set of {@link IPolicy} IDs. The ID is an opaque object and can be used to uniquely identify the policy in the repository in which its owned.
 * This is more useful for storing and retrieving policies from an external repository than keeping references to local policies. The set
 * may carry its own attributes.
 * 
 */
public class PolicyIDSet extends NamedSet<IRepositoryEntryID> implements IPolicyIDSet {

    protected AttributeList attributes;

    /**
     * Changing this breaks deserialization of instances serialized earlier.
     */
    private static final long serialVersionUID = 9168752168305922898L;

    /**
     * Creates an empty set with the given name and no attributes.
     */
    public PolicyIDSet(String name) {
        this(name, (IRepositoryEntryID[]) null, (AttributeList) null);
    }

    public PolicyIDSet(String name, Set<com.ibm.watson.pml.repository.IRepositoryEntryID> policyIDs, AttributeList attrs) {
        super(name, policyIDs);
        this.attributes = attrs;
    }

    /**
     * Creates a set with the given IDs and no attributes.
     */
    public PolicyIDSet(String name, IRepositoryEntryID[] policyIDs) {
        this(name, policyIDs, null);
    }

    public PolicyIDSet(String name, IRepositoryEntryID[] policyIDs, AttributeList attrs) {
        super(name, policyIDs);
        this.attributes = attrs;
    }

    /**
     * @see com.ibm.watson.pml.policy.IPolicyIDSet#getAttributes()
     */
    public AttributeList getAttributes() {
        // Created lazily, so after this call the set's attributes can be changed in place.
        if (this.attributes == null) {
            this.attributes = new AttributeList();
        }
        return this.attributes;
    }

    /**
     * A null attribute list and an empty one hash to the same value, matching equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + hashAttributes();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (!(obj instanceof PolicyIDSet))
            return false;
        PolicyIDSet other = (PolicyIDSet) obj;
        // A null attribute list and an empty one count as equal.
        if (!eq(other.attributes))
            return false;
        return true;
    }

    private boolean eq(AttributeList otherAttr) {
        if (this.attributes == null) {
            if (otherAttr != null && otherAttr.size() != 0)
                return false;
        } else if (otherAttr == null) {
            if (this.attributes.size() != 0)
                return false;
        } else if (!this.attributes.equals(otherAttr))
            return false;
        return true;
    }

    private int hashAttributes() {
        return (this.attributes == null || this.attributes.size() == 0) ? 0 : this.attributes.hashCode();
    }
}
