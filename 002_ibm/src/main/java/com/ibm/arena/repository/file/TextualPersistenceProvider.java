/*
 * Spreads each repository item over files named from its identifier: String items go to a plain
 * text file, other items to a serialized file, and the attribute list to an XML file written by
 * AttributeWriter. The ID list is kept as text, one identifier per line, and is parsed back
 * through the inherited repository's newRepositoryItemID. Overriding getIDsFile also points the
 * inherited removeIDs at the text file, while the attribute-index methods come unchanged from the
 * parent. Loading the IDs or an item gives null when the needed file does not exist.
 */
package com.ibm.arena.repository.file;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.arena.common.attrs.AttributeReader;
import com.ibm.arena.common.attrs.AttributeWriter;
import com.ibm.arena.repository.IRepositoryItemID;
import com.ibm.arena.repository.RepositoryException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Stores String items as text files, other items as serialized files,
 * attributes as XML files and the repository item IDs as a text file.
 */
public class TextualPersistenceProvider extends SimpleFilePersistenceProvider implements IPersistenceProvider
{
	final static String IDS_FILE_NAME = "ids.txt";
	final static String STRING_ITEM_FILE_NAME_SUFFIX         = "-item.txt";
	final static String SER_ITEM_FILE_NAME_SUFFIX            = "-item.ser";
	final static String ATTR_FILE_NAME_SUFFIX                = "-attr.xml";
	
	protected String getIDsFile() throws RepositoryException {
		if (path == null)
			throw new RepositoryException("repository not connected");
		// Concatenating the File from getAbsoluteFile() with a String uses its path text, so the
		// result has the same form as the parent's getAbsolutePath() version.
		return path.getAbsoluteFile() + File.separator + IDS_FILE_NAME;
	}
	protected String getStringItemFile(IRepositoryItemID id) throws RepositoryException {
		if (path == null)
			throw new RepositoryException("repository not connected");
		return path.getAbsoluteFile() + File.separator + id.getIdentifier() + STRING_ITEM_FILE_NAME_SUFFIX;
	}
	protected String getSerializableItemFile(IRepositoryItemID id) throws RepositoryException {
		if (path == null)
			throw new RepositoryException("repository not connected");
		return path.getAbsoluteFile() + File.separator + id.getIdentifier() + SER_ITEM_FILE_NAME_SUFFIX;
	}
	protected String getAttributeFile(IRepositoryItemID id) throws RepositoryException {
		if (path == null)
			throw new RepositoryException("repository not connected");
		return path.getAbsoluteFile() + File.separator + id.getIdentifier()  + ATTR_FILE_NAME_SUFFIX;
	}

	
	public ArrayList loadIDs() throws RepositoryException {
		File file = new File(getIDsFile());
		if (!file.exists())
			return null;
		ArrayList ids = new ArrayList();
		
		try {		
			FileInputStream fis = new FileInputStream(file);
			BufferedReader br = new BufferedReader(new InputStreamReader(fis));
			
			String textID;
			while ((textID = br.readLine()) != null) {
				// Each line is turned into an ID by the repository, so a blank line is passed on
				// as an empty identifier and is not skipped.
				IRepositoryItemID id = fileRepository.newRepositoryItemID(textID,false);
				ids.add(id);
			}
			br.close();
			return ids;
		}
		catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	public void storeIDs(ArrayList ids) throws RepositoryException {
		File file = new File(getIDsFile());
		// The old file is deleted first, so an empty list leaves no file and a later loadIDs
		// returns null instead of an empty list.
		file.delete();

		try {
			if (ids.size() > 0) 
			{
				FileOutputStream fos = new FileOutputStream(file);
				PrintWriter pw = new PrintWriter(fos);
				Iterator iter = ids.iterator();
				while (iter.hasNext()) 
				{
					IRepositoryItemID id = (IRepositoryItemID)iter.next();
					String strid = id.getIdentifier();
					pw.write(strid + "\n");
				}
				pw.close();
				// PrintWriter reports write failures only through checkError, so this check is
				// what turns a failed write into a RepositoryException.
				if (pw.checkError())
					throw new IOException("error writing " + file);
			}
		}
		catch (IOException e) 
		{
			throw new RepositoryException(e);
		}		
	}
	
	public Object[] loadItemAndAttributes(IRepositoryItemID id) throws RepositoryException {
		
		Object item,attr;
		try {
			// The text file is tried before the serialized one, so if both exist for an ID the
			// String version is returned.
			item = loadStringItem(id); 
			if (item == null)
				item = loadSerializableItem(id);
			if (item == null)
				return null;	// item not found
			// Attributes are optional: a missing XML file puts null in slot 1 while the item is
			// still returned. Any exception from these loads is wrapped in a RepositoryException.
			attr = loadAttributes(id);
		}
		catch (Exception e) {
			throw new RepositoryException(e);
		}
		Object ret[] = new Object[2];
		ret[0] = item;
		ret[1] = attr;
		return ret;
	}

	public void removeItemAndAttributes(IRepositoryItemID id) throws RepositoryException {
		// All three possible files are deleted whatever type the item had; deleting a file that
		// does not exist does nothing.
		File f = new File(getAttributeFile(id));
		f.delete();
		
		f = new File(getStringItemFile(id));
		f.delete();
		
		f = new File(getSerializableItemFile(id));
		f.delete();
	}	
	
	public void storeItemAndAttributes(IRepositoryItemID id, Serializable item, AttributeList alist) throws RepositoryException {
		try {
			if (item instanceof String)
				storeStringItem(id,(String)item);
			else
				storeSerializableItem(id,item);
				
			storeAttributes(id,alist);
		}
		catch (IOException e) {
			throw new RepositoryException(e);		
		}
		
		
	}
	
	private void storeAttributes(IRepositoryItemID id, AttributeList alist) throws IOException, RepositoryException {
		File af = new File(getAttributeFile(id));
		af.delete();
		
		// A null list leaves no XML file, which loadAttributes reads back as null.
		if (alist != null) {
			// AttributeWriter works on arrays, so the single list is wrapped in a one-element
			// array; loadAttributes accepts exactly one list back.
			AttributeList[] ar = new AttributeList[1];
			ar[0] = alist;
			AttributeWriter.write(af,ar);					
		}
	}

		
	private AttributeList loadAttributes(IRepositoryItemID id) throws IOException, SAXException, ParserConfigurationException, RepositoryException {
		File af = new File(getAttributeFile(id));
		if (!af.exists())
			return null;
		AttributeList[] ar = AttributeReader.read(af);
		if (ar != null && ar.length == 1)
			return ar[0];
		throw new RepositoryException("Incorrect # of AttributeList objects");
	}

	private void storeSerializableItem(IRepositoryItemID id, Serializable item) throws RepositoryException {
		File f = new File(getSerializableItemFile(id));
		f.delete();
		
		FileRepositoryUtility.serialize(f,item);		
	}

	private Serializable loadSerializableItem(IRepositoryItemID id) throws RepositoryException {
		File f = new File(getSerializableItemFile(id));
		if (!f.exists())
			return null;
		return (Serializable) FileRepositoryUtility.deserialize(f);
	}

	private void storeStringItem(IRepositoryItemID id, String item) throws IOException, RepositoryException {
		File f = new File(getStringItemFile(id));
		f.delete();
		
		FileOutputStream  fos = new FileOutputStream(f);		
		PrintWriter pw = new PrintWriter(fos);
		pw.write(item);
		// A newline is written after the text; loadStringItem joins lines with a newline and adds
		// none at the end, so this one is dropped again on load.
		pw.write("\n");
		pw.close();
		if (pw.checkError())
			throw new IOException("error writing " + f);
		fos.close();		
	}

	private String loadStringItem(IRepositoryItemID id) throws IOException, RepositoryException {
		File f = new File(getStringItemFile(id));
		if (!f.exists())
			return null;
				
		FileInputStream fis = new FileInputStream(f);
		BufferedReader br = new BufferedReader(new InputStreamReader(fis));

		StringBuffer strbuf = new StringBuffer();
		String line;
		boolean firstline = true;
		// Example: storing "a\nb" writes a, newline, b, newline; reading yields the lines "a" and
		// "b", joined back into "a\nb". An empty String is written as one newline and read back as
		// one empty line, giving "".
		while ((line = br.readLine()) != null) {
			if (!firstline) 
				strbuf.append('\n');
			strbuf.append(line);
			firstline = false;
		}
		br.close();
		return strbuf.toString();
	}

}
