package com.ibm.watson.pml.repository;

import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.policy.IPolicy;
import com.ibm.watson.pml.policy.IPolicyReader;
import com.ibm.watson.pml.policy.IPolicyWriter;
import com.ibm.watson.pml.policy.JSONPolicyReader;
import com.ibm.watson.pml.policy.JSONPolicyWriter;
import com.ibm.watson.pml.repository.internal.Repository;
import com.ibm.watson.pml.repository.irepository.PolicyRepository;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;

/**
 * Static class that contains utility methods for importing and exporting repositories.
 *
 */
public class PolicyRepositoryUtility {

	/**
	 *  Import the policies referenced in the supplied InputStream, using the IPolicyReader to read in the 
	 *  data.  The IPolicyReader will be responsible for reading in all of the data from the stream so the reader
	 *  object should buffer the data. 
	 *  
	 *  The policies will be imported into the supplied IPolicyRepository object.
	 *  
	 * @param stream	The input stream to read policies from
	 * @param policyReader	An instance of IPolicyReader that knows how to parse the input-stream.
	 * @param rep	The repository in which to place newly created polices
	 * @param logger	An optional stream where a message for each imported item is written during the import operation.
	 * @return IRepositoryEntryID	An array of IDs of the imported policies, or null if no policies were read.
	 * @throws PMLException	Thrown when an exception occurs in the underlying repository or reader
	 */
	public static IRepositoryEntryID[] importPolicies( InputStream stream, IPolicyReader policyReader, IPolicyRepository rep, PrintStream logger )
	throws PMLException {
		// InputStreamReader without a charset decodes with the platform default, so a file written
		// under another default encoding may be misread.
		return importPolicies( new InputStreamReader(stream), policyReader, rep, logger );
	}
	
	/**
	 *  Import the policies referenced in the supplied Reader, using the IPolicyReader to read in the 
	 *  data.  The IPolicyReader will be responsible for reading in all of the data from the stream so the reader
	 *  object should buffer the data. 
	 *  
	 *  The policies will be imported into the supplied IPolicyRepository object.
	 *  
	 * @param reader	The reader object to read polices from
	 * @param policyReader	An instance of IPolicyReader that knows how to parse the reader buffer.
	 * @param rep	The repository in which to place newly created polices
	 * @param logger	An optional stream where a message for each imported item is written during the import operation.
	 * @return IRepositoryEntryID	An array of IDs of the imported policies, or null if no policies were read.
	 * @throws PMLException	Thrown when an exception occurs in the underlying repository or reader
	 */
	public static IRepositoryEntryID[] importPolicies( Reader reader, IPolicyReader policyReader, IPolicyRepository rep, PrintStream logger )
	throws PMLException{

		// The connection state is recorded so it can be restored afterwards; callers may pass
		// either a connected or a disconnected repository.
		boolean wasConnected = rep.isConnected();
		if( !wasConnected ){
			rep.connect();
		}

        // How many items does the repository have?
        int intialCount = rep.itemCount();
        // The count is read only for logging and has no effect on the import.
        Repository.logger.fine("Repository has ", intialCount, " items.");

        // ID list
        ArrayList<IRepositoryEntryID> ids = null; 

        // Load up all of the policies
        IPolicy policies[] = policyReader.read( reader );

        // Verify that there were some policies read in
        if( policies == null || policies.length == 0){
            Repository.logger.fine("Did not get any policies from reader");
            // Both a null and an empty read give null rather than an empty array, and the method
            // returns before the connection handling at the end; a repository it connected is left
            // connected.
            return null;
        }

        Repository.logger.fine("Read ", policies.length, " policies. ");

        // Now add to the repository.
        ids = new ArrayList<IRepositoryEntryID>(policies.length);
        for( int i=0; i<policies.length; i++){
            // Policies are stored in the order the reader returned them, one put per policy, with
            // no rollback: if a put throws, the earlier policies stay in the repository.
            Repository.logger.finest("Put policy ", policies[i], " in repository.");
            if( logger != null ){
            	logger.println( "Importing policy " + policies[i] );
            }
            // Each policy's own attributes are stored with it, so attributes carried in the input
            // survive the import.
            IRepositoryEntryID id = rep.put( policies[i], policies[i].getAttributes() );
            // A null ID is skipped, so the returned array can be shorter than policies.length; for
            // example 5 policies read with one null put gives 4 IDs.
            if( id != null ){
                ids.add(id);
            }
        }
        if( logger != null){
            // This total counts policies read, not IDs returned, so it can exceed the length of
            // the result.
            logger.println( "Imported " + policies.length + " total policies." );
        }

        Repository.logger.fine("Repository now has ", rep.itemCount(), " items.");

        // This branch calls connect on a repository that was already connected at entry; a
        // repository connected here is not disconnected, unlike in exportPolicies.
        if( wasConnected ){
        	rep.connect();
        }

        // ids is non-null by this point, so the null branch is never taken.
        return ids == null ? null : ids.toArray(new IRepositoryEntryID[ids.size()]);
	}

	/**
	 *  Does exactly what importPolicies does, using the JSON policy reader, but into a new repository
	 *  created at the given location.
	 *  
	 * @param filename	Name of file to read from
	 * @param repPath	Path to repository directory.  (repository will be created in this path)
	 * @param repID	ID of repository -- new repo will be create in repPath/<b>repID</b>
	 * @return		A connected instance of an IPolicyRepository
	 * @throws PMLException		A PMLException will be thrown if the PolicyRepository.put() method fails
	 * @throws IOException	Standard IO exception from dealing with FileInputStream
	 * 
	 * @deprecated
	 */
	@Deprecated
	protected static IPolicyRepository importTemplates(String filename, String repPath, String repID) throws PMLException, IOException {
		// The repository is created under repPath using repID and handed back with whatever
		// connection state importPolicies leaves.
		IPolicyRepository rep = new PolicyRepository( new File(repPath), repID );
		FileInputStream fis = new FileInputStream( new File(filename) );
		// The stream is closed even if the import throws.
		try {
			importPolicies( fis, new JSONPolicyReader(), rep, null );
		} finally {
			fis.close();
		}
		return rep;
	}

    /**
     *  Export all of the policies in the given IPolicyRepository instance into the given file.  This
     *  method utilizes the JSONPolicyWriter class to write out the policies.
     *
     * @param filename   Name of file to exports policies to
     * @param rep	An instance of IPolicyRepository to export from
     * @return IPolicyRepository	The supplied repository.
     * @throws PMLException When the export operation does not work in the underlying repository.
     * @throws IOException  Standard IO Exception
     */
    public static IPolicyRepository exportPolicies( final String filename, final IPolicyRepository rep) throws PMLException, IOException{

    	// The file is created or truncated before any policy is read, so a failing export can
    	// leave it empty or partial.
    	FileOutputStream fis = new FileOutputStream( new File(filename) );
    	try {
    		exportPolicies(fis, new JSONPolicyWriter(), rep, null );
    	} finally {
            // Closing the FileOutputStream does not flush the OutputStreamWriter created further down,
            // so any characters still buffered there can be lost.
            fis.close();
    	}
    	return rep;
    }
	
	/**
	 *   This method retrieves a set of policies from a supplied IPolicyRepository object and writes it to an
	 *   output stream in a format that can be read using a <em>IPolicyReader</em>.
	 *   
	 * @param stream	The output stream used to store the template information generated by the IPolicyWriter object 
	 * @param writer	An object that implements the IPolicyWriter interface which is responsible for exporting policies into the stream.  
	 * @param rep		The repository from which to retrieve the IPolicy objects
	 * @param logger	Not used.
	 * @throws PMLException		This exception will be thrown if there is a problem reading or writing the policies.
	 */
	public static void exportPolicies( OutputStream stream, IPolicyWriter writer, 
			final IPolicyRepository rep, PrintStream logger ) throws PMLException{
		// OutputStreamWriter uses the platform default charset, matching the decoding used by the
		// import path only when both run with the same default.
		exportPolicies( new OutputStreamWriter( stream ), writer, rep, logger );
	}

	/**
	 *   This method retrieves a set of policies from a supplied IPolicyRepository object and writes it to a
	 *   writer in a format that can be read using a <em>IPolicyReader</em>.
	 *   
	 * @param stream	The writer object used to store the template information generated by the IPolicyWriter object 
	 * @param policyWriter	An object that implements the IPolicyWriter interface which is responsible for exporting policies into the stream.  
	 * @param rep		The repository from which to retrieve the IPolicy objects
	 * @param logger	Not used.
	 * @throws PMLException		This exception will be thrown if there is a problem reading or writing the policies.
	 */
	public static void exportPolicies( Writer stream, IPolicyWriter policyWriter, 
			final IPolicyRepository rep, PrintStream logger ) throws PMLException{

		// Unlike the import path, the repository is disconnected at the end only if this method
		// connected it.
		boolean wasConnected = rep.isConnected();
		if( !wasConnected ){
			rep.connect();
		}

		// Retrieve the ID of each policy we need.
		IRepositoryEntryID[] ids = rep.getAllIDs();
        if( ids != null ){

            // When getAllIDs returns an empty array this branch still runs and the writer is
            // called with zero policies; only null skips writing.
            Repository.logger.fine("Exporting ", ids.length, "from repository.");

            // Get all of the policies for the supplied IDs
            ArrayList<IPolicy> policies = new ArrayList<IPolicy>();
            for( int i=0; i<ids.length; i++){
                // A policy missing for an ID is not filtered, so a null from get is passed to the
                // writer as an array element.
                IPolicy p = rep.get(ids[i]);
                Repository.logger.finest("Retreived from repository : ", p);
                policies.add(p);
            }
            // All policies are held in memory at once before writing, so memory grows with
            // repository size.
            IPolicy[] p = new IPolicy[policies.size()];
            policies.toArray(p);

            Repository.logger.finer("Writing ", p.length, " policies to writer");

            // Call the writer
            policyWriter.write( stream, p );

            Repository.logger.fine("Wrote ", p.length, " policies to writer");
        }
        else{
        	Repository.logger.fine("Repository has no items to export");
        }

        // An exception thrown above skips this, leaving a repository connected here still
        // connected.
        if( wasConnected == false ){
        	rep.disconnect();
        }
	}


	/**
	 *  Does exactly what exportPolicies does, using the JSON policy writer.
	 *  @param filename	Name of file to write to
	 *  @param rep		The repository to write
	 *  @throws PMLException		A PMLException will be thrown if the export from the repository fails
	 *  @throws IOException	Standard IO exception from dealing with FileOutputStream
	 * 
	 * @deprecated
	 */
	@Deprecated
	public static void exportTemplates(String filename, IPolicyRepository rep) throws PMLException, IOException{
		FileOutputStream fos = new FileOutputStream( new File(filename) );
		try {
			exportPolicies( fos, new JSONPolicyWriter(), rep, null );
		} finally {
			fos.close();
		}
	}

	/******************************************************************************************
	 *
	 * 
	 * 			Utility Members
	 *
	 * 	The members below are mostly helper automation for loading/dumping the contents
	 * 	of a text file in JSON into a repository object.
	 * 
	******************************************************************************************/

	/**
	 *  The importTemplates(String) method is provided as a convience to load a new
	 *  policy repository from a JSON file.
	 *  @param filename		Name of the file that contains the policies to load
	 *  @return				An instance of an IPolicyRepository object.
	 * @throws PMLException		A PMLException will be thrown if the PolicyRepository.put() method fails
	 * @throws IOException	Standard IO exception from dealing with FileInputStream
	 * @deprecated Use importPolicies(String, IPolicyRepository) or importPolicies(InputStream, IPolicyReader, IPolicyRepository, PrintStream)
	 */
	@Deprecated
	public static IPolicyRepository importTemplates(String filename) throws PMLException, IOException{
		// A new default PolicyRepository is created, so the result holds only the file's policies,
		// or nothing if the file yields none.
		IPolicyRepository rep = new PolicyRepository();
		FileInputStream fis = new FileInputStream( new File(filename) );
		try {
			importPolicies( fis, new JSONPolicyReader(), rep, null );
		} finally {
			fis.close();
		}
		return rep;
	}



    /**
     *  A convenience method to import the contents of a file into a repository.
     *
     * @param filename   Name of file to read from
     * @return IPolicyRepository	Returns an instance of a PolicyRepository loaded with
     *     							the policies from the file.
     * @throws PMLException
     * @throws IOException  Standard IO Exception
     */
    public static IPolicyRepository importPolicies( final String filename) throws PMLException, IOException{
    	// Same as the deprecated importTemplates(String); the IDs of the imported policies are
    	// discarded, only the repository is returned.
    	IPolicyRepository rep = new PolicyRepository();
    	FileInputStream fis = new FileInputStream( new File(filename) );
    	try {
    		importPolicies(fis, new JSONPolicyReader(), rep, null );
    	} finally {
    		fis.close();
    	}
    	return rep;
    }

    /**
     *  A convenience method to import the contents of a file into an existing repository.
     *
     * @param filename   Name of file to read in
     * @param rep		An in-tact IPolicyRepository object
     * @return IRepositoryEntryID	An array of IDs of the imported policies, or null if no policies were read.
     * @throws PMLException
     * @throws IOException  Standard IO Exception
     */
    public static IRepositoryEntryID[] importPolicies( final String filename, IPolicyRepository rep) throws PMLException, IOException{
    	FileInputStream fis = new FileInputStream( new File(filename) );
    	// Null is returned when the file yields no policies, so callers must check before using
    	// the array.
    	try {
    		return importPolicies(fis, new JSONPolicyReader(), rep, null );
    	} finally {
    		fis.close();
    	}
    }


}
