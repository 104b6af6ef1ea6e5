/*
 * Context-menu action that copies chosen annotators' files into the selected workspace folder.
 * selectionChanged records the folder, and run relies on it. run lists the names from the
 * activator's annotator map and lets the user choose some. For each chosen name it creates a
 * subfolder named after the annotator, then imports that annotator's descriptor, documentation and
 * resources into it. The folder is then refreshed so the new files appear in the workspace.
 */
package com.ibm.watson.lw.util.plugin.tools.annotators;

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

public class ImportAnnotatorConfiguration implements IObjectActionDelegate {

	private IFolder folder;

	public ImportAnnotatorConfiguration() {
		
	}

	
	@Override
	public void run(IAction action) {
		ListSelectionDialog lsd = new ListSelectionDialog(PlatformUI.getWorkbench().getDisplay().getActiveShell(),
				LwUtilPlugin.getAnnotators().keySet(),
				new ArrayContentProvider(),
				new LabelProvider(),
				"Select annotators"
				);

		lsd.open();
		// getResult is null when the dialog is cancelled, and in that case nothing is imported or
		// refreshed.
		Object[] selected = lsd.getResult();
		if(selected != null) {
			for(Object name : selected) {
				Annotator annotator = LwUtilPlugin.getAnnotators().get(name);
				IFolder dest = folder.getFolder(annotator.getName());
				// If one import throws, the remaining files of that annotator are skipped, but
				// files already copied stay and the next annotator is still processed.
				try {
					if(!dest.exists())
						dest.create(true  /*resource is local and natively out of sync with the file system*/,
								true  /*contents of local resource to be overwritten*/,
								null/*monitor*/);
					LwUtilPlugin.importResource(annotator.getDescriptor(), dest);
					LwUtilPlugin.importResource(annotator.getDocumentation(), dest);
					for(String resource : annotator.getResources())
						LwUtilPlugin.importResource(resource, dest);
				} catch(Exception e) {
					ErrorDialog.openError(null,"Import Annotator",e.getLocalizedMessage(),new Status(IStatus.ERROR,LwUtilPlugin.getDefault().getBundle().getSymbolicName(),e.getLocalizedMessage(),e));
				}
			}
			try {
				// A depth of one is enough here because only the new subfolders sit directly under
				// this folder.
				folder.refreshLocal(IResource.DEPTH_ONE, null);
			} catch (CoreException ce) {
				ce.printStackTrace();
			}
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		// The cast expects a structured selection whose first element is a folder.
		StructuredSelection ss = (StructuredSelection) selection;
		folder = (IFolder) ss.getFirstElement();
	}

	@Override
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
	}

}
