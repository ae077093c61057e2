/*
 * Toggles whether the selected users and roles may hold custom permissions, as a progress-showing
 * action over a structured viewer. setSelection reads the selection, takes the direction from the
 * first holder's current state, and sets the label, icon and enablement. run() checks the license
 * count and asks for confirmation on the UI thread before handing over to the superclass, and
 * run(IProgressMonitor) applies the change holder by holder. The selected array and the
 * actionWillAuthorize flag carry state between these steps, so setSelection must run before either
 * run method does any work.
 */
package com.tallarix.urm.rice.admin.viewer.actions;

import com.tallarix.urm.core.admin.IPermissionsAdministration;
import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.core.userprofile.IRole;
import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.core.userprofile.impl.PermissionHolder;
import com.tallarix.urm.rice.admin.URMAdminActivator;
import com.tallarix.urm.rice.admin.viewer.IPermissionHolderNode;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.widgets.Display;

public class AllowCustomPermissionsAction extends UpdatingAction {

	private IPermissionsAdministration permAdmin;
	private StructuredViewer viewer;
	/**
	 * Holders collected by the last setSelection, kept in selection order without duplicates; it
	 * stays null until setSelection runs, and while it is null both run methods return at once.
	 */
	private IPermissionHolder[] selected;
	private boolean hasUsers = false;
	private boolean hasRoles = false;
	/**
	 * True means the action grants configurability and false means it removes it; it comes from
	 * the first holder found in the selection, and the previous value is kept when no holder is
	 * found.
	 */
	private boolean actionWillAuthorize = true;
	
	public AllowCustomPermissionsAction(IPermissionsAdministration permAdmin, StructuredViewer viewer){
		super();
		this.viewer = viewer;
		this.permAdmin = permAdmin;
		this.setShowProgress(true);
		// With no viewer, or with a selection that is not structured, selected stays null and the
		// action is disabled; no text or icon is set on this path.
		if(viewer!=null && viewer.getSelection() instanceof IStructuredSelection){
			setSelection((IStructuredSelection)viewer.getSelection());
		} else {
			this.setEnabled(false);
		}
	}
	
	public void run(IProgressMonitor monitor) {
		try {
			boolean updateNeeded = false;
			if(selected==null)
				return;
			// run and get update changes
			for( int i = 0; i < selected.length; i++){
				if(monitor.isCanceled())
					return;
				// The call's result is OR-ed in, so updateNeeded stays true once any holder has
				// reported a change, and from then on every later PermissionHolder also gets its
				// local flag set, even if its own call returned false.
				updateNeeded |= permAdmin.setPermissionsConfigurable(selected[i].getHolderID(), actionWillAuthorize); 
				if(updateNeeded && selected[i] instanceof PermissionHolder){
					((PermissionHolder)selected[i]).setConfigurable(actionWillAuthorize);
				}
			}
			
			// Copied into a final local so that the anonymous Runnable can read it.
			final boolean finalUpdateNeeded = updateNeeded;
			// asyncExec queues the work on the UI thread and returns, so this method finishes
			// before the listeners or the viewer hear of the change.
			Display.getDefault().asyncExec(new Runnable(){
				public void run(){
					// Without a viewer the listeners are the only way to show the result, so they
					// are notified even when nothing changed.
					if(finalUpdateNeeded || viewer==null){
						// notify listeners
						notifyUpdateListeners(selected);
					} else {
						viewer.refresh();
					}
				}
			});
			
		} catch (RuntimeException ex){
			ex.printStackTrace();
			// handed on, so that run() tells the user and has the listeners reload
			throw ex;
		}
	}

	public void setSelection(IStructuredSelection selection){
		hasUsers = false;
		hasRoles = false;
		
		Collection<IPermissionHolder> col = new LinkedHashSet<IPermissionHolder>();
		Object obj;
		IPermissionHolder holder;
		boolean first = true;
		for(Iterator<?> it = selection.iterator(); it.hasNext(); ){
			obj = it.next();
			holder =null;
			if(obj instanceof IPermissionHolderNode){
				holder = ((IPermissionHolderNode)obj).getPermissionHolder();
			} else if(obj instanceof IPermissionHolder){
				holder = (IPermissionHolder)obj;
			}
				
			// Only the first non-null holder sets the direction: selecting a configurable user
			// first and a non-configurable one second gives actionWillAuthorize false, so both are
			// then disabled.
			if(first && holder!=null){
				first = false;
				actionWillAuthorize = !holder.isConfigurable();
			}
			
			if( holder instanceof IUser){
				hasUsers = true;
				col.add(holder);
			} else if( holder instanceof IRole && holder.getHolderID()!=null){
				hasRoles = true;
				col.add(holder);
			}
		}
		
		if(actionWillAuthorize){
			// Any role in the selection picks the group icon; only a selection made up of users
			// alone gets the user icon.
			if(hasRoles)
				setImageDescriptor(URMAdminActivator.imageDescriptorFromPlugin("com.tallarix.urm.rice.admin", "icons/group_ok_16.png"));
			else
				setImageDescriptor(URMAdminActivator.imageDescriptorFromPlugin("com.tallarix.urm.rice.admin", "icons/user_ok_16.png"));
			setText("Allow custom permissions");
		} else {
			if(hasRoles)
				setImageDescriptor(URMAdminActivator.imageDescriptorFromPlugin("com.tallarix.urm.rice.admin", "icons/group_delete_16.png"));
			else
				setImageDescriptor(URMAdminActivator.imageDescriptorFromPlugin("com.tallarix.urm.rice.admin", "icons/user_delete_16.png"));
			setText("Remove and disable custom permissions");
		}
		
		selected = col.toArray(new IPermissionHolder[col.size()]);
		setEnabled(hasUsers || hasRoles);
	}
	
	
	public void run(){
		if(selected==null || selected.length==0)
			return;

		
		String title = null;
		String message = null;
		
		// When zero licenses are allowed, the action ends silently, without showing a dialog.
		int numAllowed = permAdmin.getNumLicensedUsersAllowed();
		if(numAllowed==0){
			return;
		}
		
		int numRemaining = numAllowed-permAdmin.getNumLicensedUsersUsed();
		
		// Every selected holder counts against the remaining licenses. For example, 10 allowed and
		// 8 used leaves 2; selecting 3 gives 2 - 3 = -1, so the error dialog shows and nothing
		// runs. When configurability is being removed, this check is skipped.
		if(actionWillAuthorize && numRemaining-(selected.length) <0){
			// not enough licenses left for the selection
			title = "No licenses available";
			message = "Your user rights server is licensed to allow " + numAllowed + " configurable users/roles.\n" +
					  "All licenses have been allocated.  You must deallocate at least one user/role or purchase additional licenses to continue.";
			
			MessageDialog.openError(Display.getCurrent().getActiveShell(),
                    title,
                    message );	
			return;
		}
		
		if(actionWillAuthorize){
			title = "Allow Custom Permissions";
			message = "Are you sure you want to allow custom permissions for the selected users/roles?\n" +
			          "You have " + (permAdmin.getNumLicensedUsersAllowed()-permAdmin.getNumLicensedUsersUsed()) + " licenses remaining.";
		} else {
			title = "Remove and Disable Custom Permissions";
			message = "Are you sure you want to permanently delete all custom permissions for the selected users/roles?\n" +
					  "You have " + (permAdmin.getNumLicensedUsersAllowed()-permAdmin.getNumLicensedUsersUsed()) + " licenses remaining.";
		}
					
		// Both messages read the license counts again rather than reusing numRemaining.
		if(!MessageDialog.openConfirm(Display.getCurrent().getActiveShell(),
                                      title,
                                      message ))
			return; // user canceled
		
		super.run();	
		
	}

}
