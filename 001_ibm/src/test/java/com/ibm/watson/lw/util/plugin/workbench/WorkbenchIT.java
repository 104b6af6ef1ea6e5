/*
 * Launches the workbench through workbench/start.py with --drive, so WorkbenchDriver runs inside
 * it, and waits for it to exit. It then checks the driver's report and the files the four actions
 * wrote into a new workspace. Any failure inside the workbench appears as a report line, so the
 * assertions print the whole report as their message.
 */
package com.ibm.watson.lw.util.plugin.workbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * The README's workbench (workbench/start.py) under Xvfb with the driver fragment: the plug-in is
 * active, a folder's context menu holds the four actions and each imports into the workspace.
 */
public class WorkbenchIT {

	@Test
	public void theFourFolderActionsImportIntoTheWorkspace() throws Exception {
		File report = new File("target/workbench-report.txt");
		File ws = new File("target/workbench-ws");
		// The old workspace and report are deleted so results from an earlier run cannot make the
		// test pass.
		FileUtils.deleteDirectory(ws);
		report.delete();
		Process p = new ProcessBuilder("python3", "workbench/start.py", "--drive", report.getPath(), "--data", ws.getPath())
				.inheritIO().start();
		// Allows up to ten minutes for the workbench to start, drive the actions and close itself.
		assertTrue("workbench still running", p.waitFor(10, TimeUnit.MINUTES));
		assertEquals(0, p.exitValue());

		List<String> lines = Files.readAllLines(report.toPath());
		String all = String.join("\n", lines);
		// The first line lists the plug-in's registries, each expected to hold one sample entry.
		assertEquals("active true annotators [SectionAnnotator] parsingrules [SampleRules] dictionaries [SampleDictionary]", lines.get(0));
		for (String action : WorkbenchDriver.ACTIONS) {
			// The third line is the menu listing taken when the first action ran.
			assertTrue(all, lines.get(2).contains(action));
			assertTrue(all, lines.contains("ran " + action));
		}
		// No action threw and no error dialog appeared.
		assertTrue(all, !all.contains("failed") && !all.contains("error dialog"));

		File imports = new File(ws, "proj/imports");
		assertEquals("A 60 year old woman with no history of diabetes. What is the next step?"
				+ "\n\nWatson Question Id: Q1001\nXMI Location: /proj/XMI/coll", read(new File(imports, "coll/QID_Q1001.txt")));
		assertTrue(new File(imports, "coll/QID_Q1002.txt").isFile());
		assertTrue(new File(ws, "proj/XMI/coll/Q1001.zip").isFile());
		assertTrue(new File(ws, "proj/XMI/coll/Q1002.zip").isFile());
		// The other three actions copy each sample's files into a folder under imports named after
		// that sample.
		for (String f : new String[] { "SampleDictionary/comorbidities.dic", "SampleDictionary/SampleDictionary.txt",
				"SampleRules/sample-rules.jar", "SampleRules/SampleRules.txt", "SectionAnnotator/SectionAnnotator.xml",
				"SectionAnnotator/SectionAnnotator.txt", "SectionAnnotator/LangwareTypeSystem.xml" })
			assertTrue(f, new File(imports, f).isFile());

		// XmiLoaderAE in the workbench finds the case XMI through the workspace (QUESTION and CANDIDATE views,
		// and the upper-case Q1003.XMI).
		assertTrue(all, all.contains("loaded QID_Q1001.txt [DocumentAnnotation A 60 year old woman with no history of diabetes. What is the next step?, "
				+ "SentenceAnnotation A 60 year old woman with no history of diabetes., Comorbidities diabetes]"));
		assertTrue(all, all.contains("loaded QID_Q1002.txt [DocumentAnnotation Follow-up scan in three months. Patient denies diabetes., "
				+ "SentenceAnnotation Follow-up scan in three months., Comorbidities diabetes]"));
		assertTrue(all, all.contains("loaded QID_Q1003.txt [DocumentAnnotation A 72 year old man with a history of diabetes. Is surgery an option?, "
				+ "SentenceAnnotation A 72 year old man with a history of diabetes., Comorbidities diabetes]"));
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}
}
