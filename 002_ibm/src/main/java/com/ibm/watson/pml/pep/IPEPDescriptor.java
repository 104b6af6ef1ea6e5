package com.ibm.watson.pml.pep;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.watson.pml.policy.IInstanceDescriptor;
import com.ibm.watson.pml.policy.PolicyTypeEnum;
import com.ibm.watson.pml.util.INamedItem;

import java.io.Serializable;
import java.util.List;

/**
 * This is an abstracted description of the properties of a policy enforcement point. It
 * contains:
 * <ul>
 * <li>The enforcement name
 * <li>The type (authorization or obligation)
 * <li>The target environment the PEP is applicable to
 * <li>A description of the PEP
 * <li>list of ALL attributes that apply to this PEP
 * <li>Runtime information of the class instances applicable to the PEP (ie., names of
 * all objects that need to be evaluated to carry out the runtime PEP checks)
 * </ul>
 */
public interface IPEPDescriptor
    extends Serializable, INamedItem
{

    /**
     * Gets the enforcement point type. This is either authorization or obligation.
     */
    public abstract PolicyTypeEnum getType();

    /**
     * Gets the single target environment this enforcement point resides in.
     */
    public abstract String getEnvironmentName();

    /**
     * Gets an optional descriptor.
     */
    public abstract String getDescription();

    /**
     * Gets the attributes for this PEP
     */
    public abstract AttributeList getAttributes();

    /**
     * Returns the complete list of runtime instances needed to carry out a full
     * evaluation of this PEP. The list must be in the positionally correct order matching
     * the calling convention in the evaluation enforcement call.
     */
    public abstract List<IInstanceDescriptor> getRuntimeInstances();

    /**
     * When true, indicates that the PEP uses instance naming based on policy assignment.
     */
    public boolean usesDynamicInstanceNaming();
}
