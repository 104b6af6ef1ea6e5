package com.ibm.watson.pml.policy;

import com.ibm.watson.pml.PMLException;

import java.io.OutputStream;
import java.io.Writer;

/**The PolicyWriter is a generic interface for a provider of writing back the policy set.
 * <p>
 * See {@link IPolicyReader} for more details.
 *
 */
public interface IPolicyWriter {
   /** Writes a set of policies to a stream
     *
     * @param out
     * @param policies
     * @throws PMLException
     */
       public void write(OutputStream out, IPolicy[] policies) throws PMLException;
       
       /** Writes a set of policies to a writer
         *
         * @param writer
         * @param policies
         * @throws PMLException
         */
           public void write(Writer writer, IPolicy[] policies) throws PMLException;


}
