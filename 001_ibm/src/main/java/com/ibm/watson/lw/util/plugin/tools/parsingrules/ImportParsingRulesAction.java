/*
 * Workbench action that lets the user pick entries from the plugin's parsing-rules map and copies
 * each entry's jar, types and documentation resources into a subfolder, named after the entry, of
 * the folder selected in the workbench. selectionChanged must have set the target folder before
 * run uses it. A failure on one entry shows an error dialog, and the loop goes on to the next
 * entry.
 */
package com.ibm.watson.lw.util.plugin.tools.parsingrules;

import com.ibm.watson.lw.util.plugin.LwUtilPlugin;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ListSelectionDialog;

public class ImportParsingRulesAction implements IObjectActionDelegate {

	/**
	 * Target folder, taken from the latest workbench selection.
	 */
	private IFolder folder;

	public ImportParsingRulesAction() {
	}

	@Override
	public void run(IAction action) {
		// activate dialog to select the parsing rules
		ListSelectionDialog dialog = new ListSelectionDialog(
				PlatformUI.getWorkbench().getDisplay().getActiveShell(),
				LwUtilPlugin.getParsingRules().keySet(), new ArrayContentProvider(),
				new LabelProvider(), "Select parsing rules");
		dialog.open();
		// getResult is null when the dialog is cancelled, in which case nothing is imported or
		// refreshed.
		Object[] result = dialog.getResult();
		if (result != null) {
			// import the selected parsing rules
			for (Object rule : result) {
				// The dialog lists the map's keys, so each selected object is a key used to look
				// up its ParsingRules.
				ParsingRules pr = (ParsingRules) LwUtilPlugin.getParsingRules().get(rule);
				try {
					IFolder dest = folder.getFolder(pr.getName());
					if( ! dest.exists()) {
						dest.create(true, true, null);
					}
					LwUtilPlugin.importResource(pr.getJar(), dest);
					LwUtilPlugin.importResource(pr.getTypes(), dest);
					LwUtilPlugin.importResource(pr.getDocumentation(), dest);
				} catch (Exception e) {
					ErrorDialog.openError(null, "Import Parsing Rules",
							e.getLocalizedMessage(), new Status(IStatus.ERROR, LwUtilPlugin.getDefault().getBundle().getSymbolicName(), e.getLocalizedMessage(), e));
				}
			}
			try {
				// Refreshes the folder and its direct children, the subfolders named after the
				// imported entries.
				folder.refreshLocal(IResource.DEPTH_ONE, null);
			} catch (CoreException e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection sel) {
		// Assumes a structured selection whose first element is an IFolder; this is the folder
		// used by the next run.
		folder = (IFolder) ((StructuredSelection) sel).getFirstElement();
	}

	@Override
	public void setActivePart(IAction action, IWorkbenchPart part) {
	}

}
