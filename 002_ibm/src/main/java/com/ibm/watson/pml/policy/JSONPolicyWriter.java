/*
 * Writes each policy as a block of comment lines holding its metadata as JSON, followed by the
 * policy text itself. The OutputStream variant wraps the stream in an OutputStreamWriter and
 * delegates to the Writer variant. The Writer variant builds each policy's metadata through
 * getMetaData, which calls getAllAttributes for typed attribute values. It serializes that
 * metadata to a string and prefixes every line with the extended comment marker. After all
 * policies are written the writer is flushed once, and any IOException is rethrown as a
 * PMLException.
 */
package com.ibm.watson.pml.policy;

import com.ibm.arena.common.attrs.Attribute;
import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.arena.common.attrs.BooleanAttribute;
import com.ibm.arena.common.attrs.FloatAttribute;
import com.ibm.arena.common.attrs.IntAttribute;
import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.internal.json.RetroJSONObject;
import com.ibm.watson.pml.internal.json.RetroOrderedJSONObject;
import com.ibm.watson.pml.util.LibraryInitializer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Iterator;

/**
 * Writes policies to an output stream, each preceded by its metadata as JSON (JavaScript Object Notation)
 * in extended comment lines.
 * 
 */
public class JSONPolicyWriter implements IPolicyWriter {

    static final String OLD_EXTENDED_COMMENT_MARKER = "####";
    static final String OLD_MARKER_REPLACEMENT;
    static final String EXTENDED_COMMENT_MARKER = "////";
    static final String MARKER_REPLACEMENT;

    /**
     * LibraryInitializer.Initialize runs once, when the class loads and before any write; the
     * replacement constants are the two markers with every marker character turned into a space.
     */
    static
    {
        LibraryInitializer.Initialize();
        OLD_MARKER_REPLACEMENT = OLD_EXTENDED_COMMENT_MARKER.replace('#', ' ');
        MARKER_REPLACEMENT = EXTENDED_COMMENT_MARKER.replace('/', ' ');
    }

    public void write(OutputStream ostream, IPolicy[] policies) throws PMLException {
        write(new OutputStreamWriter(ostream), policies);
    }

    public void write(Writer writer, IPolicy[] policies) throws PMLException {
        
        try {
            // Every newline inside the JSON becomes a newline plus the marker, so a serialized
            // "{\n  \"name\": \"p\"\n}" comes out as "////{\n////  \"name\": \"p\"\n////}".
            final String newLineComment = "\n" + EXTENDED_COMMENT_MARKER;
            StringBuilder buf = new StringBuilder();
            for (int i = 0; i < policies.length; i++) {
                // The buffer is reused across policies, so it is emptied first; otherwise the
                // previous policy's comment would be prepended.
                buf.setLength(0);
                RetroJSONObject metaData = getMetaData(policies[i]);
                Writer strWriter = new StringWriter();
                metaData.serialize(strWriter,true);
                String jsonStr = strWriter.toString();
                buf.append(EXTENDED_COMMENT_MARKER).append(jsonStr);
                String extendedComments = buf.toString();
                /**
                 * Substitute the extended comment marker character sequence for
                 * every end-of-line character so that the next line will also
                 * be recognized as a comment.
                 */
                extendedComments = extendedComments.replaceAll("\n", newLineComment);
                writer.write(extendedComments);
                // The replaced text does not end in a newline, so this one ends the last comment
                // line and the policy text starts on its own line.
                writer.write("\n"); // finish the last comment line
                String s = policies[i].getPolicyString();
                writer.write(s);
                // This keeps the next policy's marker at the start of a line; an empty policy
                // string yields one blank line.
                if ( ! s.endsWith("\n") ) {
                    writer.write("\n");
                }
                
                Policy.logger.finer("Wrote policy #", i, ": ", policies[i]);
            }
            // The writer is flushed but not closed, so the caller's stream stays open.
            writer.flush();
        } catch (IOException e) {
            // Policies written before the failure stay on the writer.
            throw new PMLException("Trouble writing on the given writer", e);
        }
    }
    
    //
    // Policy Meta Data JSON attribute tags
    //
    protected static final String POLICY_NAME = "name";
    protected static final String POLICY_DESCRIPTION = "description";
    protected static final String POLICY_GROUPS = "groups";
    protected static final String POLICY_ATTRIBUTES = "attributes";
    
    /**
     * Policy JSON attribute tag
     * Use this to store the policy type (if available) at the policy (not bundle/group) level.
     */
    public final static String POLICY_TYPE = "type";
    
    /**
     * Key under which the policy string format is stored in the policy metadata JSON object.
     */
    public final static String POLICY_FORMAT = "format";
    
    /**
     * Keys are put in the order name, type, description, format, attributes, each only when
     * present; type is skipped when UNSPECIFIED, and attributes when the list is null or empty.
     */
    protected RetroJSONObject getMetaData(IPolicy policy) throws PMLException {
        RetroJSONObject root = new RetroOrderedJSONObject();
        String s = policy.getName();
        if ( s != null ) {
            root.put(POLICY_NAME, s);
        }
        PolicyTypeEnum type = policy.getType();
        if ( type != PolicyTypeEnum.UNSPECIFIED ) {
            root.put(POLICY_TYPE, type.toString());
        }
        s = policy.getDescription();
        if ( s != null ) {
            root.put(POLICY_DESCRIPTION, s);
        }
        
        s = policy.getPolicyStringFormat();
        if ( s != null ) {
            root.put(POLICY_FORMAT, s);
        }
        AttributeList attributes = policy.getAttributes();
        if ( attributes != null && attributes.size() > 0 ) {
            root.put(POLICY_ATTRIBUTES, getAllAttributes(attributes));
        }
        return root;
    }
      
    
    /**
     * Int attributes become Long values, boolean attributes Boolean values and float attributes
     * Float values; every other attribute type is written as its parsable string.
     */
    private RetroJSONObject getAllAttributes(AttributeList attributes) {
        RetroJSONObject root = new RetroJSONObject();
        Iterator iter = attributes.iterator();
        while (iter.hasNext()) {
            Attribute attribute = (Attribute) iter.next();
            String name = attribute.getName();
            Object value;
            if ( attribute instanceof IntAttribute ) {
                value = new Long(((IntAttribute) attribute).getValue());
            } else if ( attribute instanceof BooleanAttribute ) {
                value = ((BooleanAttribute) attribute).booleanValue();
            } else if ( attribute instanceof FloatAttribute ) {
                value = new Float(((FloatAttribute) attribute).getValue());
            } else { // all other types are written as strings
                value = attribute.getParsableValue();
            }
            root.put(name, value);
        }
        return root;
    }
}
