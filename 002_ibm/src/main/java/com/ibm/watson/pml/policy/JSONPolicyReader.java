package com.ibm.watson.pml.policy;

import com.ibm.arena.common.attrs.Attribute;
import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.arena.common.attrs.BooleanAttribute;
import com.ibm.arena.common.attrs.FloatAttribute;
import com.ibm.arena.common.attrs.IntAttribute;
import com.ibm.arena.common.attrs.StringAttribute;
import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.internal.json.RetroJSONArray;
import com.ibm.watson.pml.internal.json.RetroJSONObject;
import com.ibm.watson.pml.util.LibraryInitializer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 
 * <p>
 * The policy syntax consists of comment lines beginning with "<code>////</code>"
 * (or the older "<code>####</code>") holding a JSON object intended to provide
 * context for the processing of the policy, followed by the language dependent
 * text of the policy.
 * <p>
 * Thus a policy set is a sequence of 
 * <p><code>
 * ////{ ... context of policy ... }
 * <p>
 * policy text
 * <p>
 * ////{ ... context of policy ... }
 * <p>
 * policy text
 * <p>
 * ...
 * </code>
 * <p>
 * The context of a policy is a JSON object with the elements:<dl>
 * <dt>name, type, description, format<dd>String values giving the name of the policy,
 * the type of the policy (a {@link PolicyTypeEnum} name), the optional description
 * of the policy and the policy format used to find the policy factory.
 *  <dt>attributes<dd>A JSON object whose name-value pairs become the policy attributes
 *  <dt>groups<dd>An array of strings
 * </dl>
 * @see IPolicy#getAttributes()
 * 
 *
 */
public class JSONPolicyReader implements IPolicyReader {
    
    static {
        LibraryInitializer.Initialize();
    }
    
    /**
     * Text after this marker on a metadata line is cut off, after the leading marker has been
     * replaced.
     */
    static final String COMMENT        = "//";   //$NON-NLS-1$
     
    
    /**
     * Reads from an <code>InputStream</code> using default
     * character encoding. 
     * @param in stream of policies as described above
     * @return IPolicy array
     */
    public IPolicy[] read(InputStream in) throws PMLException {
    	// Uses the platform default charset, so the same file can decode differently on different
    	// systems.
    	return read(new InputStreamReader(in));
    }

    /**
     * Reads policies from a <code>Reader</code>
     * @param in <code>Reader</code>
     * @return IPolicy array
     */
    public IPolicy[] read(Reader in) throws PMLException {
        BufferedReader reader = new BufferedReader(in);
        StringBuffer extendedComments = new StringBuffer();
        StringBuffer nonExtendedComments = new StringBuffer();
        boolean havePolicy = false;
        String line;
        ArrayList ptList = new ArrayList(5);
        int lineNum = 0;
        IPolicy pt;
        // MAX_VALUE means no metadata line has been seen yet for the current policy.
        int commentStartLine = Integer.MAX_VALUE;

        try {
            while( (line = reader.readLine()) != null ) {
                lineNum++;
                // A "////" line starts a new metadata block; "####" is accepted as the older form.
                boolean newMarker = line.startsWith("////"); //$NON-NLS-1$
                if ( newMarker ||
                     line.startsWith("####") ) { //$NON-NLS-1$
                    if(lineNum < commentStartLine)
                        commentStartLine = lineNum;
                    // A metadata line after non-blank policy text ends the previous policy;
                    // consecutive metadata lines accumulate into one JSON block.
                    if ( havePolicy ) {
                        pt = buildPolicy(nonExtendedComments,
                                         extendedComments,commentStartLine);
                        ptList.add(pt);
                        nonExtendedComments.delete(0,nonExtendedComments.length());
                        extendedComments.delete(0,extendedComments.length());
                        havePolicy = false;
                        commentStartLine = Integer.MAX_VALUE;
                    }
                    if (newMarker){
                        // The leading marker must be replaced before removeComments, otherwise the
                        // "//" inside "////" would cut the whole line to nothing.
                        line = line.replaceFirst("////",JSONPolicyWriter.MARKER_REPLACEMENT); //$NON-NLS-1$
                    }
                    else
                    {
                        line = line.replaceFirst("####",JSONPolicyWriter.OLD_MARKER_REPLACEMENT); //$NON-NLS-1$
                    }
                    line = removeComments(line);
                    extendedComments.append(line).append('\n');
                }
                else {
                    // policy text
                    nonExtendedComments.append(line).append('\n');
                    // Blank lines are kept in the text but never count as a policy on their own.
                    havePolicy = havePolicy || (line.trim().length() > 0);
                }
            } // while( (line... }
            // The last block is always built, even if it has no text, so empty input still
            // produces one policy from empty metadata.
            pt = buildPolicy(nonExtendedComments,
                           extendedComments,commentStartLine);
            ptList.add(pt);

        } catch ( IOException e ) {
            throw new PMLException("Trouble reading from the given reader",e);  //$NON-NLS-1$
        }

        IPolicy[] ptArray = new IPolicy[ptList.size()];
        ptList.toArray(ptArray);

        return ptArray;

    }

    private String removeComments(String line) {
        int index = line.indexOf(COMMENT);
        // TODO: remove the ; comments
        line.indexOf(";");  //$NON-NLS-1$
        
        if ( index >= 0 ) {
            line = line.substring(0,index);
        }
        return line;
    }


    private IPolicy buildPolicy(StringBuffer policy, StringBuffer comments, int lineNo) throws PMLException {
        StringReader sreader = new StringReader(comments.toString());
        RetroJSONObject metaData = null;
        try {
            // All metadata lines of one policy are parsed together as one JSON object.
            metaData = RetroJSONObject.parse(sreader);
        } catch (IOException e) {
            throw new PMLException(
                    "Parse error parsing JSON beginning at line number " + lineNo, e);  //$NON-NLS-1$
        }
        IPolicy p = makePolicy(policy.toString(),metaData);
        Policy.logger.finer("Created policy beginning at line number ", lineNo, ": ", p );  //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
        return p;
    }

    /** Parse the JSON metadata in metaData, which are the comments leading
     * up to the policy text found in 'policyString' and use factories to 
     * make the requested policy.  
     * 
     * @param policyString
     * @param metaData
     * @return
     * @throws PMLException
     */
    @SuppressWarnings("unchecked")
    protected IPolicy makePolicy(String policyString, RetroJSONObject metaData) throws PMLException {
        IPolicyFactory f;
        String name = getStringValue(metaData,"name");  //$NON-NLS-1$
        String description = getStringValue(metaData,"description"); //$NON-NLS-1$
        String typeName = getStringValue(metaData,"type"); //$NON-NLS-1$
        PolicyTypeEnum type = null;
        if (typeName != null) {
            try {
                // Matching is case-insensitive; "authorization" maps to the uppercase constant
                // name.
                type = PolicyTypeEnum.valueOf(typeName.toUpperCase());
            } catch (Exception e) {
                throw new PMLException("Can't determine policy type from name " + typeName,e); //$NON-NLS-1$
            }
        }
        // A missing type becomes UNSPECIFIED; an unknown name fails with a PMLException instead.
        if(type == null)
            type = PolicyTypeEnum.UNSPECIFIED;

        String policyFormat = getStringValue(metaData,"format"); //$NON-NLS-1$
        // CIM-SPL is used when no format is given.
        if(policyFormat == null)
            policyFormat = "CIM-SPL"; //$NON-NLS-1$

        // If there are groups syntax them up. 
        Object o = metaData.get("groups"); //$NON-NLS-1$
        String[] groups = null;
        // A non-array "groups" value is ignored; non-string entries become null slots.
        if(o != null && o instanceof RetroJSONArray) {
            RetroJSONArray grps = (RetroJSONArray)o;
            if(grps.size() > 0) {
                groups = new String[grps.size()];
                Iterator iter = grps.iterator();
                int i = 0;
                while(iter.hasNext()) {
                    o = iter.next();
                    if(o instanceof String)                    
                        groups[i] = (String)o;
                    else
                        groups[i] = null;
                    i++;
                }
            }
        }
        // Build the attribute list from the JSON attributes object
        AttributeList attributes = null;
        // A non-object "attributes" value throws ClassCastException, not PMLException.
        RetroJSONObject json = (RetroJSONObject)metaData.get("attributes"); //$NON-NLS-1$
        if(json != null)
            attributes = getAttributes(json);

        // now create the policy !!
        f = PolicyFactoryRegistry.getGlobalFactory(policyFormat);
        // The format must be registered globally before reading, otherwise the whole read fails.
        if(f == null)
            throw new PMLException("Could not find policy factory for format " + policyFormat); //$NON-NLS-1$

        return f.newPolicy(name,type,policyString, description, attributes);
    } // makePolicy


    /**  Build an AttributeList from the set of name-value pairs.
     * The types Integer, Long, Float, Double, Boolean and String are supported
     * 
     * @param json
     * @return
     * @throws PMLException
     */
    private AttributeList getAttributes(RetroJSONObject json) throws PMLException {
        AttributeList attributes = null;
        for(Iterator iter = json.keySet().iterator(); iter.hasNext();) {
            String name = (String)iter.next();
            Object value = json.get(name);
            Attribute attr = null;

            if(value instanceof String) {
                String s = (String)value;

                // The strings "true" and "false" in any case become boolean attributes, not
                // strings.
                if(s.equalsIgnoreCase("true")) //$NON-NLS-1$
                    attr = new BooleanAttribute(name,true);
                else if(s.equalsIgnoreCase("false")) //$NON-NLS-1$
                    attr = new BooleanAttribute(name,false);
                else
                    attr = new StringAttribute(name,(String)value);
            } else if(value instanceof Boolean) {
                attr = new BooleanAttribute(name,((Boolean)value).booleanValue());
            } else if(value instanceof Integer) {
                attr = new IntAttribute(name,((Integer)value).intValue());
            } else if(value instanceof Long) { 
                // Long values are narrowed to int; values outside the int range wrap around.
                attr = new IntAttribute(name, (int)((Long)value).longValue());
            } else if(value instanceof Double) {
                attr = new FloatAttribute(name,((Double)value).doubleValue());
            } else if(value instanceof Float) { 
                attr = new FloatAttribute(name,((Float)value).doubleValue());
            } else {
                // Any other value type, such as a nested object, array or JSON null, rejects the
                // policy.
                throw new PMLException("Attribute value for " + name + " is not a string"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if(attr != null) {
                if(attributes == null)
                    attributes = new AttributeList();
                attributes.add(attr);
            }
        }
        // Returns null, not an empty list, when the JSON object has no keys.
        return attributes;
    }

    /**
     * Return the String valueof an element of a RetroJSON object
     * @param jsonobj the RetroJSON object
     * @param fieldName the name of the element
     * @return the value, or null if not found
     * @throws PMLException if not a String
     */
    protected String getStringValue(RetroJSONObject jsonobj, String fieldName) throws PMLException {
        Object o  = jsonobj.get(fieldName);
        // Missing keys return null; present but non-string values fail.
        if(o == null || o instanceof String)
            return (String)o;
        throw new PMLException("JSON object element '" + fieldName + "' is not of type String"); //$NON-NLS-1$ //$NON-NLS-2$
    }    


    public IPolicy[] parse(InputStream in) throws PMLException {
        return read(in);
    }

    public IPolicy[] parse(Reader in) throws PMLException {
        return read(in);
    }

}
