/*
 * Supplies the image to display for a given permission holder.
 */
package com.tallarix.urm.rice.admin.dialogs;

import com.tallarix.urm.core.userprofile.IPermissionHolder;

import org.eclipse.swt.graphics.Image;

public interface IPermissionHolderIconProvider {
	public Image getIcon(IPermissionHolder holder);
}
