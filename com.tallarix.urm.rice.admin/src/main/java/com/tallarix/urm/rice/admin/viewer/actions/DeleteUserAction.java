/*
 * Deletes the selected users and roles, or only their settings when profile data is read-only, as
 * a progress-showing action over a structured viewer. setSelection collects holders from the
 * viewer's holder nodes and sets the enablement and a label that depends on the mix of users and
 * roles and on read-only status. run() asks for a confirmation worded the same way, and
 * run(IProgressMonitor) removes all collected holders in one call to the administration service.
 * The selected array and the hasUsers and hasRoles flags carry state between these steps.
 */
package com.tallarix.urm.rice.admin.viewer.actions;

import com.tallarix.urm.core.admin.IPermissionsAdministration;
import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.core.userprofile.IRole;
import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.rice.admin.URMAdminActivator;
import com.tallarix.urm.rice.admin.viewer.IPermissionHolderNode;
import com.tallarix.urm.rice.util.EclipseProgressToURMProgress;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.widgets.Display;

public class DeleteUserAction extends UpdatingAction {

	private IPermissionsAdministration permAdmin;
	private StructuredViewer viewer;
	private IPermissionHolder[] selected;
	private boolean hasUsers = false;
	private boolean hasRoles = false;
		
	public DeleteUserAction(IPermissionsAdministration permAdmin, StructuredViewer viewer){
		super();
		this.viewer = viewer;
		this.permAdmin = permAdmin;
		this.setShowProgress(true);
		// The viewer must not be null, since its selection is read here right away.
		if(viewer.getSelection() instanceof IStructuredSelection){
			setSelection((IStructuredSelection)viewer.getSelection());
		} else {
			// A selection that is not structured leaves selected null, so both run methods return
			// without work until setSelection is called.
			this.setText("Delete settings");
			this.setEnabled(false);
		}
		// The icon is set on both paths.
		this.setImageDescriptor(URMAdminActivator.imageDescriptorFromPlugin("com.tallarix.urm.rice.admin", "icons/delete-node.png"));
	}
	
	public void run(IProgressMonitor monitor) {
		
		boolean updateNeeded = false;
		if(selected==null)
			return;
		String[] holderIDs = new String[selected.length];
		// run and get update changes
		for( int i = 0; i < selected.length; i++){
			// Cancellation is checked only while IDs are gathered; once removeUsers starts, this
			// method no longer checks for it.
			if(monitor.isCanceled())
				return;
			holderIDs[i] = selected[i].getHolderID();
		}
		// All holders go to the service in a single call, and its result decides between notifying
		// the listeners and a plain viewer refresh.
		updateNeeded = permAdmin.removeUsers(holderIDs, new EclipseProgressToURMProgress( monitor ) );
		
		if(!updateNeeded){
			// This runs off the UI thread under the progress dialog.
			viewer.getControl().getDisplay().asyncExec(new Runnable(){
				public void run(){
					viewer.refresh();
				}
			});
		} else {
			// notify listeners
			notifyUpdateListeners(selected);
		}
	}

	public void setSelection(IStructuredSelection selection){
		hasUsers = false;
		hasRoles = false;
		Collection<IPermissionHolder> col = new LinkedHashSet<IPermissionHolder>();
		Object obj;
		IPermissionHolder holder;
		for(Iterator<?> it = selection.iterator(); it.hasNext(); ){
			obj = it.next();
			// Only holder nodes are accepted; bare holder objects in the selection are ignored.
			if(obj instanceof IPermissionHolderNode){
				holder = ((IPermissionHolderNode)obj).getPermissionHolder();
				if( holder instanceof IUser){
					hasUsers = true;
					col.add(holder);
				} else if( holder instanceof IRole && holder.getHolderID()!=null){
					hasRoles = true;
					col.add(holder);
				}
			}
		}
		
		selected = col.toArray(new IPermissionHolder[col.size()]);
		setEnabled(hasUsers || hasRoles);
		
		if(hasUsers && hasRoles){
			// With read-only profile data the accounts themselves stay, so the label speaks only
			// of settings.
			if(permAdmin.isProfileDataReadOnly())
				setText("Delete settings for users and roles");
			else
			    setText("Delete users and roles");
		} else if (hasUsers){
			if(permAdmin.isProfileDataReadOnly())
				setText("Delete settings for user(s)");
			else
			    setText("Delete user account");
		} else if (hasRoles){
			if(permAdmin.isProfileDataReadOnly())
				setText("Delete settings for role(s)");
			else
			    setText("Delete role");
		} else {
			setText("Delete settings");
		}

	}
	
	
	public void run(){
		if(selected==null || selected.length==0)
			return;

		String title = null;
		String message = null;

		if(selected.length==1){
			// A single holder whose ID is "@default" gets the settings wording even when profile
			// data is writable.
			if(!permAdmin.isProfileDataReadOnly() && !"@default".equals(selected[0].getHolderID())){
				// With one holder, hasUsers is true exactly when that holder is a user, so it
				// picks the title.
				if(hasUsers)
					title = "Delete User";
				else
					title = "Delete Role";
				message = "Are you sure you want to permanently delete "+selected[0].getDisplayName()+"?";
			} else {
				title = "Delete Settings";
				message = "Are you sure you want to permanently delete all settings for "+selected[0].getDisplayName()+"?";
			}
		} else {
			if(permAdmin.isProfileDataReadOnly()){
				if(hasUsers && hasRoles){
					title = "Delete Settings";
					message = "Are you sure you want to permanently delete all settings for selected user(s) and role(s)?";
				} else if (hasUsers){
					title = "Delete Settings for Users";
					message = "Are you sure you want to permanently delete all settings for selected users?";
				} else {
					// selected is non-empty here, so reaching this last branch means the selection
					// holds only roles.
					title = "Delete Settings for Roles";
					message = "Are you sure you want to permanently delete all settings for selected roles?";
				}
			} else {
				if(hasUsers && hasRoles){
					title = "Delete Users and Roles";
					message = "Are you sure you want to permanently delete selected user(s) and role(s)?";
				} else if (hasUsers){
					title = "Delete Users";
					message = "Are you sure you want to permanently delete selected users?";
				} else {
					title = "Delete Roles";
					message = "Are you sure you want to permanently delete selected roles?";
				}
			}
		}
			
		if(!MessageDialog.openConfirm(Display.getCurrent().getActiveShell(),
                                      title,
                                      message ))
			return; // user canceled
		// Reached only after the user confirms.
		super.run();
	}

}
