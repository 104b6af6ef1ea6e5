/*
 * Builds attributes from JSON whose top-level 'attributes' object maps each attribute name to an
 * object of fields: alias, description, type, and either 'values' or 'values-url'. read parses the
 * text with RetroJSONObject and getMacros walks the attribute entries. getMacroSpec turns each
 * entry into an Attribute with AttributeConstraints, and getStringValue checks that each text
 * field is a string. Missing or empty input yields null rather than an empty array, and malformed
 * fields raise PMLException. JSONAttributeWriter uses the same field names, so its output can be
 * read back here.
 */
package com.ibm.watson.pml.policy.template;

import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.internal.json.RetroJSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

public class JSONAttributeReader implements IAttributeReader
{
    /**
     * These keys are shared with JSONAttributeWriter, so renaming one changes both the format
     * written and the format read.
     */
    protected static final String TEMPLATE_ATTRIBUTES = "attributes";
    protected static final String ATTRIBUTE_ALIAS = "alias";
    protected static final String ATTRIBUTE_DESCRIPTION = "description";
    protected static final String ATTRIBUTE_VALUES = "values";
    protected static final String ATTRIBUTE_VALUES_URL = "values-url";
    protected static final String ATTRIBUTE_TYPE = "type";


    @Override
    public IAttribute[] read(InputStream is) throws PMLException
    {
        // The InputStreamReader decodes with the platform default charset, so non-ASCII text
        // depends on where the code runs.
        return read(new InputStreamReader(is));
    }


    @Override
    public IAttribute[] read(Reader r) throws PMLException
    {
        try {
            RetroJSONObject json = RetroJSONObject.parse(r);
            return getMacros(json);
        }
        catch (IOException e) {
            // Only IOException is wrapped here; any other exception raised while parsing passes
            // through unchanged.
            throw new PMLException("Parse error parsing JSON macros", e);
        }
    }


    /**
     * Get the array of {@link IAttribute} from the given JSON root element.
     * Return null if there are no attributes; throw {@link PMLException} if
     * something is malformed (specifically, not in the expected JSON object
     * form).
     * 
     * @param root
     * @return the attributes, or null if there are none
     * @throws PMLException
     */
    private static IAttribute[] getMacros(RetroJSONObject root) throws PMLException
    {
        // A null or empty root, like a missing 'attributes' key, gives null rather than an empty
        // array, so callers must check for null.
        if (root == null || root.size() == 0)
            return null;

        RetroJSONObject macros = (RetroJSONObject) root.get(TEMPLATE_ATTRIBUTES);
        if (macros == null)
            return null;

        ArrayList<IAttribute> list = new ArrayList<IAttribute>();
        Iterator iter = macros.keySet().iterator();
        while (iter.hasNext()) {
            String name = (String) iter.next();
            RetroJSONObject fields = (RetroJSONObject) macros.get(name);

            IAttribute macro = getMacroSpec(name, fields);
            if (macro != null) {
                list.add(macro);
            }
        }

        // getMacroSpec never returns null, so the list is empty only when the 'attributes' object
        // has no entries, and that case also gives null.
        if (list.size() == 0)
            return null;
        else {
            IAttribute[] m = new IAttribute[list.size()];
            list.toArray(m);
            return m;
        }

    }


    private static IAttribute getMacroSpec(String macroName, RetroJSONObject fields) throws PMLException
    {
        // An attribute object with no fields at all is rejected. An object holding only
        // unrecognised fields passes and becomes a String attribute with no alias, description or
        // values.
        Set keys = fields.keySet();
        // there must be at least one entry in the JSON objec that specified
        //   a macro; otherwise, it is malformed
        if (keys.size() == 0)
            throw new PMLException("JSON ojbect not in expected form");

        IAttributeConstraints.AttributeValueType type = null;
        String typeStr = getStringValue(fields, ATTRIBUTE_TYPE);

        // The type must match an enum constant exactly. For example, 'Integer' gives Integer, but
        // 'integer' makes valueOf throw; that value is then logged as a warning and falls back to
        // String.
        if (typeStr != null) {
            // a bad type value leaves the type unset; a warning is logged below
            try {
                type = IAttributeConstraints.AttributeValueType.valueOf(typeStr);
            }
            catch (IllegalArgumentException e) {
                type = null;
            }

            if (type == null)
                Template.logger
                        .warning("Enumerated macro type could not be determined from type value in JSON object: "
                                + typeStr + ". Will use ValueList.");
        }
        // A missing type is not logged; it simply becomes String.
        if (type == null)
            type = IAttributeConstraints.AttributeValueType.String;

        String alias = getStringValue(fields, ATTRIBUTE_ALIAS);
        String desc = getStringValue(fields, ATTRIBUTE_DESCRIPTION);
        String valuesURL = getStringValue(fields, ATTRIBUTE_VALUES_URL);
        IAttribute spec = null;
        IAttributeConstraints valuesSpec = null;

        // A values URL takes precedence, so when both 'values-url' and 'values' are present the
        // inline values are ignored. Only the URL's syntax is checked here; its contents are read
        // later, when the constraints are first asked for their values.
        if (valuesURL != null) {
            try {
                valuesSpec = new AttributeConstraints(type, new URL(valuesURL));
            }
            catch (MalformedURLException e) {
                throw new PMLException("Bad URL format while parsing values for macro " + macroName, e);
            }
        }
        else {
            Object values = fields.get(ATTRIBUTE_VALUES);
            Properties valueConstraints = null;
            // Without a 'values' field the constraints get null values, which AttributeConstraints
            // reports as no constraints.
            if (values != null) {
                if (!(values instanceof RetroJSONObject))
                    throw new PMLException("JSON object element '" + ATTRIBUTE_VALUES + "' is not of type "
                            + RetroJSONObject.class.getName());

                valueConstraints = new Properties();
                RetroJSONObject jsonValues = (RetroJSONObject) values;
                keys = jsonValues.keySet();
                Iterator iter = keys.iterator();
                while (iter.hasNext()) {
                    String name = (String) iter.next();
                    Object val = jsonValues.get(name);
                    // Only string-valued entries are kept, and other JSON types under 'values' are
                    // dropped without an error. For example, {"a":"x","b":2} yields only a=x.
                    if (val instanceof String)
                        valueConstraints.put(name, val);
                }
            }
            valuesSpec = new AttributeConstraints(type, valueConstraints);
        }
        if (valuesSpec == null) {
            valuesSpec = new AttributeConstraints(IAttributeConstraints.AttributeValueType.String);
        }
        spec = new Attribute(macroName, alias, desc, valuesSpec);

        return spec;

    }


    /**
     * An absent field gives null, while a present field of any other JSON type, such as a number,
     * raises PMLException.
     */
    static String getStringValue(RetroJSONObject jsonobj, String fieldName) throws PMLException
    {
        Object value = jsonobj.get(fieldName);

        if (value != null && !(value instanceof String))
            throw new PMLException("JSON object element '" + fieldName + "' is not of type String");

        return (String) value;

    }

}
