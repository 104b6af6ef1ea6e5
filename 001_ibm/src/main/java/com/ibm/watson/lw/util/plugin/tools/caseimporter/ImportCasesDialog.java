/*
 * Shows a modal dialog that asks for an experiment source directory, a collection name and two
 * options, then turns them into a source File and a destination folder under the IFolder given to
 * the constructor. createDialogArea builds the form and fills it from the last directory stored in
 * the plugin's dialog settings. The Browse button updates that stored directory and derives a
 * collection name from it. The OK button runs isValidInput and calls okPressed only when it
 * passes, and okPressed copies the widget values into fields through saveInput before the dialog
 * closes. Callers read the results through getSrcDir, getDestDir, isOverwrite and isImportXmi
 * after open returns.
 */
package com.ibm.watson.lw.util.plugin.tools.caseimporter;

import com.ibm.watson.lw.util.plugin.LwUtilPlugin;

import java.io.File;
import java.io.FileFilter;

import org.eclipse.core.resources.IFolder;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ImportCasesDialog extends TitleAreaDialog {
	/**
	 * Name of the dialog-settings section in which the last chosen source directory is kept under
	 * the key "srcDir".
	 */
	private static final String MY_DIALOG_SETTINGS = "ImportCasesDialog";

	private Text srcDirText;

	private Text collectionNameText;
	
	/**
	 * Parent folder given by the caller; destDir is the child of it named after the collection.
	 */
	private IFolder destination;
	
	/**
	 * Resolved source directory, set only by saveInput, so it stays null unless OK was accepted.
	 */
	private File srcDir;

	private IFolder destDir;

	private boolean overwrite;

	private Button overwriteButton;

	private Button importXmiButton;

	private boolean importXmi;
	
	public ImportCasesDialog(Shell parentShell, IFolder folder ) {
		super(parentShell);
		destination = folder;
	}
	
	public void create() {
		super.create();
		setTitle("Watson Case Importer");
		setMessage("Import cases from Watson experiments into ICA Studio",
				IMessageProvider.INFORMATION);
	}

	protected Control createDialogArea(Composite parentComposite) {
		// create the top level composite for the dialog area
		Composite parent = new Composite(parentComposite, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.makeColumnsEqualWidth = false;
		parent.setLayout(layout);
		
		// the text field for the experiment directory and browse button
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = false;
		gridData.horizontalAlignment = GridData.FILL;
		Label label1 = new Label(parent, SWT.NONE);
		label1.setText("Experiment");
		label1.setLayoutData(gridData);
		
		gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.minimumWidth = 400;
		srcDirText = new Text(parent, SWT.BORDER);
		// On first use nothing is stored, so initial is null and both text fields start empty.
		String initial = getDialogBoundsSettings().get("srcDir");
		if( initial != null ) {
			srcDirText.setText(initial);
		}
		srcDirText.setLayoutData(gridData);
		srcDirText.setToolTipText("Enter location of experiment root directory containing either xmi files, answers directory, or answers zip files.");
		
		final DirectoryDialog dirDialog = new DirectoryDialog(getShell());
		dirDialog.setText("Select experiment directory to import");

		Button browseButton = createButton(parent, 1024, "Browse ...", false);
		browseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The chooser opens at the path typed so far. If the user cancels, open returns
				// null and nothing changes. A chosen path is stored for the next opening, and the
				// collection name is recomputed from it, replacing any name the user typed.
				dirDialog.setFilterPath(srcDirText.getText());
				String dir = dirDialog.open();
				if (dir != null) {
					srcDirText.setText(dir);
					getDialogBoundsSettings().put("srcDir", srcDirText.getText());
					collectionNameText.setText(getCollectionName(srcDirText.getText()));
				}
			}
		});

		gridData = new GridData();
		gridData.grabExcessHorizontalSpace = false;
		gridData.horizontalAlignment = GridData.BEGINNING;
		browseButton.setLayoutData(gridData);

		// the text field for the collection name
		gridData = new GridData();
		gridData.grabExcessHorizontalSpace = false;
		gridData.horizontalAlignment = GridData.FILL;
		Label label2 = new Label(parent, SWT.NONE);
		label2.setText("Collection name");
		label2.setLayoutData(gridData);

		gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		collectionNameText = new Text(parent, SWT.BORDER);
		if( initial != null ) {
			collectionNameText.setText(getCollectionName(initial));
		}
		
		collectionNameText.setLayoutData(gridData);
		collectionNameText.setToolTipText("Enter name for document collection");
		
		gridData = new GridData();
		gridData.grabExcessHorizontalSpace = false;
		gridData.horizontalAlignment = GridData.FILL;
		// createButton adds a column to this grid, as createOkButton does on its first line. The
		// blank label therefore fills the cell beside the collection name field, so the check
		// boxes start on a new row.
		Label blank = new Label(parent, SWT.NONE);
		blank.setLayoutData(gridData);

		
		overwriteButton = new Button(parent, SWT.CHECK);
		overwriteButton.setText("Overwrite");
		overwriteButton.setToolTipText("Overwrite any pre-existing files");
		// Overwrite is on by default, while importXmi is off.
		overwriteButton.setSelection(true);
		gridData = new GridData();
		gridData.horizontalSpan=2;
		gridData.horizontalAlignment = GridData.BEGINNING;
		overwriteButton.setLayoutData(gridData);
		
		importXmiButton = new Button(parent, SWT.CHECK);
		importXmiButton.setText("Import XMI");
		importXmiButton.setToolTipText("Also import XMI files to <project>/XMI/<collection name>");
		importXmiButton.setSelection(false);
		gridData = new GridData();
		gridData.horizontalSpan=2;
		gridData.horizontalAlignment = GridData.BEGINNING;
		importXmiButton.setLayoutData(gridData);
		
		return parent;
	}

	/**
	 * A directory whose name ends in "answers" (in any case) takes its parent's name. For example,
	 * "/exp/run1/answers" gives "run1", and "/exp/run1" also gives "run1".
	 */
	protected String getCollectionName(String text) {
		File dir = new File(text);
		if( dir.getName().toLowerCase().endsWith("answers")) {
			return dir.getParentFile().getName();
		} else {
			return dir.getName();
		}
	}

	protected void createButtonsForButtonBar(Composite parent) {
		// The OK button is built by createOkButton rather than createButton so that its listener
		// can gate closing on validation.
		createOkButton(parent, OK, IDialogConstants.OK_LABEL, true);

		Button cancelButton = createButton(parent, CANCEL,
				IDialogConstants.CANCEL_LABEL, false);
		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				setReturnCode(CANCEL);
				close();
			}
		});

	}
	
	/**
	 * Mirrors the standard button creation: it adds a column to the button bar grid, stores the id
	 * in the button's data and sets the dialog font. Its listener calls okPressed only when
	 * isValidInput returns true, so invalid input leaves the dialog open with an error message in
	 * the title area.
	 */
	protected Button createOkButton(Composite parent, int id, String label,
		      boolean defaultButton) {
	    ((GridLayout) parent.getLayout()).numColumns++;
	    Button button = new Button(parent, SWT.PUSH);
	    button.setText(label);
	    button.setFont(JFaceResources.getDialogFont());
	    button.setData(new Integer(id));
	    button.addSelectionListener(new SelectionAdapter() {
	      public void widgetSelected(SelectionEvent event) {
	        if( isValidInput()) {
	        	okPressed();
	        }
	      }
	    });
	    if (defaultButton) {
	      Shell shell = parent.getShell();
	      if (shell != null) {
	        shell.setDefaultButton(button);
	      }
	    }
	    setButtonLayoutData(button);
	    return button;
	  }

	/**
	 * Every check runs, and each failure overwrites the error message, so the last failing check
	 * is the one shown. For example, an empty path together with an empty name shows the
	 * collection-name message.
	 */
	private boolean isValidInput() {
		boolean valid = true;
		if (srcDirText.getText().length() == 0) {
			setErrorMessage("Please select a valid experiment directory.");
			valid = false;
		}
		File dir = new File(srcDirText.getText());
		// Same resolution as saveInput: a directory not named "...answers" that holds no .xmi
		// files is replaced by its "answers" subdirectory, and that subdirectory must then exist.
		if( ! dir.getName().toLowerCase().endsWith("answers")) {
			File[] xmis = dir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					return file.getName().toLowerCase().endsWith(".xmi");
				}
			});
			// listFiles returns null when the path does not exist or is not a directory. The
			// fallback "answers" child then fails the isDirectory test below.
			if( xmis == null || xmis.length == 0 ) {
				dir = new File(dir,"answers");
			}
		}
		
		if( ! dir.isDirectory()) {
			setErrorMessage("Please select a valid experiment directory.");
			valid = false;
		}

		if (collectionNameText.getText().length() == 0) {
			setErrorMessage("Please enter a valid collection name.");
			valid = false;
		}

		return valid;
	}

	protected boolean isResizable() {
		return true;
	}

	// save content of the Text fields because they get disposed
	// as soon as the Dialog closes
	private void saveInput() {
		// Repeats the rule from isValidInput, so srcDir is the same directory that validation
		// accepted.
		File dir = new File(srcDirText.getText());
		if( ! dir.getName().toLowerCase().endsWith("answers")) {
			File[] xmis = dir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					return file.getName().toLowerCase().endsWith(".xmi");
				}
			});
			if( xmis.length == 0 ) {
				dir = new File(dir,"answers");
			}
		}
		this.srcDir = dir;
		String collectionName = collectionNameText.getText();
		// Only a handle is made here; the folder is not created.
		this.destDir = destination.getFolder(collectionName);
		this.overwrite = overwriteButton.getSelection();
		this.importXmi = importXmiButton.getSelection();
	}

	protected void okPressed() {
		// Must come before super.okPressed, which closes the dialog and disposes the Text and
		// Button widgets read by saveInput.
		saveInput();
		super.okPressed();
	}

	public IFolder getDestDir() {
		return destDir;
	}
	
	public File getSrcDir() {
		return srcDir;
	}
	
	public boolean isOverwrite() {
		return overwrite;
	}

	public boolean isImportXmi() {
		return importXmi;
	}
	
	public boolean isHelpAvailable() {
		return false;
	}
	
	/**
	 * JFace also uses this section to remember the dialog's size and position, so the bounds and
	 * the stored srcDir share one section, which is created on first use.
	 */
	protected IDialogSettings getDialogBoundsSettings() {
		IDialogSettings settings = LwUtilPlugin.getDefault().getDialogSettings();
		IDialogSettings section = settings.getSection(MY_DIALOG_SETTINGS);
		if (section == null) {
			section = settings.addNewSection(MY_DIALOG_SETTINGS);
		}
		return section;
	}
	
}
