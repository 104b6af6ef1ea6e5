package com.ibm.watson.dsm.platform.tuples.storage;

import com.ibm.watson.dsm.DSMLogger;

import java.io.BufferedReader;
import java.io.FileReader;

import solid.ssc.SolidServerControl;

/**
 * Class providing a static method for startup of solidDB internally
 */
public class SolidDB {
	
	/** Start of internal solid db server.
	 * @param dir	server directory, also searched for the solid.lic license file
	 * @param user
	 * @param pwd
	 * @param port		listen port
	 * @return		true if the server was started, else false
	 */
	public static boolean startInternalServer(final String dir, final String user, final String pwd, int port) {
		
		@SuppressWarnings("unused")
		final SolidServerControl control = SolidServerControl.instance();
		long status;
		String arg = "listen:tcp "+port;
		String dirName = dir.trim();
		
		String licenseFile = dirName+"/solid.lic";
		String license = getLicense(licenseFile);
		// If the license exists, then start diskless server, else start non-diskless
		
		String ini = "; Diskless + Accelerator\n; Note that even a diskless server needs FileSpec\n; info -- primarily to indicate size (not location)\n; of storage/memory.\n[IndexFile]\nFileSpec_1= solidM.db 10485760\nCacheSize=8388608\n[Com]\n";
		String args[] = new String[6];		// directory, user, password, catalog, listen option
		args[0] = "-c"+dirName;
		args[1] = "-U"+user.trim();
		args[2] = "-P"+pwd.trim();
		args[3] = "-Ccatalog";
		args[4] = "-x";
		args[5] = arg;
		
		if (license == null) {
			DSMLogger.logger.fine("Did not find license file in ",licenseFile,". Starting non-Diskless server.");
			status = SolidServerControl.startServer(args,1);
		} else {
			DSMLogger.logger.fine("Starting diskless server a using license file found in: ",licenseFile);
			status = SolidServerControl.startDisklessServer(args,1,license,ini);
		}
		switch ((int)status)
		{
			case 5:
				System.err.println ("CONNECTIONS EXIT");
				return false;
			case 6:
				System.err.println ("UNFINISHED TASKS");
				return false;
			case 8:
				System.err.println ("Invalid license: you need a valid solid.lic file in "+dirName);
				return false;
			case 10:
				System.err.println ("NOTRUNNING");
				return false;
			case 11:
				System.err.println ("Server already running. Only one allowed per JVM.");
				return false;
	
			case 0: 
				System.err.println ("SUCCESS starting SolidDB");
				return true;
			default:
				System.err.println ("Error code: " + status);
				return false;
		}
	}				
			
	private static String getLicense(String fileName)
	{
		String line = "";
		String fileLine = "";

	    try 
	    {
	    	BufferedReader in = new BufferedReader(new FileReader(fileName)) ;
	    	line = in.readLine();
	    	while (line != null)
	    	{
	    		fileLine = fileLine + line;
	    		if(line.endsWith("\\"))
	    		{
	    			fileLine += "\n" ;
	    		}
	    		else
	    		{
	    			fileLine += "\n";
	    		}
	    		line = in.readLine();
	    	}
	    	in.close();
	    	return fileLine;
	    } 
	    catch (Exception e) 
	    {
	    	System.out.println("Failed while reading license file \"" + fileName + "\":" + e);
	    	return null;
	    }
	}
}
