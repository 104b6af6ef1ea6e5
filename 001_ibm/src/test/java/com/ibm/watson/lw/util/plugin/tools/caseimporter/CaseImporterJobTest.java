/*
 * Runs CaseImporterJob against a copy of samples/experiment and checks the files it writes.
 * Eclipse workspace folders are dynamic proxies that map a workspace path onto a temporary
 * directory, so the job's writes land in plain files the assertions can read. A monitor subclass
 * records task names, which is where the job reports a case that failed to import.
 */
package com.ibm.watson.lw.util.plugin.tools.caseimporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The case importer on the sample experiment folder; the workspace folders are plain directories. */
public class CaseImporterJobTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A workspace resource at fullPath ("/proj/a/b") whose location is root + fullPath. */
	static Object resource(Class<?> type, String fullPath, File root) {
		// Only the calls listed below are answered, and every other method returns null. For
		// example, "/proj/cases/coll" gives the name "coll", the location root/proj/cases/coll and
		// the project "/proj", which is the text up to the second slash.
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, m, args) -> {
			switch (m.getName()) {
			case "getName": return fullPath.substring(fullPath.lastIndexOf('/') + 1);
			case "getFullPath": return new Path(fullPath);
			case "getLocation": return new Path(new File(root, fullPath).getAbsolutePath());
			// Child folders are built on demand, so any name resolves, whether or not the
			// directory exists.
			case "getFolder": return resource(IFolder.class, fullPath + "/" + args[0], root);
			case "getProject": return resource(IProject.class, fullPath.substring(0, fullPath.indexOf('/', 1)), root);
			default: return null;
			}
		});
	}

	static class Monitor extends NullProgressMonitor {
		/**
		 * Task names, in the order they were set.
		 */
		List<String> tasks = new ArrayList<String>();
		@Override
		public void setTaskName(String name) { tasks.add(name); }
	}

	File experiment() throws Exception {
		File src = tmp.newFolder("experiment");
		FileUtils.copyDirectory(new File("samples/experiment"), src);
		// The bytes of a parsable case, reused as the content of the zipped case Q1004.
		byte[] candidate = Files.readAllBytes(new File(src, "Q1002.xmi").toPath());
		// An upper-case .ZIP beside the sample's Q1003.XMI, and an XMI that does not parse.
		try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(new File(src, "Q1004.ZIP").toPath()))) {
			z.putNextEntry(new ZipEntry("Q1004.xmi"));
			z.write(candidate);
		}
		// Q1005 cannot be parsed, so it must cause the single error message.
		Files.write(new File(src, "Q1005.xmi").toPath(), "not xmi".getBytes());
		return src;
	}

	@Test
	public void importsZippedAndPlainCasesWithTheirXmi() throws Exception {
		File ws = tmp.newFolder("ws");
		Monitor monitor = new Monitor();
		// The third constructor argument turns XMI import on, as the second test, which passes
		// false, shows.
		new CaseImporterJob(experiment(), (IFolder) resource(IFolder.class, "/proj/cases/coll", ws), true, false).run(monitor);

		File txt = new File(ws, "proj/cases/coll");
		// Each case text is followed by a blank line, its question id and, when XMI is imported,
		// the workspace path of the collection's XMI folder.
		assertEquals("A 60 year old woman with no history of diabetes. What is the next step?"
				+ "\n\nWatson Question Id: Q1001\nXMI Location: /proj/XMI/coll", read(new File(txt, "QID_Q1001.txt")));
		assertEquals("Follow-up scan in three months. Patient denies diabetes."
				+ "\n\nWatson Question Id: Q1002\nXMI Location: /proj/XMI/coll", read(new File(txt, "QID_Q1002.txt")));
		// Imported texts are written without owner write permission.
		assertFalse(Files.getPosixFilePermissions(new File(txt, "QID_Q1001.txt").toPath()).contains(PosixFilePermission.OWNER_WRITE));
		assertTrue(new File(txt, "QID_Q1003.txt").isFile());
		assertTrue(new File(txt, "QID_Q1004.txt").isFile());
		assertFalse(new File(txt, "QID_Q1005.txt").exists());
		// Only Q1005 fails, and its failure leaves no text file behind.
		assertEquals(1, monitor.tasks.size());
		assertTrue(monitor.tasks.get(0), monitor.tasks.get(0).startsWith("Error occurred importing case Q1005: "));

		File xmi = new File(ws, "proj/XMI/coll");
		// Each case is stored as XmiLoaderAE reads it: <case>.zip holding <case>.xmi.
		for (String c : new String[] { "Q1001", "Q1002", "Q1003", "Q1004" })
			try (ZipFile z = new ZipFile(new File(xmi, c + ".zip"))) {
				assertTrue(c, new String(z.getInputStream(z.getEntry(c + ".xmi")).readAllBytes()).contains("<cas:Sofa "));
			}
	}

	@Test
	public void withoutXmiImportAnExistingCaseIsKept() throws Exception {
		File ws = tmp.newFolder("ws");
		File txt = new File(ws, "proj/cases/coll");
		txt.mkdirs();
		Files.write(new File(txt, "QID_Q1001.txt").toPath(), "kept".getBytes());
		new CaseImporterJob(experiment(), (IFolder) resource(IFolder.class, "/proj/cases/coll", ws), false, false).run(new Monitor());

		// An existing case file is not overwritten. Without XMI import the new texts have no XMI
		// Location line and no XMI folder is created.
		assertEquals("kept", read(new File(txt, "QID_Q1001.txt")));
		assertEquals("Follow-up scan in three months. Patient denies diabetes.\n\nWatson Question Id: Q1002", read(new File(txt, "QID_Q1002.txt")));
		assertFalse(new File(ws, "proj/XMI").exists());
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}
}
