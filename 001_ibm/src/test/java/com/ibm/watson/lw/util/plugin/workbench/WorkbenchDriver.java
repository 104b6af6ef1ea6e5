/*
 * A workbench startup hook that drives the real UI only when the lw.driver.report system property
 * names a file. It selects a workspace folder, runs context-menu actions, fills in their dialogs,
 * waits for the import job, runs the XMI loader on the imported case texts and then closes the
 * workbench. All UI work goes through display.syncExec, because earlyStartup runs outside the UI
 * thread. Every step appends a line to report, which is written to the named file even when a step
 * throws, so the caller reads results and failures from one file.
 */
package com.ibm.watson.lw.util.plugin.workbench;

import com.ibm.watson.langware.annotators.XmiLoaderAE;
import com.ibm.watson.lw.util.plugin.LwUtilPlugin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.uima.UIMAFramework;
import org.apache.uima.analysis_engine.AnalysisEngine;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.text.AnnotationFS;
import org.apache.uima.resource.ResourceManager;
import org.apache.uima.util.XMLInputSource;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ISetSelectionTarget;

/**
 * Runs inside the workbench (fragment of the plug-in, started by workbench/start.py --drive): selects
 * the folder proj/imports in the Project Explorer, runs the four actions from its context menu,
 * answers their dialogs, loads the three imported cases with XmiLoaderAE, writes the report named by
 * -Dlw.driver.report and closes the workbench.
 */
public class WorkbenchDriver implements IStartup {

	/**
	 * Menu labels, matched by prefix; WorkbenchIT also looks for each of them in the menu line of
	 * the report.
	 */
	static final String[] ACTIONS = { "Import Watson Cases...", "Import Dictionaries...",
			"Import Parsing Rules...", "Import Annotator Configuration..." };

	/**
	 * Report lines in the order the steps happen. WorkbenchIT reads the first line as the plug-in
	 * state and the third as the menu labels.
	 */
	final List<String> report = new ArrayList<String>();
	/**
	 * Set in earlyStartup before drive runs; every UI call goes through it.
	 */
	Display display;

	@Override
	public void earlyStartup() {
		String out = System.getProperty("lw.driver.report");
		// Without the property, ordinary workbench starts are left untouched.
		if (out == null)
			return;
		display = PlatformUI.getWorkbench().getDisplay();
		try {
			drive();
		} catch (Throwable t) {
			StringWriter w = new StringWriter();
			t.printStackTrace(new PrintWriter(w));
			// A failure becomes a report line with its stack trace instead of preventing the
			// report from being written.
			report.add("failed " + w);
		}
		try {
			Files.write(Paths.get(out), report);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Closing is queued to the UI thread and happens only after the report file has been
		// written.
		display.asyncExec(() -> PlatformUI.getWorkbench().close());
	}

	void drive() throws Exception {
		// First report line: whether the plug-in is active, plus the keys of its annotator,
		// parsing-rule and dictionary registries.
		report.add("active " + (LwUtilPlugin.getDefault() != null) + " annotators " + LwUtilPlugin.getAnnotators().keySet()
				+ " parsingrules " + LwUtilPlugin.getParsingRules().keySet() + " dictionaries " + LwUtilPlugin.getDictionaries().keySet());
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("proj");
		// The project and folder are created only when missing, so a reused workspace also works.
		if (!project.exists())
			project.create(null);
		project.open(null);
		IFolder folder = project.getFolder("imports");
		if (!folder.exists())
			folder.create(true, true, null);

		String experiment = System.getProperty("lw.driver.experiment");
		run(folder, ACTIONS[0], shell -> {
			List<Text> texts = new ArrayList<Text>();
			collect(shell, Text.class, texts);
			// Read-only fields are dropped, so the first editable field takes the experiment path
			// and the second the collection name.
			texts.removeIf(t -> (t.getStyle() & SWT.READ_ONLY) != 0);
			texts.get(0).setText(experiment);
			texts.get(1).setText("coll");
			// Import XMI is checked so the cases' XMI is stored for the loads at the end.
			button(shell, "Import XMI").setSelection(true);
			press(shell, "OK");
		});
		// The import runs as a background job; joining it makes sure the case files exist before
		// the next actions and the loads. find(null) returns every job.
		for (Job job : Job.getJobManager().find(null))
			if (job.getName().equals("Import Watson Experiments"))
				job.join();
		// The other three dialogs are answered by selecting all entries and confirming.
		for (int i = 1; i < ACTIONS.length; i++)
			run(folder, ACTIONS[i], shell -> {
				press(shell, "Select All");
				press(shell, "OK");
			});

		// The cases are read from imports/coll, the collection named in the first dialog.
		for (String name : new String[] { "QID_Q1001.txt", "QID_Q1002.txt", "QID_Q1003.txt" })
			load(folder.getFolder("coll").getFile(name).getLocation().toFile().toPath());
	}

	/** Opens the folder's context menu in the Project Explorer and runs the item labelled label. */
	void run(IFolder folder, String label, Consumer<Shell> answer) {
		// syncExec blocks this thread until the UI thread has run the whole block.
		display.syncExec(() -> {
			try {
				IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
						.showView("org.eclipse.ui.navigator.ProjectExplorer");
				// Pending UI events are drained so the view is ready before anything is selected
				// in it.
				while (display.readAndDispatch())
					;
				((ISetSelectionTarget) view).selectReveal(new StructuredSelection(folder));
				Viewer viewer = (Viewer) view.getSite().getSelectionProvider();
				report.add("selected " + viewer.getSelection());
				Menu menu = viewer.getControl().getMenu();
				// Firing Show lets the menu fill in its items before they are read.
				menu.notifyListeners(SWT.Show, new Event());
				List<String> labels = new ArrayList<String>();
				MenuItem item = null;
				for (MenuItem i : menu.getItems()) {
					labels.add(i.getText());
					// The last item whose text starts with the label is the one chosen.
					if (i.getText().startsWith(label))
						item = i;
				}
				report.add("menu " + labels);
				// A missing item leaves only the menu line, and without a "ran" line the caller
				// sees the action as not run.
				if (item == null)
					return;
				// done[0] means the menu item's handler has returned and done[1] that the dialog
				// has been answered. The arrays let the lambda change these flags, and watch lets
				// the timer runnable reschedule itself.
				boolean[] done = { false, false };
				Runnable[] watch = new Runnable[1];
				// The item's handler opens a modal dialog and blocks in its event loop, so the
				// answers come from this timer, which looks for visible dialog shells every 500
				// ms.
				watch[0] = () -> {
					for (Shell s : display.getShells()) {
						if (!s.isVisible() || !(s.getData() instanceof Dialog))
							continue;
						// Error dialogs are recorded and dismissed each time they appear; other
						// dialogs receive the answer only once.
						if (s.getData() instanceof ErrorDialog) {
							report.add("error dialog " + label);
							press(s, "OK");
						} else if (!done[1]) {
							done[1] = true;
							answer.accept(s);
						}
					}
					// Polling stops once the handler has returned.
					if (!done[0])
						display.timerExec(500, watch[0]);
				};
				display.timerExec(500, watch[0]);
				// Runs the action on the UI thread; the call returns only after its dialogs have
				// closed.
				item.notifyListeners(SWT.Selection, new Event());
				done[0] = true;
				menu.notifyListeners(SWT.Hide, new Event());
				report.add("ran " + label);
			} catch (Exception e) {
				report.add("failed " + label + " " + e);
			}
		});
	}

	/** The case text through XmiLoaderAE in dev mode: the annotations it copied from the case XMI. */
	void load(java.nio.file.Path txt) throws Exception {
		// The descriptor comes from the plug-in bundle rather than the classpath.
		AnalysisEngineDescription d = UIMAFramework.getXMLParser().parseAnalysisEngineDescription(
				new XMLInputSource(LwUtilPlugin.getDefault().getBundle().getEntry("desc/XmiLoaderAE.xml")));
		d.getAnalysisEngineMetaData().getConfigurationParameterSettings().setParameterValue("isDevMode", true);
		ResourceManager rm = UIMAFramework.newDefaultResourceManager();
		// The plug-in's class loader lets UIMA find the annotator class inside the bundle.
		rm.setExtensionClassLoader(XmiLoaderAE.class.getClassLoader(), true);
		AnalysisEngine ae = UIMAFramework.produceAnalysisEngine(d, rm, null);
		CAS cas = ae.newCAS();
		cas.setDocumentText(new String(Files.readAllBytes(txt)));
		ae.process(cas);
		List<String> found = new ArrayList<String>();
		// Each annotation is reported as its short type name and covered text, in index order.
		for (AnnotationFS a : cas.getAnnotationIndex())
			found.add(a.getType().getShortName() + " " + a.getCoveredText());
		report.add("loaded " + txt.getFileName() + " " + found);
	}

	/**
	 * Walks depth-first over c and its descendants, c first.
	 */
	static <T> void collect(Control c, Class<T> type, List<T> out) {
		if (type.isInstance(c))
			out.add(type.cast(c));
		if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren())
				collect(child, type, out);
	}

	static Button button(Shell shell, String text) {
		List<Button> buttons = new ArrayList<Button>();
		collect(shell, Button.class, buttons);
		// Mnemonic markers are stripped before comparing, so "&OK" matches "OK".
		for (Button b : buttons)
			if (b.getText().replace("&", "").equals(text))
				return b;
		// Throws when no button matches.
		throw new IllegalStateException("no button " + text);
	}

	static void press(Shell shell, String text) {
		// A Selection event is sent straight to the button, as a click would send it.
		button(shell, text).notifyListeners(SWT.Selection, new Event());
	}
}
