/*
 * Selection-driven action that opens the rights administration dialog for a permission object
 * found in the current workbench selection. It listens to the window's selection service and
 * records the first selected element that is, or adapts to, IPermissionObject. It enables itself
 * only when such an element exists and the user holds a viewing right. run checks the rights
 * again, then builds the dialog through the activator's dialog factory if one is set, or as a
 * plain AdminDialog otherwise.
 */
package com.tallarix.urm.rice.admin.actions;

import com.tallarix.urm.core.admin.IPermissionsAdministration;
import com.tallarix.urm.core.permission.IPermissionObject;
import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.rice.admin.URMAdminActivator;
import com.tallarix.urm.rice.admin.dialogs.AdminDialog;

import java.util.Iterator;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class OpenPermissionsConfigAction extends Action implements IObjectActionDelegate, ISelectionListener {
	/**
	 * Last matched selection element. A later selection with no match leaves it unchanged, but the
	 * action is then disabled.
	 */
	private IPermissionObject permissionObject = null;

	private IWorkbenchWindow window;

	public OpenPermissionsConfigAction() {
	}
	
	private void setWindow(IWorkbenchWindow window) {
		// Detaching from the previous window first means a repeated call with the same window
		// leaves one registration instead of stacking listeners.
		if (this.window != null) {
			this.window.getSelectionService().removeSelectionListener(this);
		}
		this.window = window;
		this.window.getSelectionService().addSelectionListener(this);
	}

	protected boolean updateActionEnabled() {
		URMAdminActivator urmAdminActivator = URMAdminActivator.getDefault();
		// getDefault is null outside the bundle's started period, and the action stays disabled
		// then.
		if (urmAdminActivator == null) {
			setEnabled(false);
			return false;
		}

		IPermissionsService permsService = urmAdminActivator.getPermissionsService();
		IPermissionsAdministration permsAdmin = urmAdminActivator.getPermissionsAdmin();
		if (permsService != null && permsAdmin != null) {
			if (permsService.isAllowed(permsService.getServicePrimaryID() + ".admin," + "permobj", "viewobj") ||
				permsService.isAllowed(permsService.getServicePrimaryID() + ".admin," + "permholders", "viewuser"))
			{
				return true;
			}
		}
		setEnabled(false);
		return false;
	}

	private void setSelectionChanged(ISelection incoming) {
		// The action is already disabled by updateActionEnabled when this returns early.
		if (!updateActionEnabled()) {
			return;
		}

		if (incoming instanceof IStructuredSelection) {
			IStructuredSelection selection = (IStructuredSelection) incoming;
			boolean enabled = false;
			for (Iterator<?> selIt = selection.iterator(); selIt.hasNext();) {
				Object tmpObj = selIt.next();
				// First match wins, and direct instances are checked before adapters. For a
				// selection [a, b] where both are permission objects, only a is kept.
				if (tmpObj instanceof IPermissionObject) {
					permissionObject = (IPermissionObject) tmpObj;
					enabled = true;
					break;
				}
				else if (tmpObj instanceof IAdaptable) {
					IAdaptable adaptable = (IAdaptable) tmpObj;
					IPermissionObject permissionsObject = adaptable.getAdapter(IPermissionObject.class);
					if (permissionsObject != null) {
						permissionObject = permissionsObject;
						enabled = true;
						break;
					}
				}
			}
			setEnabled(enabled);
		}
		else {
			// A non-structured selection can never name a permission object.
			setEnabled(false);
		}
	}


	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IObjectActionDelegate#setActivePart(org.eclipse.jface.action.IAction, org.eclipse.ui.IWorkbenchPart)
	 */
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		// Ties the selection listener to the window of the part this delegate is contributed to.
		setWindow(targetPart.getSite().getWorkbenchWindow());
	}

	public void run(IAction action) {
		run();
	}

	public void selectionChanged(IAction action, ISelection incoming) {
		setSelectionChanged(incoming);
		// Copies this Action's state onto the proxy action the workbench displays.
		action.setEnabled(isEnabled());
	}

	public void selectionChanged(IWorkbenchPart part, ISelection incoming) {
		// Each workbench selection event re-points the listener at the event's window before the
		// selection is evaluated.
		setWindow(part.getSite().getWorkbenchWindow());
		setSelectionChanged(incoming);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.action.Action#run()
	 */
	public void run() {
		// Rights are checked again here because they may have changed since the last selection
		// event.
		if (!updateActionEnabled())
			return;

		AdminDialog dialog;

		URMAdminActivator urmAdminActivator = URMAdminActivator.getDefault();
		// A registered factory lets other code supply its own AdminDialog; otherwise the default
		// dialog is built with the same arguments.
		if (urmAdminActivator != null && urmAdminActivator.getDialogFactory() != null) {
			dialog = urmAdminActivator.getDialogFactory().createAdminDialog(
					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
					URMAdminActivator.getDefault().getPermissionsAdmin(),
					URMAdminActivator.getDefault().getPermissionsService(),
					permissionObject);
		}
		else {
			dialog = new AdminDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), URMAdminActivator.getDefault().getPermissionsAdmin(), URMAdminActivator.getDefault().getPermissionsService(), permissionObject);
		}
		// Opened non-blocking so the workbench stays usable.
		dialog.setBlockOnOpen(false);
		dialog.open();
	}

}
