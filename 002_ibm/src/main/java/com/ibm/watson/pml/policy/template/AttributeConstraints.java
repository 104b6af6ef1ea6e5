/*
 * Describes the value type of an attribute together with its allowed values, which are either
 * given directly as Properties or read from a properties file at a URL. The URL form is lazy: the
 * file is fetched on the first call to getValueConstraints and then kept in constraintValues.
 * After that first load, the loaded values also take part in toString, equals and hashCode. An
 * empty value set is reported as null by the getter and is treated like null by equals.
 */
package com.ibm.watson.pml.policy.template;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.Properties;

public class AttributeConstraints implements IAttributeConstraints
{

    private static final long serialVersionUID = -4323052063123753996L;
    protected AttributeValueType type;
    /**
     * Stays null until values are given to the constructor or loaded from constraintsURL; once a
     * load succeeds, the URL is not read again.
     */
    protected Properties constraintValues = null;
    protected URL constraintsURL = null;


    public AttributeConstraints(AttributeValueType type)
    {
        this.type = type;
    }


    public AttributeConstraints(AttributeValueType type, URL constraintsURL)
    {
        this.type = type;
        this.constraintsURL = constraintsURL;
    }


    public AttributeConstraints(AttributeValueType type, Properties constraints)
    {
        this.type = type;
        constraintValues = constraints;
    }


    /**
     * @return the values
     */
    public Properties getValueConstraints()
    {
        // Loads only when no values are cached yet. A failed load returns an empty Properties
        // without caching it, so the next call reads the URL again; note that this is empty rather
        // than the null returned for an empty set below.
        if (constraintValues == null && constraintsURL != null) {
            try {
                constraintValues = loadValues(constraintsURL);
            }
            catch (IOException e) {
                e.printStackTrace();
                return new Properties();
            }
        }
        // An empty set, whether given or loaded, is returned as null, so callers see null both
        // when there are no constraints and when the file is empty.
        return (constraintValues == null || constraintValues.size() == 0) ? null : constraintValues;
    }


    /**
     * Loads the attribute values from the properties file at the given URL.
     * 
     * @param url
     *            the URL of the file
     * @return the <code>Properties</code> read from the given URL
     * @throws IOException
     */
    private Properties loadValues(URL url) throws IOException
    {
        // The stream is closed in the finally block even when parsing fails; the IOException still
        // reaches the caller.
        Properties props = new Properties();
        InputStream in = url.openStream();
        try {
            props.load(in);
        }
        finally {
            in.close();
        }
        return props;
    }


    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("Values: ");

        // Going through the getter means the first toString call may open the URL.
        Properties values = getValueConstraints();

        if (values != null && !values.isEmpty()) {
            buf.append('\n');
            Iterator iter = values.keySet().iterator();
            while (iter.hasNext()) {
                String alias = (String) iter.next();
                String value = (String) values.get(alias);
                buf.append("        " + alias + " = " + value + "\n");

            }
        }
        else {
            buf.append(" (none defined)\n");
        }
        return buf.toString();

    }


    /**
     * @return the valuesURL
     */
    public URL getValuesConstraintsURL()
    {
        return constraintsURL;
    }


    /**
     * @return the type
     */
    public AttributeValueType getType()
    {
        return type;
    }


    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((constraintValues == null) ? 0 : constraintValues.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        result = prime * result + ((constraintsURL == null) ? 0 : constraintsURL.hashCode());
        return result;
    }


    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof AttributeConstraints))
            return false;
        AttributeConstraints other = (AttributeConstraints) obj;
        // A null set and an empty set count as equal here, matching the getter, which reports both
        // as null; hashCode agrees because an empty Properties hashes to 0, like null.
        if (constraintValues == null) {
            if (other.constraintValues != null && other.constraintValues.size() != 0)
                return false;
        }
        else if (other.constraintValues == null ? constraintValues.size() != 0
                : !constraintValues.equals(other.constraintValues))
            return false;
        if (type == null) {
            if (other.type != null)
                return false;
        }
        else if (!type.equals(other.type))
            return false;
        if (constraintsURL == null) {
            if (other.constraintsURL != null)
                return false;
        }
        else if (!constraintsURL.equals(other.constraintsURL))
            return false;
        return true;
    }

}
