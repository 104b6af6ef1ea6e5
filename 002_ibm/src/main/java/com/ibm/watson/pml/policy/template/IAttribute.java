package com.ibm.watson.pml.policy.template;

import com.ibm.watson.pml.util.INamedItem;

import java.io.Serializable;

/**
 * A named attribute that macros refer to, with an alias, a description and constraints on its
 * value.
 */
public interface IAttribute extends Serializable, INamedItem
{
    /**
     * @return the alias
     */
    public String getAlias();


    /**
     * @return the description
     */
    public String getDescription();


    /**
     * Get the constraints for the value.
     * 
     * @return the values
     */
    public IAttributeConstraints getValueConstraints();

}
