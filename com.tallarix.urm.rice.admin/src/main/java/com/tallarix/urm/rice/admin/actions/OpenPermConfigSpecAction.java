/*
 * Action that opens the rights administration dialog on a chosen view, but only after checking
 * that the current user may view permission objects or users.
 */
package com.tallarix.urm.rice.admin.actions;

import com.tallarix.urm.core.admin.IPermissionsAdministration;
import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.rice.admin.URMAdminActivator;
import com.tallarix.urm.rice.admin.dialogs.AdminDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;

public class OpenPermConfigSpecAction extends Action {
	
	/**
	 * Passed unchanged to AdminDialog, where it selects the view the dialog opens on.
	 */
	private int viewToOpen;

	public OpenPermConfigSpecAction(int viewToOpen)
	{
		 this.viewToOpen = viewToOpen;
	}

	public void run() {
		// Rights are checked on every run rather than cached, so a sign-in change takes effect at
		// the next click.
		if (!updateActionEnabled()) {
			MessageDialog.openInformation(
					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
					"Insufficient Rights",
					"The current user does not have sufficient rights to open the user rights administration dialog.  Please sign in as a different user and try again.");
			return;
		}

		AdminDialog dialog = createDialog();
		// Non-blocking, so run returns while the dialog stays open.
		dialog.setBlockOnOpen(false);
		dialog.open();
	}
	
	protected AdminDialog createDialog()
	{
		return new AdminDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), URMAdminActivator.getDefault().getPermissionsAdmin(), URMAdminActivator.getDefault().getPermissionsService(),viewToOpen);
	}
	
	protected boolean updateActionEnabled()
	{
	
		IPermissionsService permsService = URMAdminActivator.getDefault().getPermissionsService();
		IPermissionsAdministration permsAdmin = URMAdminActivator.getDefault().getPermissionsAdmin();

		if (permsService != null && permsAdmin != null) {
			// Either right is enough: viewobj on "<primary ID>.admin,permobj" or viewuser on
			// "<primary ID>.admin,permholders". If either service is unbound, the check fails.
			if (permsService.isAllowed(permsService.getServicePrimaryID() + ".admin," + "permobj", "viewobj") ||
				permsService.isAllowed(permsService.getServicePrimaryID() + ".admin," + "permholders", "viewuser"))
			{
				return true;
			}
		}
		// Only the failing path changes the enabled state; success returns true without enabling
		// the action.
		setEnabled(false);
		return false;
	}
}
