package com.ibm.watson.pml.policy.template;

import java.io.Serializable;
import java.net.URL;
import java.util.Properties;

/**
 * The type and the allowed values of an {@link IAttribute}.
 * 
 */
public interface IAttributeConstraints extends Serializable
{
    /**
     * Of these types, the translator handles only String, Integer and Float.
     */
    public enum AttributeValueType {
        String, Float, Integer, Date, Time
    };


    /**
     * @return the type
     */
    public AttributeValueType getType();


    /**
     * @return the values if a fixed list of values is specified
     */
    public Properties getValueConstraints();


    /**
     * @return the URL the values are loaded from
     */
    URL getValuesConstraintsURL();

}
