/*
 * Edits which permission holders hold which permissions on one selected permission object. The
 * constructor checks the "modifyobj" right and builds a user tree that shares a property table
 * with this form; createComposite lays out the header, the tree/table sash and the Clear and Apply
 * buttons. setSelectedObject loads an object into the tree. Clearing, selecting and exporting
 * consult isDirty and may ask the user to save first. After a save, import or export, the form
 * drops its object, clears itself with force and notifies update listeners with the previous
 * object; events from the user tree are forwarded the same way.
 */
package com.tallarix.urm.rice.admin.dialogs;

import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.urm.core.admin.IPermissionsAdministration;
import com.tallarix.urm.core.permission.CompletePermissionProperty;
import com.tallarix.urm.core.permission.IPermissionObject;
import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.core.permission.PermissionProperty;
import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.rice.admin.internal.RootNodeInfo;
import com.tallarix.urm.rice.admin.viewer.PermObjPropertyTable;
import com.tallarix.urm.rice.admin.viewer.util.IDirtyStateProvider;
import com.tallarix.urm.rice.admin.viewer.util.IMessageProviderWithUpdate;
import com.tallarix.urm.rice.util.EclipseProgressToURMProgress;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Acts as the dirty-state provider for the tree's elements and as the listener the user tree
 * reports its updates to.
 */
public class PermObjForm extends AbstractUpdatableDialog implements IDirtyStateProvider, IDialogUpdateListener{
    /**
     * Header text used whenever no object is loaded; clear restores it.
     */
    public final static String NO_OBJECT_TEXT = "Permissions For [none]";

    private IPermissionsService permService;
    private IPermissionsAdministration permAdmin;
    private IPermissionObject permObject;
    private PermObjPropertyTable permTable = null;
    private Label objectLabel = null;
    /**
     * Filled by createComposite; empty when the modify right is missing, so clear and
     * setSelectedObject then toggle nothing through it.
     */
    private Control[] controlsToDisable = null;
    private Button exportSettingsButton = null;
    private Button importSettingsButton = null;
    private PermObjFormUserTree userTree;
    private Viewer permissionPropertyViewer = null;
    /**
     * Stays false until createComposite has built the controls; until then setSelectedObject only
     * records the object.
     */
    private boolean partCreated = false;
    /**
     * Computed once in the constructor; it decides whether the editing buttons exist in usable
     * form and whether clear prompts or saveSettings writes.
     */
    private boolean isModifyObjectsAllowed = false;
    /**
     * Import and export both dereference this, so setDeviceRoot must have been called before
     * either button is used.
     */
    private RootNodeInfo deviceRoot = null;

    /*****************************************************************************
     * Constructor
     * 
     * @param permAdmin
     * @param permService
     **************************************************************************/
    public PermObjForm(IPermissionsAdministration permAdmin, IPermissionsService permService){
	this.permService = permService;
	this.permAdmin = permAdmin;

	// The resource checked is the service's primary ID followed by ".admin,permobj", with the
	// action "modifyobj".
	this.isModifyObjectsAllowed = permService.isAllowed(permService.getServicePrimaryID() + ".admin,permobj", "modifyobj");
	this.permTable = new PermObjPropertyTable();
	// The tree gets the same table instance that createComposite later places in the lower sash
	// pane, along with the modify flag.
	userTree = new PermObjFormUserTree(permAdmin, permService, permTable, isModifyObjectsAllowed);
	// Registering here lets dialogUpdated relay the tree's update events to this form's own
	// listeners.
	userTree.addDialogUpdateListener(this);
    }

    /*****************************************************************************
     * Passes the message provider on to the user tree.
     * 
     * @param messageProvider
     *****************************************************************************/
    public void setMessageProvider(IMessageProviderWithUpdate messageProvider){
	this.userTree.setMessageProvider(messageProvider);
    }

    /*****************************************************************************
     * Creates the composite seen on the right side of the Dashboard. This shows
     * the selected users and lists of the permissions assigned to that user for
     * a particular object.
     * 
     * @param parent
     *            The parent composite of this form.
     * @param style
     *            The style to apply to the composite.
     * @return Composite - The composite that this method created.
     **************************************************************************/
    public Composite createComposite(Composite parent, int style){
	Composite dialogTop = new Composite(parent, style);
	// Four equal columns: the header row and the sash each span all four, and the bottom row is a
	// two-column spacer label followed by Clear and Apply in one column each.
	GridLayout gl = new GridLayout(4, true);
	gl.horizontalSpacing = 0;
	gl.verticalSpacing = 0;
	dialogTop.setLayout(gl);

	Composite buttonsAndLabel = new Composite(dialogTop, 0);
	gl = new GridLayout(3, false);
	gl.horizontalSpacing = 0;
	gl.verticalSpacing = 0;
	gl.marginHeight = 0;
	gl.marginWidth = 0;
	buttonsAndLabel.setLayout(gl);

	this.objectLabel = new Label(buttonsAndLabel, 0);
	this.objectLabel.setText(PermObjForm.NO_OBJECT_TEXT);
	// The label grabs the spare horizontal space, which pushes the Import/Export pair to the right
	// edge.
	this.objectLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

	Composite buttonComposite = new Composite(buttonsAndLabel, 0);
	gl = new GridLayout(2, true);
	gl.horizontalSpacing = 0;
	gl.verticalSpacing = 0;
	gl.marginHeight = 0;
	gl.marginWidth = 0;
	buttonComposite.setLayout(gl);

	importSettingsButton = new Button(buttonComposite, SWT.PUSH);
	importSettingsButton.setText("Import");
	importSettingsButton.setToolTipText("Import settings from another device");
	importSettingsButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
		false, false, 1, 1));
	importSettingsButton.addSelectionListener(new SelectionAdapter(){
	    public void widgetSelected(SelectionEvent e){
		// The dialog is parented to whichever shell is active on the event's display.
		showCardSettingsImport(e.display.getActiveShell());
	    }
	});

	exportSettingsButton = new Button(buttonComposite, SWT.PUSH);
	exportSettingsButton.setText("Export");
	exportSettingsButton.setToolTipText("Export settings to another device");
	exportSettingsButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
		false, false, 1, 1));
	exportSettingsButton.addSelectionListener(new SelectionAdapter(){
	    public void widgetSelected(SelectionEvent e){
		showCardSettingsExport(e.display.getActiveShell());
	    }
	});

	buttonComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false,
		1, 1));
	buttonsAndLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4,
		1));

	SashForm dialogContents = new SashForm(dialogTop, SWT.VERTICAL | SWT.BORDER);
	dialogContents.setLayout(new FillLayout());
	dialogContents.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));

	userTree.createControl(dialogContents, SWT.V_SCROLL | SWT.BORDER);
	// The table viewer becomes the lower sash pane; the service's allow-by-default setting is
	// passed to it.
	this.permissionPropertyViewer = permTable.createViewer(dialogContents, SWT.FULL_SELECTION | SWT.BORDER
		| SWT.V_SCROLL, this.permService.isAllowByDefault());
	dialogContents.setWeights(new int[] { 50, 50 });

	Label label = new Label(dialogTop, 0);
	label.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false, 2, 1));

	Button clearButton = new Button(dialogTop, SWT.PUSH);
	clearButton.setText("Clear");
	clearButton.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false, 1, 1));
	clearButton.addSelectionListener(new SelectionAdapter(){
	    public void widgetSelected(SelectionEvent e){
		clear(false);
	    }
	});

	Button applyButton = new Button(dialogTop, SWT.PUSH);
	applyButton.setText("Apply");
	applyButton.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false, 1, 1));
	applyButton.addSelectionListener(new SelectionAdapter(){
	    public void widgetSelected(SelectionEvent e){
		saveSettings();
	    }
	});

	// Without the modify right the four buttons are disabled and hidden and the array stays empty,
	// so later clear or select calls never re-enable them through it.
	if(this.isModifyObjectsAllowed){
	    this.controlsToDisable = new Control[] { applyButton, clearButton,
		    this.exportSettingsButton, this.importSettingsButton };
	}else{
	    this.controlsToDisable = new Control[] {};
	    applyButton.setEnabled(false);
	    applyButton.setVisible(false);
	    clearButton.setEnabled(false);
	    clearButton.setVisible(false);
	    this.exportSettingsButton.setEnabled(false);
	    this.exportSettingsButton.setVisible(false);
	    this.importSettingsButton.setEnabled(false);
	    this.importSettingsButton.setVisible(false);
	}
	// partCreated must be set before this call, otherwise setSelectedObject would only store the
	// object again. Passing true applies the object recorded by earlier calls without a save
	// prompt or the same-object shortcut; a null object just leaves the form cleared.
	partCreated = true;
	this.setSelectedObject(this.permObject, true);

	return dialogTop;
    }

    /***************************************************************************
     * Clears all the information on the permissions form.
     * 
     * @param force If the user should not be prompted for clearing unsaved information
     * @return 0 - if successful, 1 - if cancelled
     **************************************************************************/
    public int clear(boolean force){
	// The prompt is only shown when editing is allowed, force is false and isDirty reports
	// changes. A cancel (1) returns before anything is cleared.
	if(isModifyObjectsAllowed && !force && this.isDirty()){
	    // Ask the current card to save
	    int promptResult = promptForSave();
	    if(promptResult == 1){
		return 1;
	    }
	}

	// The object reference is left untouched here; callers that want to drop it set permObject to
	// null themselves before calling clear(true).
	this.userTree.clear();

	this.objectLabel.setText(PermObjForm.NO_OBJECT_TEXT);
	this.permTable.clear();
	for(Control cont : this.controlsToDisable){
	    cont.setEnabled(false);
	}
	this.permissionPropertyViewer.getControl().setEnabled(false);
	return 0;
    }

    /***************************************************************************
     * Asks the user whether to save the pending changes.
     * 
     * @return 0 - if saved or discarded, 1 - if cancelled
     **************************************************************************/
    public int promptForSave(){
	// The third button, Cancel, is the default.
	MessageDialog dialog = new MessageDialog(objectLabel.getShell(), 
		"Save Changes",
		null, 
		"Would you like to save changes to " + permObject.getDisplayName() + "?", 
		MessageDialog.QUESTION,
		new String[] { "Yes", "No", "Cancel" }, 2);
	int code = dialog.open();
	// Case 0 falls through into case 1, so Yes saves and then returns 0 just like No. Any other
	// code, including one from closing the dialog, counts as cancel.
	switch(code){
	case 0:
	    saveSettings();
	case 1:
	    return 0;
	default:
	    return 1;
	}
    }

    public void setUserRoot(TreeParent root){
	userTree.setUserRoot(root);
    }

    public void setDeviceRoot(RootNodeInfo root){
	this.deviceRoot = root;
    }

    /*****************************************************************************
     * Shows the SettingsExportDialog used to copy this card's permissions
     * (users) to another permission object.
     * 
     * @param parent
     *****************************************************************************/
    public void showCardSettingsExport(Shell parent){
	// Export only goes ahead if the export dialog finds a valid destination under the device root.
	if(!SettingsExportDialog.isAnyValid(this.permObject, this.deviceRoot.getRootNode())){
	    MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "No Destinations Available", "There are no destinations for permissions for " + this.permObject.getDisplayName() + ".");
	    return;
	}
	
	// A cancel stops the export. Yes and No both return 0 and the export continues; with No the
	// unsaved edits stay in the form.
	if(this.isDirty()){
	    int promptResult = promptForSave();
	    if(promptResult != 0){
		return;
	    }
	}
	
	SettingsExportDialog exportDialog = new SettingsExportDialog(parent, this.permObject, deviceRoot);
	if(exportDialog.open() == Window.OK){
	    runSettingsExport(parent, exportDialog.getDestObjects(), exportDialog.isRecursive());
	}
    }

    /**
     * run(true, true, ...) executes the runnable off the UI thread and allows cancelling, which is
     * why every form update inside it goes through asyncExec.
     */
    protected void runSettingsExport(Shell shell, final Collection<IPermissionObject> destObjects, final boolean recursive){
	try{
	    ProgressMonitorDialog pmd = new ProgressMonitorDialog(shell);
	    pmd.run(true, true, new IRunnableWithProgress(){
		@Override
		public void run(IProgressMonitor monitor) throws InvocationTargetException,
			InterruptedException{
		    if(monitor == null){
			monitor = new NullProgressMonitor();
		    }
		    // Each destination is given 100 work units, handed to its copy as a
		    // SubProgressMonitor; for example, three destinations make 300 units in total.
		    monitor.beginTask("Copying permissions", destObjects.size() * 100);
		    Collection<String> updated = new LinkedList<String>();
		    Collection<String> failed = new LinkedList<String>();

		    boolean updateHappened = false;
		    for(IPermissionObject destObj : destObjects){
			// Cancellation is only checked between destinations, so copies that have already
			// finished are kept.
			if(monitor.isCanceled()){
			    break;
			}
			monitor.subTask(((recursive) ? "Recursively exporting" : "Exporting") + " to "
				+ destObj.getDisplayName());
			if(PermObjForm.this.permAdmin.copyPermissions(permObject, destObj, recursive,
				new EclipseProgressToURMProgress(new SubProgressMonitor(monitor, 100)))){
			    updated.add(destObj.getDisplayName());
			    updateHappened = true;
			}else{
			    failed.add(destObj.getDisplayName());
			}
		    }
		    monitor.done();
		    // One successful destination is enough to reset the form, even if others failed.
		    if(updateHappened){
			Display.getDefault().asyncExec(new Runnable(){
			    @Override
			    public void run(){
				// TODO: Show message listing the systems updated successfully
				// TODO: Show message listing which systems failed if there was any

				IPermissionObject obj = permObject;
				// The object is captured and nulled before clear(true), so the form ends up with
				// no selection while listeners still receive the object that was exported from.
				permObject = null;
				clear(true);
				notifyUpdateListeners(obj);
			    }
			});
		    }else{
			// Reached when no copy succeeded, including when the list is empty or the operation
			// was cancelled before the first copy.
			Display.getDefault().asyncExec(new Runnable(){
			    @Override
			    public void run(){
				// Tell the user everything failed
				// TODO: Show message listing which systems failed
				MessageDialog.openError(Display.getCurrent().getActiveShell(), 
					"Permissions Not Copied", 
					"Unable to copy permissions from " + permObject.getDisplayName());
			    }
			});
		    }
		}
	    });
	}catch(InvocationTargetException e){
	    // Anything thrown inside the runnable arrives wrapped; the wrapped exception's text is
	    // what the user sees.
	    MessageDialog.openError(shell, "Error", e.getTargetException().toString());
	}catch(InterruptedException e){
	    // Reports an interruption of the runnable as a cancellation.
	    MessageDialog.openInformation(shell, "Cancelled", e.getMessage());
	}
    }

    public void showCardSettingsImport(Shell parent){
	// Unlike export, import does not ask to save first, and a successful import clears with force,
	// so any unsaved edits are lost.
	if(!SettingsImportDialog.isAnyValid(this.permObject, this.deviceRoot.getRootNode())){
	    MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "No Sources Available", "There are no sources for permissions for " + this.permObject.getDisplayName() + ".");
	    return;
	}
	final IPermissionObject destObj = this.permObject;
	SettingsImportDialog importDialog = new SettingsImportDialog(parent, destObj, this.deviceRoot);
	if(importDialog.open() == Window.OK){
	    runSettingsImport(parent, importDialog.getSourceObj(), importDialog.isRecursive());
	}
    }

    protected void runSettingsImport(Shell shell, final IPermissionObject sourceObj,
	    final boolean recursive){
	try{
	    ProgressMonitorDialog pmd = new ProgressMonitorDialog(shell);
	    pmd.run(true, true, new IRunnableWithProgress(){
		@Override
		public void run(IProgressMonitor monitor) throws InvocationTargetException,
			InterruptedException{
		    // The source's permissions are copied onto the currently loaded object, with the
		    // monitor passed straight through. The result is final so the UI runnable can read it.
		    final boolean result = PermObjForm.this.permAdmin.copyPermissions(sourceObj,
			    permObject, recursive, new EclipseProgressToURMProgress(monitor));
		    Display.getDefault().asyncExec(new Runnable(){
			@Override
			public void run(){
			    // On success the form is reset in the same way as after an export or a save.
			    if(result){
				IPermissionObject obj = permObject;
				permObject = null;
				clear(true);
				notifyUpdateListeners(obj);
			    }else{
				MessageDialog.openError(Display.getCurrent().getActiveShell(), 
					"Permissions Not Copied", 
					"Unable to copy permissions from " + sourceObj.getDisplayName());
			    }
			}
		    });
		}
	    });
	}catch(InvocationTargetException e){
	    MessageDialog.openError(shell, "Error", e.getTargetException().toString());
	}catch(InterruptedException e){
	    MessageDialog.openInformation(shell, "Cancelled", e.getMessage());
	}
    }

    /*****************************************************************************
     * Gets called in response to the "Add User" button being pressed on the
     * permission form.
     * 
     * @param parent
     *****************************************************************************/
    public void showAddUser(Shell parent){
    }

    /**
     * Returns 0 when the object was applied (or only recorded before createComposite), and 1 when
     * it matches the current object or the save prompt was cancelled.
     */
    public int setSelectedObject(IPermissionObject permObj, boolean forceClear){
	if(!partCreated){
	    // This can get called from tree selection events
	    // before the form is created
	    this.permObject = permObj;
	    return 0;
	}
	
	// Objects are compared by identifier, so two different instances with the same ID count as the
	// same selection; forceClear bypasses this check.
	if(!forceClear && permObj != null && this.permObject != null && 
		permObj.getObjectIdentifier().equals(this.permObject.getObjectIdentifier())){
	    // Choosing the same object as is currently chosen
	    return 1;
	}

	if(permObj != null){
	    // The form is cleared first, which may prompt; the new object is installed only when clear
	    // returns 0, otherwise the old object stays loaded.
	    if(this.clear(forceClear) == 0){
		this.permObject = permObj;
		for(Control cont : this.controlsToDisable){
		    cont.setEnabled(true);
		}
		// These two are enabled even without the modify right, but in that case createComposite
		// has already hidden them.
		this.exportSettingsButton.setEnabled(true);
		this.importSettingsButton.setEnabled(true);
		// Handing the object to the tree is what loads its holders and their permissions into the
		// form.
		this.userTree.setSelectedObject(this.permObject);
		this.objectLabel.setText("Permissions For " + permObj.getDisplayName());
	    }else{
		return 1;
	    }
	}else{
	    // Selecting null clears the form and, unless the prompt is cancelled, drops the current
	    // object; a cancel keeps it and returns 1.
	    if(this.clear(forceClear) == 0){
		this.permObject = null;
	    }else{
		return 1;
	    }
	}
	
	return 0;
    }

    public String getSelectedObjectID(){
	// Returns null when no object is loaded.
	if(this.permObject == null){
	    return null;
	}
	return this.permObject.getObjectIdentifier();
    }

    /**
     * Any removed user counts as a change. Otherwise the result is true as soon as one non-null
     * property reports dirty; null entries and properties are skipped. With no removals and all
     * properties clean, the result is false.
     */
    public boolean isDirty(){
	if(this.userTree.getRemovedUsers().length > 0){
	    return true;
	}
	for(Map.Entry<IPermissionHolder, CompletePermissionProperty[]> entry : this.userTree.getUsersWithPermissions()){
	    if(entry == null){
		continue;
	    }
	    for(PermissionProperty prop : entry.getValue()){
		if(prop == null){
		    continue;
		}
		if(prop.isDirty()){
		    return true;
		}
	    }
	}
	return false;
    }

    @Override
    public int isDirty(Object element){
	// Holders are delegated to the tree; every other element reports NOT_DIRTY.
	if(element instanceof IPermissionHolder){
	    return this.userTree.isDirty((IPermissionHolder) element);
	}
	return NOT_DIRTY;
    }

    public int saveSettings(){
	// Returns 0 whether or not anything was written; without the modify right nothing is sent.
	if(!this.isModifyObjectsAllowed){
	    return 0;
	}
	for(IPermissionHolder holder : this.userTree.getRemovedUsers()){
	    if(holder == null){
		continue;
	    }
	    // Removals are sent before updates, and each one uses the loaded object's identifier, so
	    // an object must be loaded whenever removed users are present.
	    this.permAdmin.removePermissions(holder.getHolderID(), this.permObject.getObjectIdentifier(), null);
	}
	for(Map.Entry<IPermissionHolder, CompletePermissionProperty[]> entry : this.userTree.getUsersWithPermissions()){
	    if(entry == null){
		continue;
	    }
	    // The whole property array for every listed holder is sent, not only the properties that
	    // changed.
	    this.permAdmin.updatePermissions(entry.getKey().getHolderID(), entry.getValue(), null);
	    for(PermissionProperty prop : entry.getValue()){
		if(prop == null){
		    continue;
		}
		// Marking each property clean after the update means isDirty no longer counts these
		// instances as changed.
		prop.setClean();
	    }
	}
	// Same reset as after import and export: capture, null, force-clear, then notify with the
	// object that was saved.
	IPermissionObject obj = permObject;
	permObject = null;
	clear(true);
	notifyUpdateListeners(obj);
	return 0;
    }

    @Override
    public void dialogUpdated(Object updatedObject) {
	// Forwards updates from the user tree unchanged to this form's listeners.
	notifyUpdateListeners(updatedObject);
    }
}
