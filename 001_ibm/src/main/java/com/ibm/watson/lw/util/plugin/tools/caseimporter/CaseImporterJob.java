/*
 * Runs as a background job that turns case files in a source directory into plain-text files in a
 * workspace folder. run handles each .zip first, reading the "<case>.xmi" entry inside it, and
 * then each bare .xmi file. Both paths pass the XML to processInputStream, which uses processXmi
 * to find the question or candidate text and writes it to QID_<case>.txt. When importXmi is set,
 * each case is also kept as a zip under XMI/<dest name> in the same project, and the text file is
 * made read-only. Existing text files are skipped unless overwrite is set, and a failed case is
 * reported on the monitor without stopping the others.
 */
package com.ibm.watson.lw.util.plugin.tools.caseimporter;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CaseImporterJob extends Job {

	private File src;
	private IFolder dest;
	/**
	 * Derived in the constructor: a destination of project/cases/batchA gives project/XMI/batchA.
	 */
	private IFolder xmiDest;
	private boolean overwrite;
	private boolean importXmi;
	
	/*
	 * We use this class for storing sofa text and id from xmi
	 */
	class XmiSofa {
		/**
		 * Holds the sofaID and sofaString attributes of the chosen sofa element;
		 * processInputStream appends a footer to the text.
		 */
		String sofaId;
		String sofaText;
		public XmiSofa(String sofaId, String sofaText) {
			this.sofaId = sofaId;
			this.sofaText = sofaText;
		}
		
	}
	
	public CaseImporterJob(File src, IFolder dest, boolean importXmi, boolean overwrite) {
		super("Import Watson Experiments");
		this.src = src;
		this.dest = dest;
		this.xmiDest = dest.getProject().getFolder("XMI").getFolder(dest.getName());
		this.importXmi = importXmi;
		this.overwrite = overwrite;
	}

	public IStatus run(IProgressMonitor monitor) {
	  // process watson zip files and watson xmi files
		File[] answerZips = src.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.getName().toLowerCase().endsWith(".zip");
			}
		});
		
		File[] xmis = src.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.getName().toLowerCase().endsWith(".xmi");
			}
		});

		
		// Each file adds exactly one unit of work, whether it is imported, skipped or fails; 3
		// zips and 2 xmis give 5 units.
		int total = answerZips.length + xmis.length;
		monitor.beginTask(String.format("Importing %d cases from %s ..", total, src.toString()), total);

		// File names are in the format <CASE_NUMBER>.zip
		ZipFile zip = null;
		InputStream is = null;		
		int count = 0;
		
		// Both directories are created with java.io, so the workspace sees their contents only
		// after the refresh at the end.
		File txtDir = dest.getLocation().toFile();
		txtDir.mkdirs();
		File xmiDir = xmiDest.getLocation().toFile();
		if (importXmi) xmiDir.mkdirs();
		
		for (File zFile : answerZips) {
			count++;
			// The name is cut at the first ".zip" in any case, so "123.zip" and "123.ZIP" give case
			// "123", as the filter lets both in.
			String caseNumber = zFile.getName().substring(0, zFile.getName().toLowerCase().indexOf(".zip"));

			// has this case already been imported?
			File txtDest = new File(txtDir, String.format("QID_%s.txt", caseNumber));
			// An existing text file means the case was already imported, so it counts as done
			// without being opened.
			if (txtDest.isFile() && !overwrite) {
				monitor.subTask(new StringBuilder("Case ").append(caseNumber)
						.append(" already exists. Skipping ...").toString());
				monitor.worked(1);
				if (monitor.isCanceled()) {
					monitor.done();
					break;
				}
				continue;
			}

			try {
				monitor.subTask(String.format("Writing case %d of %d - %s", count, total, txtDest.getName()));
				
				zip = new ZipFile(zFile);
				// If the zip has no entry named "<case>.xmi", the exception from getInputStream is
				// caught below and the case is reported as an error.
				ZipEntry entry = zip.getEntry(caseNumber + ".xmi");
				is = zip.getInputStream(entry);

				processInputStream(is, caseNumber, txtDest);
				
				//If the import Watson 'xmi' checkbox is checked, put the zip file
				// in the xmi folder
				if (importXmi) FileUtils.copyFile(zFile, new File(xmiDir, caseNumber + ".zip"));
				monitor.worked(1);
			} catch (Exception e) {
				// The error replaces the task name on the monitor and the loop goes on with the
				// next case.
				monitor.setTaskName("Error occurred importing case " + caseNumber + ": " + e.getLocalizedMessage());
				monitor.worked(1);
			} finally {
				try {
					if (zip != null) zip.close();
				} catch (IOException e) {
					;
				}
			}

			if (monitor.isCanceled()) {
				monitor.done();
				break;
			}

		} // for

		for (File xFile : xmis) {
			// This check also stops the second loop when the first loop ended on a cancel.
			if (monitor.isCanceled()) break;
			count++;
			String caseNumber = xFile.getName().substring(0, xFile.getName().toLowerCase().indexOf(".xmi"));

			// has this case already been imported?
			File txtDest = new File(txtDir, String.format("QID_%s.txt", caseNumber));
			if (txtDest.isFile() && !overwrite) {
				monitor.subTask(new StringBuilder("Case ").append(caseNumber)
						.append(" already exists. Skipping ...").toString());
				monitor.worked(1);
				if (monitor.isCanceled()) {
					monitor.done();
					break;
				}
				continue;
			}

			ZipOutputStream zos = null;
			try {
				monitor.subTask(String.format("Writing case %d of %d - %s", count, total, dest.getName()));
				
				is = new FileInputStream(xFile);
				processInputStream(is, caseNumber, txtDest);

		        // Parsing has already used up the stream, so the file is opened again to copy its
		        // raw bytes into a new zip with the single entry "<case>.xmi".
		        if (importXmi) {
		        	is.close();
		        	is = new FileInputStream(xFile);
		            zos = new ZipOutputStream(new FileOutputStream(new File(xmiDir,caseNumber + ".zip")));
			        // add content to ZipOutputStream
		            ZipEntry xmiEntry = new ZipEntry(caseNumber + ".xmi");
		            zos.putNextEntry(xmiEntry);
		            IOUtils.copy(is,zos);
		            zos.finish();
		        }

		        monitor.worked(1);
			} catch (Exception e) {
				monitor.setTaskName("Error occurred importing case " + caseNumber + ": " + e.getLocalizedMessage());
				monitor.worked(1);
			} finally {
				try {
					if ( is != null ) is.close();
		            if ( zos != null ) zos.close();
				} catch (IOException e) {
					;
				}				
			}

			if (monitor.isCanceled()) {
				monitor.done();
				break;
			}

		} // for

		try {
		  // Both folders are refreshed because all files were written outside the workspace API.
		  dest.refreshLocal(IResource.DEPTH_INFINITE, null);
		  xmiDest.refreshLocal(IResource.DEPTH_INFINITE, null);
		} catch (CoreException ce) {
		  ce.printStackTrace();
		}

		// The job always ends with OK; failed cases are shown only through the monitor's task
		// name.
		return Status.OK_STATUS;
	}

	/**
	 * Appends the case footer; for case "123" with importXmi set, the text becomes the sofa text +
	 * "\n\nWatson Question Id: 123\nXMI Location: /proj/XMI/batchA". If no matching sofa is found,
	 * nothing is written and null is returned, and the caller still counts the case as done.
	 */
	private XmiSofa processInputStream(InputStream inputStream, String caseNumber, File txtDest) throws Exception {
		XmiSofa xmiSofa = processXmi(inputStream);
		if (xmiSofa != null ) {
			// we've been able to parse an xmi
			String sofa = xmiSofa.sofaText;
			xmiSofa.sofaText = sofa + "\n\nWatson Question Id: " + caseNumber;
			if (importXmi) xmiSofa.sofaText  = xmiSofa.sofaText + "\nXMI Location: " + xmiDest.getFullPath().toPortableString();
						
			// write to disk
			if (txtDest.isFile()) txtDest.setWritable(true);
			FileWriter txt = new FileWriter(txtDest);
			txt.write(xmiSofa.sofaText);
			txt.close();
			if ( importXmi ) txtDest.setReadOnly();
		}
		return xmiSofa;
		
	}

	private XmiSofa processXmi(InputStream is) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// do not resolve external entities or DTDs from imported files
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document dom = db.parse(is);
		// The tag name is matched literally, including the "cas:" prefix. The first sofa whose
		// sofaID is exactly QUESTION or CANDIDATE wins, and a missing sofaString gives empty text.
		NodeList sofas = dom.getElementsByTagName("cas:Sofa");
		for (int i = 0; i < sofas.getLength(); i++) {
			Element sofa = (Element) sofas.item(i);
			String sofaId = sofa.getAttribute("sofaID");
			if ( sofaId != null && sofaId.matches("QUESTION|CANDIDATE")) {
			  return new XmiSofa(sofaId, sofa.getAttribute("sofaString"));
			}
		}
		return null;
	}

}
