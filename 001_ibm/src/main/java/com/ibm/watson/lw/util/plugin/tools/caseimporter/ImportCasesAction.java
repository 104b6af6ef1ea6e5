/*
 * Context-menu action that opens an ImportCasesDialog for the selected folder and, on OK,
 * schedules a CaseImporterJob with the dialog's source directory, destination folder and import
 * and overwrite flags. selectionChanged supplies the folder and setActivePart supplies the shell,
 * and run uses both.
 */
package com.ibm.watson.lw.util.plugin.tools.caseimporter;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public class ImportCasesAction implements IObjectActionDelegate {

	private IFolder folder;
	private Shell shell;

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action) {
		ImportCasesDialog dischargedDialog = new ImportCasesDialog(shell, folder);

		if (dischargedDialog.open() == Window.OK) {
			Job job = new CaseImporterJob(dischargedDialog.getSrcDir(), dischargedDialog.getDestDir(), dischargedDialog.isImportXmi(), dischargedDialog.isOverwrite());
			// Marks the job as started by the user, so the workbench shows its progress to them.
			job.setUser(true);
			job.schedule();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action
	 * .IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		// The cast expects a structured selection whose first element is a folder.
		StructuredSelection ss = (StructuredSelection) selection;
		this.folder = (IFolder) ss.getFirstElement();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.IObjectActionDelegate#setActivePart(org.eclipse.jface
	 * .action.IAction, org.eclipse.ui.IWorkbenchPart)
	 */
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		// The dialog is parented to the shell of the window that holds the active part.
		this.shell = targetPart.getSite().getWorkbenchWindow().getShell();
	}

}
