package com.ibm.watson.pml.policy;

import com.ibm.watson.pml.PMLException;

import java.io.File;
import java.io.IOException;

/**
 * Parses policy text into the representation defined by the Policy factory for a parser.
 * <p>
 * The policy text is not guaranteed to be valid, or deployable.  It must be resolved against an
 * Instance Repository and an IPolicyEvaluator before being used. 
 * 
 */
public interface IPolicyParser {
    /** Creates a policy from  the argument text according to 
     * {@link IPolicy#getPolicyStringFormat()}. Policy's created are <i>not</i> checked for whether the
     * objects and instances they refer to exist.
     *
     * @param template text of a policy
     * @return
     * @throws PMLException any exception during parsing
     */
    public Object parse(String template) throws PMLException;
    /** Creates a policy from a file object  
     * 
     * @param file
     * @return
     * @throws IOException 
     * @throws PMLException
     */
    public Object parse(File file) throws IOException, PMLException;

}
