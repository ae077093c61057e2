/*
 * Picks a holder icon from three yes/no tests, which give eight icons from
 * PermissionHolderIconUtil. The first test is whether the holder is an IUser or anything else, the
 * second whether it is configurable (non-configurable holders get the "Dis" variants), and the
 * third whether it is LDAP.
 */
package com.tallarix.urm.rice.admin.viewer;

import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.rice.admin.dialogs.IPermissionHolderIconProvider;

import org.eclipse.swt.graphics.Image;

public class DefaultPermissionHolderIconProvider
	implements IPermissionHolderIconProvider {

	public Image getIcon(IPermissionHolder permHolder) {
		// Any holder that is not an IUser gets the group icons.
		if (permHolder instanceof IUser) {
			if (permHolder.isConfigurable()) {
				if (permHolder.isLDAP()) {
					return PermissionHolderIconUtil.getUserLdapIcon();
				} else {
					return PermissionHolderIconUtil.getUserIcon();
				}
			} else {
				if (permHolder.isLDAP()) {
					return PermissionHolderIconUtil.getUserLdapIconDis();
				} else {
					return PermissionHolderIconUtil.getUserIconDis();
				}
			}
		} else {
			if (permHolder.isConfigurable()) {
				if (permHolder.isLDAP()) {
					return PermissionHolderIconUtil.getGroupLdapIcon();
				} else {
					return PermissionHolderIconUtil.getGroupIcon();
				}
			} else {
				if (permHolder.isLDAP()) {
					return PermissionHolderIconUtil.getGroupLdapIconDis();
				} else {
					return PermissionHolderIconUtil.getGroupIconDis();
				}
			}
		}
	}
	
}
