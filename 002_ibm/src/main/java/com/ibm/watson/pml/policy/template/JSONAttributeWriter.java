/*
 * Serializes attributes into the JSON layout read by JSONAttributeReader: a root 'attributes'
 * object keyed by attribute name. Each entry holds the attribute's alias, description, type, and
 * either its inline values or its values URL. write builds the whole tree with getAttributeFields
 * and getAttributeValues, then serializes it in one call and flushes the writer.
 */
package com.ibm.watson.pml.policy.template;

import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.internal.json.RetroJSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.Properties;

public class JSONAttributeWriter implements IAttributeWriter
{

    private static RetroJSONObject getAttributeFields(IAttribute spec)
    {
        RetroJSONObject root = new RetroJSONObject();
        String name = spec.getName();

        // the alias is only written when it differs from the name
        String value = spec.getAlias();
        // An alias equal to the name is left out, so the JSON carries only aliases that differ
        // from the name.
        if (!value.equals(name)) {
            root.put(JSONAttributeReader.ATTRIBUTE_ALIAS, value);
        }

        value = spec.getDescription();
        if (value != null) {
            root.put(JSONAttributeReader.ATTRIBUTE_DESCRIPTION, value);
        }

        IAttributeConstraints valuesSpec = spec.getValueConstraints();

        // gotta always have the type
        root.put(JSONAttributeReader.ATTRIBUTE_TYPE, valuesSpec.getType().name());

        // When a URL is set, only the URL is written and the values themselves are never
        // requested, which matches the reader's preference for 'values-url'.
        URL url = valuesSpec.getValuesConstraintsURL();
        // use the values spec if there is no URL
        if (url == null) {
            RetroJSONObject values = getAttributeValues(valuesSpec.getValueConstraints());
            // The values key is omitted when there are no values, so an empty set is read back as
            // having no constraints.
            if (values != null && values.size() > 0)
                root.put(JSONAttributeReader.ATTRIBUTE_VALUES, values);
        }
        else {
            root.put(JSONAttributeReader.ATTRIBUTE_VALUES_URL, url.toString());
        }

        return root;

    }


    private static RetroJSONObject getAttributeValues(Properties possibleValues)
    {
        if (possibleValues == null)
            return null;

        RetroJSONObject root = new RetroJSONObject();
        root.putAll(possibleValues);

        return root;

    }


    @Override
    public void write(OutputStream os, IAttribute[] macro) throws PMLException
    {
        // Text is encoded with the platform default charset.
        write(new OutputStreamWriter(os), macro);
    }


    @Override
    public void write(Writer w, IAttribute[] macros) throws PMLException
    {
        try {
            RetroJSONObject jsonRoot = new RetroJSONObject();
            RetroJSONObject jasonMacros = new RetroJSONObject();
            jsonRoot.put(JSONAttributeReader.TEMPLATE_ATTRIBUTES, jasonMacros);

            for (int i = 0; i < macros.length; i++) {
                jasonMacros.put(macros[i].getName(), getAttributeFields(macros[i]));
            }

            jsonRoot.serialize(w, true);
            // Flushing pushes buffered text through to the underlying stream. The writer is not
            // closed, so the caller keeps ownership of it.
            w.flush();
        }
        catch (IOException e) {
            throw new PMLException("Trouble writing on the given writer", e);
        }
    }

}
