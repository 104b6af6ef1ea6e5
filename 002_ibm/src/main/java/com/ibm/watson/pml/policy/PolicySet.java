/*
 * A named set of policies that carries its own attribute list, created on first use when none is
 * given. Cloning copies each member policy and the attributes. Equality and hashing extend the
 * inherited set behavior and treat a missing attribute list the same as an empty one.
 */
package com.ibm.watson.pml.policy;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.watson.pml.util.NamedSet;

import java.util.Iterator;
import java.util.Set;

public class PolicySet extends NamedSet<IPolicy> implements IPolicySet {

    private static final long serialVersionUID = 3049003512757853716L;

    /**
     * Null until a constructor sets it or getAttributes creates it.
     */
    private AttributeList attributes = null;

    public PolicySet(String name) {
        super(name);
    }

    public PolicySet(String name, Set<IPolicy> policies) {
        this(name, policies, null);
    }

    public PolicySet(AttributeList attrs) {
        this(null, attrs);
    }

    public PolicySet(String name, AttributeList attrs) {
        // The cast selects the Set overload of the parent constructor.
        super(name, (Set<IPolicy>) null);
        this.attributes = attrs;
    }

    public PolicySet(String name, Set<IPolicy> policies, AttributeList attrs) {
        super(name, policies);
        this.attributes = attrs;
    }

    public PolicySet(String name, IPolicy[] policies) {
        this(name, policies, null);
    }

    public PolicySet(String name, IPolicy[] policies, AttributeList attrs) {
        super(name, policies);
        this.attributes = attrs;
    }

    /**
     * @see com.ibm.watson.pml.policy.IPolicySet#getAttributes()
     */
    public AttributeList getAttributes() {
        // Never returns null, so callers can add to the returned list in place.
        if (this.attributes == null) {
            this.attributes = new AttributeList();
        }
        return this.attributes;
    }

    @Override
    public Object clone() {
        PolicySet set = (PolicySet) super.clone();
        // Cleared so the copy holds only the cloned policies added below.
        set.clear(); // clear the member list inherited from parent

        Iterator<IPolicy> iter = this.iterator();
        while (iter.hasNext()) {
            IPolicy p = (IPolicy) iter.next();
            // A policy whose clone throws CloneNotSupportedException is left out, so the copy can
            // be smaller than this set.
            try {
                set.add((IPolicy) p.clone());
            } catch (CloneNotSupportedException e) {
                // policies that cannot be cloned are left out of the copy
            }
        }
        // Going through getAttributes means a null list becomes an empty one on both this set and
        // the copy.
        set.attributes = (AttributeList) this.getAttributes().clone();
        return set;
    }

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
        if (!(obj instanceof PolicySet))
            return false;
        PolicySet other = (PolicySet) obj;
        if (!eq(other.attributes))
            return false;
        return true;
    }

    /**
     * A null list and an empty one compare equal: null against an empty list gives true, while one
     * attribute against null gives false.
     */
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
        // An empty list hashes to 0, like null, which keeps hashCode consistent with eq.
        return (this.attributes == null || this.attributes.size() == 0) ? 0 : this.attributes.hashCode();
    }

}
