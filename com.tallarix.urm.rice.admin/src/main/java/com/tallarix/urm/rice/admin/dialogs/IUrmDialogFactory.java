/*
 * Lets other code build the administration dialog, with or without a permission object to open on.
 * OpenPermissionsConfigAction uses the four-argument form when a factory is set, passing the
 * object it took from the selection.
 */
package com.tallarix.urm.rice.admin.dialogs;

import com.tallarix.urm.core.admin.IPermissionsAdministration;
import com.tallarix.urm.core.permission.IPermissionObject;
import com.tallarix.urm.core.permission.IPermissionsService;

import org.eclipse.swt.widgets.Shell;

public interface IUrmDialogFactory {
	public AdminDialog createAdminDialog(Shell parentShell, IPermissionsAdministration adminService,
			IPermissionsService permsService);

	public AdminDialog createAdminDialog(Shell parentShell, IPermissionsAdministration adminService,
			IPermissionsService permsService, IPermissionObject objActual);
}
