package com.ibm.watson.pml.policy.template.repository;

import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.policy.template.IAttribute;
import com.ibm.watson.pml.policy.template.IAttributeReader;
import com.ibm.watson.pml.policy.template.IAttributeWriter;
import com.ibm.watson.pml.policy.template.JSONAttributeReader;
import com.ibm.watson.pml.policy.template.JSONAttributeWriter;
import com.ibm.watson.pml.repository.IRepositoryEntryID;
import com.ibm.watson.pml.repository.internal.Repository;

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

public class AttributeRepositoryUtility{
	/**
	 * The stream is read using the platform default charset.
	 */
	public static int importAttributes(InputStream stream, IAttributeReader attributeReader, IAttributeRepository rep, PrintStream logger) throws PMLException{
		return importAttributes(new InputStreamReader(stream), attributeReader, rep, logger);
	}
	/**
	 * Connects without ever disconnecting. Returns the growth in item count, not the number read,
	 * so puts that replace existing items are not counted.
	 */
	public static int importAttributes(Reader reader, IAttributeReader attributeReader, IAttributeRepository rep, PrintStream logger) throws PMLException{
		rep.connect();
		int intialCount = rep.itemCount();
		Repository.logger.fine("Repository has ", intialCount, " items.");
		IAttribute[] attributes = attributeReader.read(reader);
		// An empty or null read returns 0 and leaves the repository connected.
		if (attributes==null || attributes.length==0) {
			Repository.logger.fine("Did not get any attributes from reader");
			return 0;
		}
		Repository.logger.fine("Read ", attributes.length, " attributes. ");
		for (int i=0; i<attributes.length; i++){
			Repository.logger.finest("Put attribute ", attributes[i], " in repository.");
			if (logger!=null){ logger.println("Putting attribute "+attributes[i]+" in repository");}
			rep.put(attributes[i]);
		}
		Repository.logger.fine("Repository now has ", rep.itemCount(), " attributes.");
		if (logger!=null){ logger.println("Repository now has "+rep.itemCount()+" attributes.");}
		// The example: starting with 5 items and reading 3 new ones gives 8 - 5 = 3.
		return rep.itemCount() - intialCount;
	}
	
	/**
	 * Write all attributes of the given repository to a JSON file.
	 * @param filename file to write
	 * @param rep attribute repository to export.
	 * @return the given repository.
	 * @throws PMLException
	 * @throws IOException
	 */
	public static IAttributeRepository exportAttributes(String filename, IAttributeRepository rep) throws PMLException, IOException{
		// The stream is closed even if the export throws.
		FileOutputStream fis = new FileOutputStream(new File(filename));
		try {
			AttributeRepositoryUtility.exportAttributes(fis, new JSONAttributeWriter(), rep, null);
		} finally {
			fis.close();
		}
		return rep;		
	}

	/**
	 * Writes with the platform default charset. The writer is neither flushed nor closed here, so
	 * output may remain buffered.
	 */
	public static void exportAttributes(OutputStream stream, IAttributeWriter attributeWriter, IAttributeRepository rep, PrintStream logger) throws PMLException{
		exportAttributes(new OutputStreamWriter(stream), attributeWriter, rep, logger);
	}
	public static void exportAttributes(Writer writer, IAttributeWriter attributeWriter, IAttributeRepository rep, PrintStream logger) throws PMLException{
		// Connects only when needed and leaves the repository connected.
		if (!rep.isConnected()){rep.connect();}
		IRepositoryEntryID[] ids = rep.getAllIDs();
		// Only a null id array returns early; an empty array still writes an empty list.
		if (ids==null) {
			Repository.logger.fine("Repository has no items to export");
			return;
		}
		Repository.logger.fine("Exporting ", ids.length, "from repository.");
		ArrayList<IAttribute> attributes = new ArrayList<IAttribute>();
		for (int i=0; i<ids.length; i++){
			IAttribute p = rep.get(ids[i]);
			Repository.logger.finest("Retreived from repository : ", p);
			attributes.add(p);
			if (logger!=null){ logger.println("Preparing to write attribute "+p);}
		}
		IAttribute[] p = new IAttribute[attributes.size()];
		attributes.toArray(p);
		Repository.logger.finer("Writing ", p.length, " attributes to writer");
		attributeWriter.write(writer, p);
		Repository.logger.fine("Wrote ", p.length, " attributes to writer");
		if (logger!=null){ logger.println("Wrote "+p.length+" attributes.");}		
	}

	/**
	 * Create an AttributeRepository and fill it from a JSON file.
	 * @param filename file to read
	 * @return the new attribute repository.
	 * @throws PMLException
	 * @throws IOException
	 */
	public static IAttributeRepository importAttributes(String filename) throws PMLException, IOException{
		IAttributeRepository rep = new AttributeRepository();
		// The stream is closed even if the import throws. The repository returned is still
		// connected.
		FileInputStream fis = new FileInputStream(new File(filename));
		try {
			importAttributes(fis, new JSONAttributeReader(), rep, null);
		} finally {
			fis.close();
		}
		return rep;
	}
	
	/**
	 * Read a Json file and store the attributes in it in the provided attribute repository
	 * @param filename file to read
	 * @param rep attribute repository to fill.
	 * @return number of attributes added.
	 * @throws PMLException
	 * @throws IOException
	 */
	public static int importAttributes(String filename, IAttributeRepository rep) throws PMLException, IOException{
		FileInputStream fis = new FileInputStream(new File(filename));
		try {
			return importAttributes(fis, new JSONAttributeReader(), rep, null);
		} finally {
			fis.close();
		}
	}
}
